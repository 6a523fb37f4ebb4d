package com.mellerix.scannersdk.Const;

/**
 * Colors used by the EPD work panel functions.
 */
public enum RFIDColor {
    NONE,
    WHITE,
    BLACK
}
