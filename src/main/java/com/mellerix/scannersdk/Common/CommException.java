/*
 * Checked exception for communication scanner failures; it carries an ErrorCode and uses the
 * code's string form as its message.
 */
package com.mellerix.scannersdk.Common;

import com.mellerix.scannersdk.Exception.ErrorCode;

/**
 * 通信スキャナの処理で発生した例外
 */
public class CommException extends Exception {

    private final ErrorCode errorCode;

    /**
     * コンストラクタ
     * @param errorCode エラーコード
     */
    public CommException(ErrorCode errorCode) {
        // A null code gives the message "null" rather than an exception.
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
