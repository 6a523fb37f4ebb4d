package com.mellerix.scannersdk.Listener;

import com.mellerix.scannersdk.Barcode.BarcodeDataReceivedEvent;
import com.mellerix.scannersdk.Common.CommScanner;

/**
 * Receiver of barcode data.
 */
public interface BarcodeDataDelegate {
    /**
     * Called when barcode data is received.
     * @param scanner scanner
     * @param e received data
     */
    void onBarcodeDataReceived(CommScanner scanner, BarcodeDataReceivedEvent e);
}
