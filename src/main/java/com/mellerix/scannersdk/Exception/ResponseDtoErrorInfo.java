/*
 * Turns the eight-character error code of a scanner reply into the SDK's ErrorCode. The string is
 * first matched to a ResponseErrorCode by exact equality, and that constant is then mapped one to
 * one onto an ErrorCode in a switch, with NONE for success and UNKNOWN for anything left over.
 */
package com.mellerix.scannersdk.Exception;

import com.mellerix.scannersdk.Dto.ResponceDto;

/**
 * 応答のエラーコードを {@link ErrorCode} に変換する
 */
public class ResponseDtoErrorInfo {

    /**
     * Kept by reference; getErrorCode reads its errorCode on each call, so a change to the reply
     * after construction shows in the next result.
     */
    private final ResponceDto dto;

    /**
     * コンストラクタ
     * @param dto スキャナ応答
     */
    public ResponseDtoErrorInfo(ResponceDto dto) {
        this.dto = dto;
    }

    /**
     * エラーコードの取得
     * @return 応答に対応する ErrorCode (成功時は NONE)
     */
    public ErrorCode getErrorCode() {
        // A null or unmatched errorCode comes back from errorCodeOf as UNKNOWN; for example
        // "00000003" gives CHARGING and then SCANNER_CHARGING, and "TIMEOUT_" gives
        // COMMUNICATION_TIMEOUT. A null dto throws NullPointerException here.
        switch (ResponseErrorCode.errorCodeOf(dto.errorCode)) {
            case SUCCESS:
                return ErrorCode.NONE;
            case TIMEOUT:
                return ErrorCode.COMMUNICATION_TIMEOUT;
            case INVALID_COMMAND:
                return ErrorCode.INVALID_COMMAND;
            case INVALID_STATUS:
                return ErrorCode.INVALID_STATUS;
            case CHARGING:
                return ErrorCode.SCANNER_CHARGING;
            case TRIGGER_MODE:
                return ErrorCode.SCANNER_TRIGGER_MODE;
            case TEMP_ERROR:
                return ErrorCode.SCANNER_TEMP_ERROR;
            case POWER_SHORTAGE_OF_WRITE_MEMORY:
                return ErrorCode.SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY;
            case EXECUTE:
                return ErrorCode.EXECUTE;
            case INVALID_MODEL:
                return ErrorCode.INVALID_MODEL;
            case INVALID_VERSION:
                return ErrorCode.INVALID_VERSION;
            case INVALID_FILE:
                return ErrorCode.INVALID_FILE;
            case WRITE_FIRMWARE:
                return ErrorCode.SCANNER_WRITE_FIRMWARE;
            case INCOMPLETE_UPGRADE:
                return ErrorCode.SCANNER_INCOMPLETE_UPGRADE;
            case NOT_SUPPORT:
                return ErrorCode.NOT_SUPPORT_COMMAND;
            // Reached by the "FFFFFFFF" code and by any string errorCodeOf could not match.
            default:
                return ErrorCode.UNKNOWN;
        }
    }
}
