package com.mellerix.scannersdk.RFID;

/**
 * Tag data receiving format and the items included in the tag data.
 * The defaults match the response flags RFIDScanner starts with.
 */
public class RFIDScannerResponse {
    public Format format = Format.BINARY;
    public boolean pc = true;
    public boolean rssi = true;
    public boolean antenna = true;
    public boolean polarization = true;
    public boolean ch = false;
    public boolean phase = false;
    public boolean autolinkprofile = false;

    /** Receiving format. */
    public enum Format {
        BINARY,
        TEXT
    }
}
