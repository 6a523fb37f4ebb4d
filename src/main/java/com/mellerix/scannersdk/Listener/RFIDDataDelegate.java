package com.mellerix.scannersdk.Listener;

import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.RFID.RFIDDataReceivedEvent;

/**
 * Receiver of RFID tag data.
 */
public interface RFIDDataDelegate {
    /**
     * Called when tag data is received.
     * @param scanner scanner
     * @param e received data
     */
    void onRFIDDataReceived(CommScanner scanner, RFIDDataReceivedEvent e);
}
