/*
 * Checked exception carrying one ErrorCode; its message is the constant's enum name, or "null"
 * when built with null, and getErrorCode hands the constant back.
 */
package com.mellerix.scannersdk.RFID;

import com.mellerix.scannersdk.Exception.ErrorCode;

/**
 * RFIDスキャナの処理で発生した例外
 */
public class RFIDException extends Exception {

    private final ErrorCode errorCode;

    /**
     * コンストラクタ
     * @param errorCode エラーコード
     */
    public RFIDException(ErrorCode errorCode) {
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
