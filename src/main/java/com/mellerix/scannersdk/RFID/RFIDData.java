/*
 * Parses one RF tag response into the UII, optional index, PC, RSSI, antenna, polarization,
 * channel, phase, AutoLink profile, a result code and read data. The String constructor parses
 * comma-separated text and the byte[] constructor reads fields at running offsets; in both, the
 * boolean flags say which optional fields the response carries and must match it, because each
 * field's position depends on those before it. Every field starts at -1, empty or OK, and any
 * exception or unknown code leaves tagUii null, which getUII reports as null. The array getters
 * return clones.
 */
package com.mellerix.scannersdk.RFID;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * BCMD_READ_TAG_REまたはBCMD_READ_TAG_ID_REの結果をParseするクラス
 *
 */
public class RFIDData
{

    /** GI応答コード */
    private static final String RFUGI    = "RFUGI";

    /** GK応答コード */
    private static final String RFUGK    = "RFUGK";

    /** GL応答コード */
    private static final String RFUGL    = "RFUGL";

    /** GR応答コード */
    private static final String RFUGR    = "RFUGR";

    /** GW応答コード */
    private static final String RFUGW    = "RFUGW";

    /**
     * 0 正常<br>
     * 3 Errorメモリ範囲外<br>
     * 4 Errorロック不可<br>
     * 11 Error出力パワー不足<br>
     * 15 Errorその他<br>
     *
     */
    public enum RFIDResult
    {
        /** 0 正常 */
        OK,
        /** 3 Errorメモリ範囲外 */
        ERROR_MEM_RANGE,
        /** 4 Errorロック不可 */
        ERROR_LOCK_MEM_ACCESS,
        /** 11 Error出力パワー不足 */
        ERROR_LACK_OF_POWER,
        /** 15 Errorその他 */
        ERROR_OTHER
    }

    /** TagData配列 */
    private byte[] tagData;

    /** TagRssi */
    private int tagRssi;

    /** TagPc */
    private int tagPc;

    /** Antenna number */
    private byte tagAntenna;

    /** Polarization */
    private byte tagPolarization;

    /** Channel No */
    private byte tagCh;

    /** Phase */
    private byte tagPhase;

    /** AutoLinkプロファイル */
    private int tagAutoLinkProfile;

    /**
     * Command Result<br>
     * See {@link com.mellerix.scannersdk.RFID.RFIDData.RFIDResult}
     */
    private RFIDResult tagCommResult;

    /** TagUII配列 */
    private byte[] tagUii;

    /** Tag Index */
    private int tagIndex;

    /**
     * コンストラクタ<br>
     * @param response アスキー形式のRFタグの通信結果
     * @param resPC 応答情報のPC付加
     * @param resRssi 応答情報のRssi付加
     * @param resAntenna 応答情報のアンテナNo付加
     * @param resPolarization 応答情報の偏波付加
     */
    public RFIDData(String response, boolean resPC, boolean resRssi, boolean resAntenna, boolean resPolarization)
    {
        tagIndex = -1;
        tagUii = new byte[0];
        tagPc = -1;
        tagRssi = -1;
        tagAntenna = (byte) -1;
        tagPolarization = (byte) -1;
        tagCh = (byte) -1;
        tagPhase = (byte) -1;
        tagAutoLinkProfile = -1;
        // OK is kept for RFUGI responses, which carry no result code.
        tagCommResult = RFIDResult.OK;
        tagData = new byte[0];

        boolean bresult = false;
        try
        {
            // Exceptions such as an index past the array end or a bad hex string are swallowed;
            // fields parsed before the failure keep their values.
            bresult = splitRFTagInfoAscii(response, resPC, resRssi, resAntenna, resPolarization);
        }
        catch (Exception e)
        {

        }
        if ( !bresult )
        {
            // A null UII is the only failure marker a caller can check.
            tagUii = null;
        }
    }

