/*
 * Lists every error an SDK call can report, each constant holding a fixed English message that
 * getErrorMessage returns unchanged. NONE stands for success, so a caller compares against NONE
 * rather than treating any returned constant as a failure.
 */
package com.mellerix.scannersdk.Exception;

/**
 * SDKが返すエラーコード
 */
public enum ErrorCode {
    /**
     * The only constant that means no error; ResponseDtoErrorInfo returns it for the "00000000"
     * reply code.
     */
    NONE("No error."),
    /**
     * Also what ResponseDtoErrorInfo falls back to for any reply code it does not map.
     */
    UNKNOWN("Unknown error."),
    INVALID_STATUS("Invalid status."),
    INVALID_COMMAND("Invalid command or parameter."),
    NOT_SUPPORT_COMMAND("Command not supported."),
    COMMUNICATION_TIMEOUT("Communication timeout."),
    SESSION_NOT_ESTABLISHED("Session could not be established."),
    HANDSHAKE_INVALID_FORMAT("Handshake reply has an invalid format."),
    HANDSHAKE_NO_REQUIRED_ITEM("Handshake reply lacks a required item."),
    CLOSE_TIMEOUT("Close timed out."),
    INVALID_FILE("Invalid file."),
    INVALID_MODEL("Invalid model."),
    INVALID_VERSION("Invalid version."),
    SCANNER_WRITE_FIRMWARE("Firmware write failed."),
    SCANNER_INCOMPLETE_UPGRADE("Firmware upgrade is incomplete."),
    INVALID_RESPONSE("Invalid response."),
    SCANNER_WRITE_LOCK_KILL_TIMEOUT("Tag write, lock or kill timed out."),
    SCANNER_WRITE_LOCK_KILL_UNKNOWN("Tag write, lock or kill failed."),
    ACCESS_OUT_OF_RANGE_MEMORY("Tag memory access out of range."),
    SCANNER_ACCESS_LOCK_MEMORY("Tag memory is locked."),
    SCANNER_CHARGING("Scanner is charging."),
    SCANNER_EPD_LOST("EPD tag lost."),
    SCANNER_EPD_CHARGE_TIMEOUT("EPD tag charge timed out."),
    SCANNER_EPD_OPERATION_TIMEOUT("EPD operation timed out."),
    SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY("Power shortage while writing tag memory."),
    SCANNER_TRIGGER_MODE("Not allowed in the current trigger mode."),
    SCANNER_TEMP_ERROR("Scanner temperature error."),
    EXECUTE("Another operation is being executed.");

    /**
     * Set once per constant and never changed; the text is the English literal given with the
     * constant.
     */
    private final String errorMessage;

    ErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * エラーメッセージの取得
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        // Returns this message, whereas RFIDException puts the enum name, not this text, into its
        // exception message.
        return errorMessage;
    }
}
