/*
 * RFID scanner settings grouped in one nested Scan object, plus the RFIDBank and RFIDLock enums
 * for tag memory banks and lock types, which other RFID types such as RFIDScannerFilter use. The
 * defaults are a MOMENTARY trigger, power 30 for both read and write, session S0 and both
 * polarizations.
 */
package com.mellerix.scannersdk.Dto;

/**
 * RFID scanner settings.
 */
public class RFIDScannerSettings {

    /** Scan settings. */
    public Scan scan = new Scan();

    /**
     * Scan settings.
     */
    public static class Scan {
        public TriggerMode triggerMode = TriggerMode.MOMENTARY;
        /** Auto-off time (AUTO_OFF only). */
        public short oneshot = 0;
        /** Read power level. */
        public int powerLevelRead = 30;
        /** Write power level. */
        public int powerLevelWrite = 30;
        /** Channel bit mask. */
        public long channel = 0L;
        public short qParam = 0;
        public SessionFlag sessionFlag = SessionFlag.S0;
        public boolean sessionInit = false;
        public DoubleReading doubleReading = DoubleReading.Free;
        public boolean writeVeri = false;
        public boolean powerSave = false;
        public Polarization polarization = Polarization.Both;
        /** Link profile: 1, 2, 4 or 5. */
        public int linkProfile = 1;
        public PowerSaveExt powerSaveExt = PowerSaveExt.DISABLE;

        public enum TriggerMode {
            AUTO_OFF,
            MOMENTARY,
            ALTERNATE,
            /**
             * This TriggerMode differs from the barcode one: it has CONTINUOUS1 and CONTINUOUS2
             * where the barcode enum has CONTINUOUS and TRIGGER_RELEASE.
             */
            CONTINUOUS1,
            CONTINUOUS2
        }

        public enum SessionFlag {
            S0,
            S1,
            S2,
            S3
        }

        public enum DoubleReading {
            Free,
            PREVENT1,
            PREVENT2
        }

        public enum Polarization {
            V,
            H,
            Both
        }

        public enum PowerSaveExt {
            DISABLE,
            MODE1,
            MODE2
        }
    }

    /** Memory bank of a tag. */
    public enum RFIDBank {
        /**
         * RESERVED is the first constant, and RFIDScannerFilter defaults its bank to UII.
         */
        RESERVED,
        UII,
        TID,
        USER
    }

    /** Lock type. */
    public enum RFIDLock {
        UNLOCK,
        LOCK,
        PERMANENT_LOCK,
        PERMANENT_UNLOCK
    }
}