    /**
     * コンストラクタ<br>
     * @param response アスキー以外のRFタグの通信結果
     * @param resIndex 応答情報のIndex付加
     * @param resPC 応答情報のPC付加
     * @param resRssi 応答情報のRssi付加
     * @param resAntenna 応答情報のアンテナNo付加
     * @param resPolarization 応答情報の偏波付加
     * @param resCh 応答情報のChannel付加
     * @param resPhase 応答情報の位相付加
     * @param resAutoLinkProfile 応答情報のAutoLinkプロファイル付加
     */
    public RFIDData(byte[] response, boolean resIndex, boolean resPC, boolean resRssi, boolean resAntenna,
            boolean resPolarization, boolean resCh, boolean resPhase, boolean resAutoLinkProfile)
    {
        tagIndex = -1;
        tagUii = new byte[0];
        tagPc = -1;
        tagRssi = -1;
        tagAntenna = (byte) -1;
        tagPolarization = (byte) -1;
        tagCh = (byte) -1;
        tagPhase = (byte) -1;
        tagAutoLinkProfile = -1;
        tagCommResult = RFIDResult.OK;
        tagData = new byte[0];

        boolean bresult = false;
        try
        {
            // The binary parse depends on the same flag order as the response; a missing or extra
            // flag shifts every later field.
            bresult = splitRFTagInfoBinary(response, resIndex, resPC, resRssi, resAntenna, resPolarization, resCh, resPhase, resAutoLinkProfile);
        }
        catch (Exception e)
        {

        }
        if ( !bresult )
        {
            tagUii = null;
        }
    }

    /**
     * RFタグ読み取り結果の分解(Binary)<br>
     * @param response アスキー以外のRFタグの通信結果
     * @param resIndex 応答情報のIndex付加
     * @param resPC 応答情報のPC付加
     * @param resRssi 応答情報のRssi付加
     * @param resAntenna 応答情報のアンテナNo付加
     * @param resPolarization 応答情報の偏波付加
     * @param resCh 応答情報のChannel付加
     * @param resPhase 応答情報の位相付加
     * @param resAutoLinkProfile 応答情報のAutoLinkプロファイル付加
     * @return true成功 false失敗
     */
    private boolean splitRFTagInfoBinary(byte[] response, boolean resIndex, boolean resPC, boolean resRssi, boolean resAntenna,
            boolean resPolarization, boolean resCh, boolean resPhase, boolean resAutoLinkProfile)
    {
        boolean bresult = true;

        //コマンド取得 (11バイト目から5バイト)
        byte[] cmd = Arrays.copyOfRange(response,
                11,
                11 + 5);

        // The five-byte command at offsets 11 to 15 decides below whether a result code and read
        // data follow.
        String command = new String(cmd, Charset.forName("UTF-8"));

        // Fields start at 17, one byte past the command.
        int nextPos = 17;

        //Index取得
        if (true == resIndex)
        {
            // Index is four bytes, least significant first: bytes 01 02 00 00 give 1 + 2*256 =
            // 513.
            tagIndex = (response[nextPos] & 0x00ff)
                    + (((int) response[1 + nextPos] & 0x00ff) * 256)
                    + (((int) response[2 + nextPos] & 0x00ff) * 65536)
                    + (((int) response[3 + nextPos] & 0x00ff) * 16777216);
            nextPos += 4;
        }

        //UII取得
        int num = (response[nextPos] & 0x00ff)
                    + (((int) response[1 + nextPos] & 0x00ff) * 256);
        // The UII length before this is two bytes, low first: 0C 00 means a 12-byte UII.
        nextPos += 2;
        tagUii = Arrays.copyOfRange(response,
                nextPos,
                nextPos + num);
        nextPos += num;

        //RSSI取得
        if (true == resRssi)
        {
            // RSSI is low byte first: 2C 01 gives 0x012C = 300. In the binary form RSSI comes
            // before PC, the reverse of the ASCII form.
            tagRssi = (response[nextPos] & 0x00FF)
                    + (((int) response[1 + nextPos] << 8) & 0xff00);
            nextPos += 2;
        }

        //PC取得
        if (true == resPC)
        {
            // PC is high byte first: 30 00 gives 0x3000 = 12288.
            tagPc = (((int) response[nextPos] << 8) & 0xff00)
                    + (response[1 + nextPos] & 0xff);
            nextPos += 2;

        }

        //アンテナNo取得
        if (true == resAntenna)
        {
            // Single-byte fields are stored raw, so values of 128 and up read back negative.
            tagAntenna = response[nextPos];
            nextPos += 1;
        }

        //偏波取得
        if (true == resPolarization)
        {
            tagPolarization = response[nextPos];
            nextPos += 1;
        }

        //チャンネルNo取得
        if (true == resCh)
        {
            tagCh = response[nextPos];
            nextPos += 1;
        }

        //位相取得
        if (true == resPhase)
        {
            tagPhase = response[nextPos];
            nextPos += 1;
        }

        //自動追隨プロファイル取得
        if (true == resAutoLinkProfile)
        {
            // The AutoLink profile is high byte first, like PC.
            tagAutoLinkProfile = (((int) response[nextPos] << 8) & 0xff00)
                    + (response[1 + nextPos] & 0xff);
            nextPos += 2;
        }

        //応答情報
        int work = -1;
        // RFUGI has no result field, so work stays -1 and tagCommResult stays OK.
        if ( !command.equals("RFUGI") )
        {
            // The result is low byte first: 03 02 gives 0x0203 = 515, which maps to
            // ERROR_MEM_RANGE.
            work = (response[nextPos] & 0x00ff) + (((int) response[1 + nextPos] << 8) & 0xff00);
            nextPos += 2;
            switch (work)
            {
                case 0:
                    tagCommResult = RFIDResult.OK;
                    break;
                case 515:
                    tagCommResult = RFIDResult.ERROR_MEM_RANGE;
                    break;
                case 516:
                    tagCommResult = RFIDResult.ERROR_LOCK_MEM_ACCESS;
                    break;
                case 523:
                    tagCommResult = RFIDResult.ERROR_LACK_OF_POWER;
                    break;
                case 527:
                    tagCommResult = RFIDResult.ERROR_OTHER;
                    break;
                // An unknown code returns false, so the constructor nulls the UII even though the
                // other fields stay parsed.
                default:
                    bresult = false;
                    break;
            }
        }

        //読み取りデータ
        if ( command.equals("RFUGR") )
        {
            // Read data exists only for RFUGR with result 0; its length is two bytes, low first.
            if ( work == 0 )
            {
                int len = (response[nextPos] & 0x00ff)
                        + ((response[1 + nextPos] & 0x00ff) * 256);
                nextPos += 2;
                tagData = Arrays.copyOfRange(response,
                        nextPos,
                        nextPos + len);
            }
        }

        return bresult;
    }

