package com.mellerix.scannersdk.Barcode;

import java.util.List;

/**
 * Event holding the barcode data received from the scanner.
 */
public class BarcodeDataReceivedEvent {

    private final List<BarcodeData> barcodeData;

    public BarcodeDataReceivedEvent(List<BarcodeData> barcodeData) {
        this.barcodeData = barcodeData;
    }

    /**
     * Get the received barcode data.
     * @return barcode data list
     */
    public List<BarcodeData> getBarcodeData() {
        return barcodeData;
    }
}
