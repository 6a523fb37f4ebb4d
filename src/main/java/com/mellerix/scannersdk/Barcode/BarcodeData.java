package com.mellerix.scannersdk.Barcode;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * BCMD_READ_BC_REポートのData部を解析して<br>
 * データを取得する際に使用するクラス
 *
 */
public class BarcodeData
{
    /** BCMD_READ_BC_REポートのDATA部 */
    private byte[] barcodeData;

    /** BCMD_READ_BC_REポートのSymbologyInfo Denso Code */
    private String symbologyDenso;

    /** BCMD_READ_BC_REポートのSymbologyInfo AIM Code */
    private String symbologyAim;

    /** BCMD_READ_BC_REポートのBarcode data length */
    private int barcodeDataLength;

    /** BCMD_READ_BC_REポートのPrivate data length */
    private int privateDataLength;

    /** BCMD_READ_BC_REポートのBarcode data読み込み位置 */
    public int readStartPosition;

    /**
     * BarcodeDataのコンストラクタ<br>
     * @param response CommThreadで受信した配列
     * @param readPosition 読み込み開始位置
     */
    public BarcodeData(byte[] response, int readPosition)
    {
        symbologyDenso = "";
        symbologyAim = "";
        barcodeDataLength = 0;
        privateDataLength = 0;
        barcodeData = new byte[0];
        readStartPosition = 0;

        boolean bresult = false;
        try
        {
            bresult = splitBarcodeData(response, readPosition);
        }
        catch (Exception e)
        {
        }
        // An empty Denso code is the only failure marker, since a successful parse always yields
        // one character. Fields set before the exception keep their values.
        if (!bresult)
        {
            symbologyDenso = "";
        }
    }

    /**
     * バーコード読み取りデータを分解<br>
     * @param response CommThreadで受信した配列
     * @param readPosition 読み込み開始位置
     * @return true成功 false失敗
     */
    private boolean splitBarcodeData(byte[] response, int readPosition)
    {
        boolean bresult = true;

        // 1件目はSymbologyInfoが12バイト目から始まる
        int nextPos;
        // readPosition 0 means the first record, whose SymbologyInfo starts at byte 12. Any other
        // value is taken as the exact start of a later record, normally a previous
        // readStartPosition.
        if (0 == readPosition)
        {
            nextPos = 12;
        }
        else
        {
            nextPos = readPosition;
        }

        // Denso Code (1バイト)
        byte[] copybuf = Arrays.copyOfRange(response,
                nextPos,
                nextPos + 1);
        symbologyDenso = new String(copybuf, Charset.forName("UTF-8"));
        nextPos += 1;

        // AIM Code (3バイト)
        copybuf = Arrays.copyOfRange(response,
                nextPos,
                nextPos + 3);
        symbologyAim = new String(copybuf, Charset.forName("UTF-8"));
        nextPos += 3;

        // Barcode data length (16進6桁)
        copybuf = Arrays.copyOfRange(response,
                nextPos,
                nextPos + 6);
        // The length is six ASCII hex digits. Non-hex text throws NumberFormatException, which the
        // constructor swallows.
        barcodeDataLength = Integer.parseInt(new String(copybuf, Charset.forName("UTF-8")), 16);
        nextPos += 6;

        // Private data length (16進4桁)
        copybuf = Arrays.copyOfRange(response,
                nextPos,
                nextPos + 4);
        String privateLen = new String(copybuf, Charset.forName("UTF-8"));
        privateDataLength = Integer.parseInt(privateLen , 16);
        nextPos += 4;

        // copyOfRange pads with zero bytes when the response is shorter than the stated length,
        // and throws when nextPos is past its end.
        barcodeData = Arrays.copyOfRange(response,
                nextPos,
                barcodeDataLength + nextPos);

        // Each record has a 14-byte header (1 Denso, 3 AIM, 6 length, 4 private length) before the
        // data. Example: for the first record, a length of "00000A" puts the data at bytes 26..35
        // and the next record at 36.
        readStartPosition = barcodeDataLength + nextPos;

        return bresult;

    }

    /**
     * SymbologyCode Denso<br>
     * @return String SymbologyCode Denso
     */
    public String getSymbologyDenso()
    {
        return symbologyDenso;
    }

    /**
     * SymbologyCode Aim<br>
     * @return String SymbologyCode Aim
     */
    public String getSymbologyAim()
    {
        return symbologyAim;
    }

    /**
     * PrivadeDataLength<br>
     * @return int PrivateData有効文字分
     */
    public int getPrivateDataLength()
    {
        return privateDataLength;
    }

    /**
     * Barcode Data <br>
     * @return byte[] バーコードを読み取ったデータ
     */
    public byte[] getData()
    {
        // Returns a copy so callers cannot alter the stored data.
        return barcodeData.clone();
    }
}
