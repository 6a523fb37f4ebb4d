/*
 * Plain holder of three int values, each zero until the caller sets it.
 */
package com.mellerix.scannersdk.RFID;

/**
 * AutoLinkProfile settings.
 */
public class RFIDScannerAutoLinkProfileSettings {
    public int sequence = 0;
    public int minQ = 0;
    public int maxQ = 0;
}
