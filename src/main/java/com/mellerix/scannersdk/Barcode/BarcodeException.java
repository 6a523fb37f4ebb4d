/*
 * Checked exception for barcode scanner failures; it carries an ErrorCode and uses the code's
 * string form as its message.
 */
package com.mellerix.scannersdk.Barcode;

import com.mellerix.scannersdk.Exception.ErrorCode;

/**
 * バーコードスキャナの処理で発生した例外
 */
public class BarcodeException extends Exception {

    private final ErrorCode errorCode;

    /**
     * コンストラクタ
     * @param errorCode エラーコード
     */
    public BarcodeException(ErrorCode errorCode) {
        // String.valueOf makes the message "null" when no code is given, instead of throwing.
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * エラーコードの取得
     * @return エラーコード
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