    /**
     * RFタグ読み取り結果の分解(ASCII)<br>
     * @param response アスキー形式のRFタグの通信結果
     * @param resPC 応答情報のPC付加
     * @param resRssi 応答情報のRssi付加
     * @param resAntenna 応答情報のアンテナNo付加
     * @param resPolarization 応答情報の偏波付加
     * @return true成功 false失敗
     */
    private boolean splitRFTagInfoAscii(String response, boolean resPC, boolean resRssi, boolean resAntenna,
            boolean resPolarization)
    {
        boolean bresult = true;
        // Element 0 is the command, element 1 the UII hex, then the optional fields in flag order.
        String[] resArray = response.split(",");
        switch ( resArray[0] )
        {
            case RFUGI:
                break;
            case RFUGR:
                break;
            case RFUGW:
                break;
            case RFUGL:
                break;
            case RFUGK:
                break;
            default:
                // An unknown command skips all parsing, so every field keeps its default and only
                // the UII is nulled.
                bresult = false;
        }

        if ( true == bresult )
        {
            int nextPos = 1;
            // The loop starts at 1 and sizes the array as (length-1)/2, so one placeholder is put
            // before the characters. Example: "3000" as [",","3","0","0","0"]
            // gives 2 bytes, 0x30 and 0x00. An odd digit count reads past the end and fails the
            // parse.
            String[] strUii = ("," + resArray[nextPos]).split("");
            byte[] tempTagUii = new byte[(strUii.length - 1) / 2];
            int index = 0;
            for ( int loop1 = 1 ; loop1 < strUii.length ; loop1 += 2 )
            {
                String work = strUii[loop1] + strUii[loop1 + 1];
                // Each pair of hex digits becomes one byte: "E2" gives 226, stored as -30.
                int uii = Integer.parseInt(work, 16);
                tempTagUii[index] = (byte) uii;
                index++;
            }
            tagUii = tempTagUii;
            nextPos++;

            //PC取得
            if (true == resPC)
            {
                // PC and RSSI are hex text: "3000" gives 12288.
                tagPc = Integer.parseInt(resArray[nextPos], 16);
                nextPos++;
            }

            //RSSI取得
            if (true == resRssi)
            {
                tagRssi = Integer.parseInt(resArray[nextPos], 16);
                nextPos++;
            }

            //アンテナNo取得
            if (true == resAntenna)
            {
                // Antenna and polarization are decimal text; a value above 127 such as "200"
                // throws and fails the parse.
                tagAntenna = Byte.parseByte(resArray[nextPos]);
                nextPos++;
            }

            //偏波取得
            if (true == resPolarization)
            {
                tagPolarization = Byte.parseByte(resArray[nextPos]);
                nextPos++;
            }

            if ( !resArray[0].equals("RFUGI") )
            {
                // Result codes are compared as four-digit uppercase hex strings, so "020b" counts
                // as unknown and fails.
                switch (resArray[nextPos])
                {
                    case "0000":
                        tagCommResult = RFIDResult.OK;
                        break;
                    case "0203":
                        tagCommResult = RFIDResult.ERROR_MEM_RANGE;
                        break;
                    case "0204":
                        tagCommResult = RFIDResult.ERROR_LOCK_MEM_ACCESS;
                        break;
                    case "020B":
                        tagCommResult = RFIDResult.ERROR_LACK_OF_POWER;
                        break;
                    case "020F":
                        tagCommResult = RFIDResult.ERROR_OTHER;
                        break;
                    default:
                        bresult = false;
                        break;
                }
            }

            //読み取りデータ
            if (resArray[0].equals("RFUGR") && resArray[nextPos].equals("0000"))
            {
                // The data field comes right after the result field.
                nextPos++;
                String[] strData = ("," + resArray[nextPos]).split("");
                // Same placeholder-and-pair decoding as the UII above.
                byte[] tempTagData = new byte[(strData.length - 1) / 2];
                index = 0;
                for ( int loop1 = 1 ; loop1 < strData.length ; loop1 += 2 )
                {
                    String work = strData[loop1] + strData[loop1 + 1];
                    int data = Integer.parseInt(work, 16);
                    tempTagData[index] = (byte) data;
                    index++;
                }
                tagData = tempTagData;
            }

        }
        return bresult;
    }


