package com.mellerix.scannersdk.RFID;

import java.util.List;

/**
 * Event holding the tag data received from the scanner.
 */
public class RFIDDataReceivedEvent {

    private final List<RFIDData> rfidData;

    public RFIDDataReceivedEvent(List<RFIDData> rfidData) {
        this.rfidData = rfidData;
    }

    /**
     * Get the received tag data.
     * @return tag data list
     */
    public List<RFIDData> getRFIDData() {
        return rfidData;
    }
}
