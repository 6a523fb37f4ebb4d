package com.mellerix.scannersdk.Dto;

/**
 * Tag filter.
 */
public class RFIDScannerFilter {

    /** Bank to compare (UII, TID or USER). */
    public RFIDScannerSettings.RFIDBank bank = RFIDScannerSettings.RFIDBank.UII;
    /** Start bit of the comparison. */
    public int bitOffset = 0;
    /** Number of bits to compare. */
    public int bitLength = 0;
    /** Data to compare. */
    public byte[] filterData = new byte[0];

    /** Logical operation combining several filters. */
    public enum RFIDLogicalOpe {
        AND,
        OR
    }
}
