/*
 * Computes a 16-bit CRC with polynomial 0x1021 and a zero start value, taking each byte's bits
 * from the most significant down; the String overload encodes its input as UTF-8 and hands the
 * bytes to the array form.
 */
package com.mellerix.scannersdk.Util;

import java.nio.charset.Charset;

/*
 * CCITT CRC16 calc
 */
public class CRC16{

    public static int CRC16CCITT(String commandStr){
        byte[] bytes = commandStr.getBytes(Charset.forName("UTF-8"));
        return CRC16CCITT(bytes);
    }

    public static int CRC16CCITT(byte[] bytes) {
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12)
        int byteLen = bytes.length;

        for (int index = 0; index < byteLen; index++) {
            byte b = bytes[index];
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b   >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        // The shifts push bits above bit 15; masking leaves a result in 0..0xFFFF.
        crc &= 0xffff;

        return crc;

    }

}
