package com.mellerix.scannersdk.Exception;

/**
 * スキャナ応答のエラーコード (応答フィールド1の先頭8文字)
 *
 * SUCCESS "00000000" と NOT_SUPPORT "NOT_SUPP" (応答 "NOT_SUPPORT" の先頭8文字) 以外の
 * デバイス値は不明のため、この SDK 独自の値を割り当てている:
 * 00000001 INVALID_COMMAND, 00000002 INVALID_STATUS, 00000003 CHARGING,
 * 00000004 TRIGGER_MODE, 00000005 TEMP_ERROR, 00000006 POWER_SHORTAGE_OF_WRITE_MEMORY,
 * 00000007 EXECUTE, 00000008 INVALID_MODEL, 00000009 INVALID_VERSION, 0000000A INVALID_FILE,
 * 0000000B WRITE_FIRMWARE, 0000000C INCOMPLETE_UPGRADE, FFFFFFFF UNKNOWN.
 * TIMEOUT "TIMEOUT_" はデバイスが送らない、SDK内部のタイムアウト用の値。
 */
public enum ResponseErrorCode {
    SUCCESS("00000000"),
    INVALID_COMMAND("00000001"),
    INVALID_STATUS("00000002"),
    CHARGING("00000003"),
    TRIGGER_MODE("00000004"),
    TEMP_ERROR("00000005"),
    POWER_SHORTAGE_OF_WRITE_MEMORY("00000006"),
    EXECUTE("00000007"),
    INVALID_MODEL("00000008"),
    INVALID_VERSION("00000009"),
    INVALID_FILE("0000000A"),
    WRITE_FIRMWARE("0000000B"),
    INCOMPLETE_UPGRADE("0000000C"),
    NOT_SUPPORT("NOT_SUPP"),
    TIMEOUT("TIMEOUT_"),
    UNKNOWN("FFFFFFFF");

    private final String code;

    ResponseErrorCode(String code) {
        this.code = code;
    }

    /**
     * コード文字列の取得
     * @return 8文字のコード
     */
    public String getCode() {
        return code;
    }

    /**
     * コード文字列から定数を取得
     * @param code 8文字のコード
     * @return 該当する定数。該当なしの場合は UNKNOWN
     */
    public static ResponseErrorCode errorCodeOf(String code) {
        for (ResponseErrorCode value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
