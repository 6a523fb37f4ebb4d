/*
 * Mutable general parameters for the communication scanner, each a public field with a default:
 * auto power off, power saving, LED and buzzer notification, buzzer volume, tone and duration,
 * power-on buzzer, battery check and the BT button. The three nested objects are created per
 * instance, so settings objects share no sub-objects.
 */
package com.mellerix.scannersdk.Dto;

/**
 * 通信スキャナの設定パラメータ
 */
public class CommScannerParams {

    /** 自動電源OFF */
    public Autopoweroff autopoweroff = new Autopoweroff();
    /** 省電力 */
    public boolean powerSave = false;
    /** 通知 */
    public Notification notification = new Notification();
    /** ブザー音量 */
    public BuzzerVolume buzzerVolume = BuzzerVolume.MIDDLE;
    /** ブザー音程 */
    public BuzzerTone buzzerTone = BuzzerTone.MEDIUM;
    /** ブザー鳴動時間 */
    public BuzzerDuration buzzerDuration = BuzzerDuration.MIDDLE;
    /** 電源ON時のブザー */
    public boolean ponBuzzer = false;
    /** バッテリー確認 */
    public boolean batteryConf = false;
    /** BTボタン */
    public Btbutton btbutton = new Btbutton();

    /** 自動電源OFF */
    public static class Autopoweroff {
        public boolean settings = false;
        /** 自動電源OFFまでの時間 (settings が true の時のみ送信) */
        public int duration = 0;
    }

    /** 通知 */
    public static class Notification {
        public boolean led = false;
        /**
         * Buzzer notification starts as ENABLE while the LED starts false.
         */
        public Sound sound = new Sound();

        /** 音 */
        public static class Sound {
            public Buzzer buzzer = Buzzer.ENABLE;

            public enum Buzzer {
                ENABLE,
                DISABLE
            }
        }
    }

    /**
     * Volume and duration name their middle value MIDDLE, but tone names it MEDIUM. Each of the
     * three defaults to that middle value.
     */
    public enum BuzzerVolume {
        LOW,
        MIDDLE,
        LOUD
    }

    public enum BuzzerTone {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum BuzzerDuration {
        SHORT,
        MIDDLE,
        LONG
    }

    /** BTボタン */
    public static class Btbutton {
        /**
         * disconnectPermit starts false, and reConnect starts at REPAIRING, the first constant.
         */
        public boolean disconnectPermit = false;
        public ReConnect reConnect = ReConnect.REPAIRING;

        public enum ReConnect {
            REPAIRING,
            WAITHOST,
            ANY
        }
    }
}
