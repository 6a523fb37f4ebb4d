/*
 * Shared constants for the communication scanner: the SPP service UUID, plus enums for key events,
 * connection status, battery level, scanner type, buzzer, LED and initialization parameter groups.
 */
package com.mellerix.scannersdk.Const;

import java.util.UUID;

/**
 * 通信スキャナの定数定義
 */
public class CommConst {

    /** SPP (Serial Port Profile) のサービスUUID */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** スキャナのキー名 */
    public enum ScannerKeyName {
        TRIGGER
    }

    /** スキャナのキー状態 */
    public enum ScannerKeyStatus {
        RELEASE,
        PRESS
    }

    /** スキャナの接続状態 */
    public enum ScannerStatus {
        /**
         * BaseActivity treats CLOSE_WAIT and CLOSED alike as a lost connection and drops its
         * scanner; CLAIMED and UNKNOWN leave the scanner held.
         */
        CLAIMED,
        CLOSED,
        CLOSE_WAIT,
        UNKNOWN
    }

    /** バッテリー残量 */
    public enum CommBattery {
        UNDER10,
        UNDER40,
        OVER40
    }

    /** スキャナタイプ */
    public enum CommScannerType {
        TYPE_UNKNOWN,
        TYPE_1D,
        TYPE_2D,
        TYPE_RFID,
        TYPE_2D_RFID
    }

    /** ブザーのタイプ */
    public enum CommBuzzerType {
        B1,
        B2,
        B3
    }

    /** LEDのタイプ */
    public enum CommLEDType {
        LED1,
        LED2,
        LED3
    }

    /** LEDの点灯色 */
    public enum CommLEDColor {
        RED,
        ORANGE,
        BLUE,
        GREEN
    }

    /** 初期化パラメータの種別 */
    public enum CommInitType {
        COMM_PARAMS,
        BT_PARAMS,
        RFID_PARAMS,
        ALL_PARAMS,
        BARCODE_PARAMS
    }
}