    /**
     * RFタグメモリ読み取りデータの取得<br>
     * @return byte[] RFタグのメモリ内容を読み取ったデータ
     */
    public byte[] getData()
    {
        // tagData is never null, since both parsers only replace it with a new array.
        return tagData.clone();
    }

    /**
     * TagのRSSI値を取得<br>
     * @return TagのRSSI値
     */
    public int getRSSI()
    {
        // Stays -1 when the RSSI flag was false.
        return tagRssi;
    }

    /**
     * TagのPC値を取得<br>
     * @return TagのPC値
     */
    public int getPC()
    {
        return tagPc;
    }

    /**
     * アンテナ番号を取得<br>
     * @return アンテナNo
     */
    public byte getAntenna()
    {
        // Stays -1 when the antenna flag was false; a raw byte that happens to be 0xFF reads the
        // same.
        return tagAntenna;
    }

    /**
     * 偏波を取得<br>
     * @return 偏波
     */
    public byte getPolarization()
    {
        return tagPolarization;
    }

    /**
     * Channel Noを取得<br>
     * @return Channel No
     */
    public byte getCh()
    {
        // Only the binary constructor can set the channel, phase and AutoLink profile; the ASCII
        // form leaves them at -1.
        return tagCh;
    }

    /**
     * PhaseValueを取得<br>
     * @return PhaseValue
     */
    public byte getPhase()
    {
        return tagPhase;
    }

    /**
     * 自動追隨プロファイルを取得
     * @return 自動追隨プロファイル
     */
    public int getAutoLinkProfile()
    {
        return tagAutoLinkProfile;
    }

    /**
     * Tag UII<br>
     * @return TagUII, null after a failed parse
     */
    public byte[] getUII()
    {
        // Null only after a failed parse; otherwise a copy, so callers cannot change the stored
        // UII.
        return (tagUii == null) ? null : tagUii.clone();
    }


    /**
     * Tag Index<br>
     * @return TagIndex
     */
    public int getIndex()
    {
        // Only the binary constructor with resIndex sets this; otherwise -1.
        return tagIndex;
    }


    /**
     * 実行結果の取得<br>
     * @return 応答コード
     */
    public RFIDResult getResult()
    {
        // OK also for RFUGI responses and for a failed parse that ended before the result field.
        return tagCommResult;
    }
}
