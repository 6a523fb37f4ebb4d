/*
 * Holds the scanner's Bluetooth mode together with both a slave block and a master block. Each
 * block is present whatever the mode and carries its own PIN code.
 */
package com.mellerix.scannersdk.Dto;

/**
 * 通信スキャナのBluetooth設定
 *
 * setBtSettings はモードに関係なく全項目を検証するため、文字列の初期値は有効な値にしている。<br>
 */
public class CommScannerBtSettings {

    /** 動作モード */
    public Mode mode = Mode.SLAVE;
    /** スレーブ設定 */
    public Slave slave = new Slave();
    /** マスタ設定 */
    public Master master = new Master();

    public enum Mode {
        SLAVE,
        MASTER,
        AUTO
    }

    /** スレーブ設定 */
    public static class Slave {
        public WaitingTime waitingTime = WaitingTime.T2MIN;
        public boolean stealth = false;
        /** PINコード (1～8文字) */
        public String pincode = "0000";

        public enum WaitingTime {
            T2MIN,
            T4MIN,
            T10MIN,
            T30MIN,
            NONE
        }
    }

    /** マスタ設定 */
    public static class Master {
        public ConnectedTo connectedTo = ConnectedTo.BtAddress;
        /** 接続先BTアドレス (12文字) */
        public String btAddress = "000000000000";
        /** 接続先ローカル名 (1～16文字) */
        public String localName = "HOST";
        /** PINコード (1～8文字) */
        public String pincode = "0000";
        public TryingTime tryingTime = TryingTime.T30SEC;

        public enum ConnectedTo {
            BtAddress,
            LocalName
        }

        public enum TryingTime {
            T30SEC,
            NONE
        }
    }
}
