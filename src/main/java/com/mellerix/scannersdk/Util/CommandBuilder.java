/*
 * Builds outgoing frames for the scanner and parses incoming ones. Text and CRC binary commands
 * are framed as STX, a six-digit uppercase hex total length, the payload, a four-digit uppercase
 * hex CRC16 (CCITT) of the length digits plus payload, and ETX, while sendBinaryCommand passes
 * bytes through unframed. Each send method can hex-dump its result through LogUtil.
 * receptionCommand strips header and CRC from a received frame, splits the text on commas and
 * returns the fields and error code in a ResponceDto, plus the raw payload bytes for a successful
 * RFUPNLU reply.
 */
package com.mellerix.scannersdk.Util;

import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ResponseErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CommandBuilder{
    private  static final byte[] stxCommand = {0x02};
    private  static final byte[] etxCommand = {0x03};
    private static final int STX_BYTE = 1;
    private static final int ETX_BYTE = 1;
    /**
     * Frame overhead is one STX, six length digits, four CRC digits and one ETX, 12 bytes in all;
     * FULL_BYTE and CRC_BYTE count ASCII hex characters.
     */
    private static final int CRC_BYTE = 4;
    private static final int FULL_BYTE = 6;

    /*
     * create command
     */
    public static byte[] sendCommond(String command) {
        // The length counts the whole frame. Example: "ABC" gives 3 + 12 = 15, sent as "00000F",
        // so the frame is 02 30 30 30 30 30 46 41 42 43, then four CRC digits, then 03.
        int full = command.getBytes(Charset.forName("UTF-8")).length + STX_BYTE + FULL_BYTE + CRC_BYTE + ETX_BYTE;
        ByteBuffer bufferCommandSetting = ByteBuffer.allocate(full);
        //Command FULL ZeroPadding
        String strFullHex = String.format("%06X", full);
        // Keeps only the low six digits if the length ever needs more than six.
        strFullHex=strFullHex.substring(strFullHex.length()-6);
        // The CRC leaves out STX and ETX and covers the UTF-8 bytes of the length digits followed
        // by the command.
        int intCRC16CCITT = CRC16.CRC16CCITT(strFullHex + command);
        String strCRC16CCITT = String.format("%04X", intCRC16CCITT);
        strCRC16CCITT=strCRC16CCITT.substring(strCRC16CCITT.length()-4);
        bufferCommandSetting.put(stxCommand);
        bufferCommandSetting.put(strFullHex.getBytes(Charset.forName("UTF-8")));
        bufferCommandSetting.put(command.getBytes(Charset.forName("UTF-8")));
        bufferCommandSetting.put(strCRC16CCITT.getBytes(Charset.forName("UTF-8")));
        bufferCommandSetting.put(etxCommand);
        // Logging is skipped for an empty command; the dump prints 16 bytes per line.
        if(LogUtil.enableLog() && !command.equals("")) {
            LogUtil.d("Command to send.", command);
            int maxLen = bufferCommandSetting.array().length;
            StringBuilder dump = new StringBuilder();
            for (int loop = 0; loop < maxLen; loop++) {
                dump.append(String.format("%02X ", bufferCommandSetting.array()[loop]));
                if ((loop + 1) % 16 == 0) {
                    dump.append("\n");
                }
            }
            LogUtil.d("send    data", dump.toString());
        }
        return bufferCommandSetting.array();
    }
    
    /*
     * create binary command
     */
    public static byte[] sendBinaryCommand(byte[] command) {
        // Copies the bytes unchanged into a new array, with no STX, length, CRC or ETX added.
        ByteBuffer bufferCommandSetting = ByteBuffer.allocate(command.length);
        bufferCommandSetting.put(command);
        if(LogUtil.enableLog() && command.length != 0){
            LogUtil.d("Command to send. (binary)", new String(command, Charset.forName("UTF-8")));
            int maxLen = bufferCommandSetting.array().length;
            StringBuilder dump = new StringBuilder();
            for(int loop = 0; loop < maxLen; loop++){
              dump.append(String.format("%02X ", bufferCommandSetting.array()[loop]));
              if((loop + 1) % 16 == 0)
              {
                dump.append("\n");
              }
            }
            LogUtil.d("send    data", dump.toString());
        }
        return bufferCommandSetting.array();
    }
    
    /*
     * create binary command with crc16
     */
    public static byte[] sendBinaryCommandWithCrc(byte[] command) {
        // Same frame layout as sendCommond, but the payload bytes go in as given, with no text
        // encoding.
        int full = command.length + STX_BYTE + FULL_BYTE + CRC_BYTE + ETX_BYTE;
        ByteBuffer bufferCommandSetting = ByteBuffer.allocate(full);
        
        // FULL ZeroPadding
        String strFullHex = String.format("%06X", full);
        strFullHex=strFullHex.substring(strFullHex.length()-6);
        byte[] tempData;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(strFullHex.getBytes(Charset.forName("UTF-8")));
            baos.write(command);
            tempData = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            tempData = new byte[0];
        }
        int intCRC16CCITT = CRC16.CRC16CCITT(tempData);
        String strCRC16CCITT = String.format("%04X", intCRC16CCITT);
        strCRC16CCITT = strCRC16CCITT.substring(strCRC16CCITT.length()-4);
        bufferCommandSetting.put(stxCommand);
        bufferCommandSetting.put(strFullHex.getBytes(Charset.forName("UTF-8")));
        bufferCommandSetting.put(command, 0, command.length);
        bufferCommandSetting.put(strCRC16CCITT.getBytes(Charset.forName("UTF-8")));
        bufferCommandSetting.put(etxCommand);
        if(LogUtil.enableLog() && command.length != 0) {
            LogUtil.d("Command to send. (binary)", new String(command, Charset.forName("UTF-8")));
            int maxLen = bufferCommandSetting.array().length;
            StringBuilder dump = new StringBuilder();
            for (int loop = 0; loop < maxLen; loop++) {
                dump.append(String.format("%02X ", bufferCommandSetting.array()[loop]));
                if ((loop + 1) % 16 == 0) {
                    dump.append("\n");
                }
            }
            LogUtil.d("send    data", dump.toString());
        }
        return bufferCommandSetting.array();
    }

    /*
     * command converter
     */
    public static ResponceDto receptionCommand(String command, byte[] readBuffer) {
    	ResponceDto dto = new ResponceDto();
       
        // This drops the first 11 characters, and also the 4 CRC characters just before the frame's
        // ETX, the last one (a binary payload may hold ETX bytes). The rest is expected to hold
        // comma-separated fields.
        String responce = command.substring(11, command.lastIndexOf(new String(etxCommand, Charset.forName("UTF-8")))-4);
        // Needs at least two fields and a second field of eight or more characters, or an index
        // exception is thrown; field 0 is the command name and the first 8 characters of field 1
        // are the error code.
        String[] resArray = responce.split(",");
        String errorCode = resArray[1].substring(0, 8);
        
        // Raw bytes are copied only for a successful RFUPNLU reply with a non-null buffer; in
        // every other case responseBinary is not set here.
        if( (ResponseErrorCode.errorCodeOf(errorCode) == ResponseErrorCode.SUCCESS) && (resArray[0].equals("RFUPNLU")) ){
            if (readBuffer != null){
                // ISO-8859-1 maps each byte to one character, so the index found is a byte index.
                String strReadBuffer = new String(readBuffer, Charset.forName("ISO-8859-1"));
                // endIndex is the last byte before the four CRC characters. Example: a 30-byte
                // buffer with its last ETX at 29 has CRC at 25..28, so endIndex is 24 and bytes
                // 11..24 are copied (end exclusive, hence +1), the same span the text was cut to.
                int endIndex = strReadBuffer.lastIndexOf(new String(etxCommand, Charset.forName("UTF-8"))) - 5; 
                byte[] res = Arrays.copyOfRange(readBuffer, 11, endIndex + 1);
                dto.responseBinary = res;
            } 
        } 
         
        // Text and error code are set for every reply, successful or not.
        dto.responce = responce;
        dto.errorCode = errorCode;
        return dto;
    }

}
