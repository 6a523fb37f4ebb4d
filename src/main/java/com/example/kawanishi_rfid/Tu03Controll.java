/*
 * Lights a navigation tag chosen by its UII, given as a hex string, through the scanner shared in
 * ServiceParam.commScanner. With no scanner held it does nothing, and RFID errors are only
 * printed.
 */
package com.example.kawanishi_rfid;

import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.RFID.RFIDException;

// ナビゲーションタグ（TU-03）の点灯
public class Tu03Controll {

    // 指定したUII（16進文字列）のタグを点灯する
    public void light(String uii) {
        CommScanner scanner = ServiceParam.commScanner;
        if (scanner == null) {
            return;
        }
        try {
            scanner.getRFIDScanner().getNavigationTag().lightOn(stringToByte(uii));
        } catch (RFIDException e) {
            e.printStackTrace();
        }
    }

    // 16進文字列をバイト配列に変換する
    private byte[] stringToByte(String str) {
        // Each pair of hex characters becomes one byte, so "0A1B" gives {0x0A, 0x1B}. An odd final
        // character is dropped, and a non-hex pair throws NumberFormatException, which light does
        // not catch.
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(str.substring(i * 2, (i + 1) * 2), 16);
        }
        return data;
    }
}
