/*
 * Sends a byte array to the scanner through the shared SDKCommon connection as an XMODEM-1K style
 * transfer. xmodemSendData copies the data and polls getXmodemResponse until the receiver sends
 * 'C'; sendPacketFile then cuts the data into 1024-byte blocks and passes each to sendPacketData,
 * which frames it through sendData and repeats until ACK. After the last block a short sleep comes
 * before sendEOT, which repeats EOT until ACK. mDataReceive holds the latest response byte for all
 * waiting steps, and any step returning XMODEM_FAILED ends the transfer.
 */
package com.mellerix.scannersdk.Util;

import com.mellerix.scannersdk.Common.SDKCommon;

import java.util.Arrays;

/*
 * Xmodem1k communication
 */
public class Xmodem1k {
    
    private static final int ACK = 0x06;
    private static final int ASCII_C = 0x43;
    private static final int CTR_Z_CHAR = 0x1A;
    private static final int CAN = 0x18;
    private static final int XMODEM1K  = 1024;
    
    /**
     * Block number and its one's complement packed in one int, low byte the number and high byte
     * the complement, so subtracting ONE_PACKET advances both at once: 0xFF00 - 0xFF = 0xFE01,
     * block 1 with complement 0xFE.
     */
    private static final int PACKET  = 0xFF00;
    private static final int ONE_PACKET  = 0x00FF;

    private static final int GET_XMODEM_ASCII_C_WAITING_TIME = 0;
    private static final int GET_XMODEM_RESPONSE_WAITING_TIME = 2900;
    private static final int THREAD_SLEEP_DURATION = 100;
    
    /**
     * Retry limits: up to 300 polls for 'C' with a 100 ms sleep after each miss, 10 EOT attempts
     * and 4 attempts per block.
     */
    private static final int RETRY_ASCII_C = 300;
    private static final int RETRY_EOT = 10;
    private static final int RETRY_RESEND_PACKET = 4;

    private static final int CRC_CCITT = 0x1021;
    
    private static final int GET_XMODEM_EOT_WAITING_TIME = 0;
    
    private static final int EOT = 0x04;
    private static final int STX	 = 0x02;
    
    public static final int XMODEM_SUCCESS  = 0;
    public static final int XMODEM_FAILED  = 1;

    private byte[] mBinaryFile;
    private int mFileSize = 0;
    private byte mDataReceive = 0;
    private int mSendCount = 0;
    
    private SDKCommon mSDKCommon;

    /**
     * Every write, response poll and scanner-state check goes through the given SDKCommon.
     */
    public Xmodem1k(SDKCommon sdkCommon)
    {
        mSDKCommon = sdkCommon;
    }

    /**
     * Send binary data with Xmodem1K
     * @param file_data - File Data
     * @return - Result of send data (0 = Success, 1 = fail)
     */
    public int xmodemSendData(byte[] file_data)
    {
        LogUtil.d("Xmodem_Debug", "Xmodem Send File.");
        
        // clone gives this transfer its own copy of the data; mFileSize drives the block split.
        mBinaryFile = file_data.clone();
        mFileSize =  file_data.length;
        
        if(waitForAsciiC() == XMODEM_FAILED){
           return  XMODEM_FAILED;
        }
        LogUtil.d("Xmodem_Debug", "Xmodem Wait For Ascii C Finished."); 
        
        return sendPacketFile(); 

    }
    
    /**
     * Send file data
     * @return - Result of send data (0 = Success, 1 = fail)
     */
    private int sendPacketFile()
    {
        LogUtil.d("Xmodem_Debug", "Send Packet File. Size: " + Integer.toString(mFileSize));
        
        byte[] data = new byte[XMODEM1K];
        
        int dataNum = 0;
        int packetNum = PACKET;

        // At most 1024 bytes go as block 1; an empty array still sends one block made only of 0x1A
        // padding.
        if (mFileSize <= XMODEM1K)
        {
            // File size small, send it all in 1 packet
            Arrays.fill(data, (byte)0);
            data = Arrays.copyOfRange(mBinaryFile, 0, mFileSize);
            dataNum = mFileSize;
            packetNum-= ONE_PACKET;
            if (sendPacketData(data, dataNum , packetNum) == XMODEM_FAILED) {
                LogUtil.d("Xmodem_Debug", "Send Packet File: XMODEM_FAILED");
                return XMODEM_FAILED;
            }
        }
        else
        {
            // File size big, loop send in packet
            int remainFileSize = mFileSize;
            // mSendCount counts full blocks sent and gives the offset of the next one; it only
            // advances for full blocks because a short block is always the last. Example: 2500
            // bytes go as 0..1023, 1024..2047 and 2048..2499 (452 bytes), blocks 1, 2 and 3.
            mSendCount = 0;

            while (remainFileSize > 0) 
            {
                LogUtil.d("Xmodem_Debug", "Send Packet File. remain : " + Integer.toString(remainFileSize));
                Arrays.fill(data, (byte)0);
                
                if (remainFileSize < XMODEM1K) 
                {
                    // The short final block is copied at its real length; sendData pads it.
                    data = Arrays.copyOfRange(mBinaryFile, (mSendCount * XMODEM1K), (mSendCount * XMODEM1K) + remainFileSize);
                }
                else
                {
                    data = Arrays.copyOfRange(mBinaryFile, (mSendCount * XMODEM1K), ((mSendCount + 1) * XMODEM1K));
                    mSendCount += 1;
                }

                remainFileSize -= data.length;
                
                // After 255 blocks packetNum is 0x00FF; the next subtraction gives 0, which resets
                // it to 0xFF00, so block numbers wrap from 255 to 0 with complement 0xFF.
                packetNum-= ONE_PACKET;

                if (packetNum <= 0) 
                {
                    packetNum = PACKET; 
                }
                // send data 
                if (sendPacketData(data, data.length, packetNum) == XMODEM_FAILED) {
                    return XMODEM_FAILED;
                }
            }
        }
        
        // Pauses after the last block's ACK before EOT; an interrupt aborts with failure.
        try {
            Thread.sleep(THREAD_SLEEP_DURATION);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return XMODEM_FAILED;
        }
        
        if(sendEOT() == XMODEM_FAILED){
            return XMODEM_FAILED;
        }
        
        LogUtil.d("Xmodem_Debug", "Send Packet File: XMODEM_SUCCESS."); 
        
        return XMODEM_SUCCESS;
    }

    /**
     * Send packet data
     * @param dataSend - data packet
     * @param numbyte - bytes to send
     * @param packetnum - packet number
     * @return result of send data (0 = Success, 1 = failed)
     */
    private int sendPacketData(byte[] dataSend, int numbyte, int packetnum)
    {
        LogUtil.d("Xmodem_Debug", "Send Packet Data. numbyte: " + Integer.toString(numbyte) + " packetnum: " + Integer.toString(packetnum));
        
        // Each attempt resends the whole frame; ACK returns success, CAN aborts at once, and any
        // other response value uses one of the 4 attempts.
        int totalRetry = RETRY_RESEND_PACKET;
        mDataReceive = 0;

        while (totalRetry > 0)
        {
            LogUtil.d("Xmodem_Debug", "Send Packet Data. Retry: " + Integer.toString(totalRetry));
            
            sendData(dataSend, numbyte, packetnum);

            try {
                Thread.sleep(THREAD_SLEEP_DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return XMODEM_FAILED;
            }
            
            mDataReceive = mSDKCommon.getXmodemResponse(GET_XMODEM_RESPONSE_WAITING_TIME);
            
            if (mDataReceive == ACK)
            {
                LogUtil.d("Xmodem_Debug", "Send Packet Data: XMODEM_SUCCESS");
                return XMODEM_SUCCESS;
            }
            else if (mDataReceive == CAN) 
            {
                LogUtil.d("Xmodem_Debug", "Send Packet Data: XMODEM_FAILED. Receive: CAN signal");
                return XMODEM_FAILED;
            }
            
            totalRetry -= 1;
          }
        
        LogUtil.d("Xmodem_Debug", "Send Packet Data: XMODEM_FAILED");
        return XMODEM_FAILED;
    }

    /**
     * Send data
     * @param dataSend - data packet
     * @param numByte - bytes to send
     * @param packetNum - packet number
     */
    private void sendData(byte[] dataSend, int numByte, int packetNum)
    {
        LogUtil.d("Xmodem_Debug", "Send Data");
        
        byte[] dataBuffer = new byte[XMODEM1K];
        // 1029 bytes are STX, block number, its complement, 1024 data bytes and a 2-byte CRC; both
        // buffers start filled with 0x1A, so a short block is padded. numByte must not exceed 1024
        // or dataSend's length.
        byte[] bufferSend = new byte[1029];

        Arrays.fill(bufferSend, (byte)CTR_Z_CHAR);
        Arrays.fill(dataBuffer, (byte)CTR_Z_CHAR);

        byte[] packetNumber = intToByteArray(packetNum);
        bufferSend[0] = STX;
        bufferSend[1] = packetNumber[3];
        bufferSend[2] = packetNumber[2];

        for (int i = 0; i < numByte; i++) 
        { 
          bufferSend[i + 3] = dataSend[i];
          dataBuffer[i] = dataSend[i]; 
        }

        // The CRC covers all 1024 data bytes, padding included, and is stored high byte first at
        // 1027 and 1028.
        byte[] checksum = intToByteArray(crcXModem(dataBuffer, XMODEM1K));
        bufferSend[1027] = checksum[2];
        bufferSend[1028] = checksum[3];
        
        LogUtil.d("Xmodem_Debug", "Send Data. write");
        mSDKCommon.sendBinaryCommand(bufferSend);
    }
    
    /**
     * Splits an int into four bytes, most significant first; callers use only the two low bytes at
     * indexes 2 and 3.
     */
    private byte[] intToByteArray(int value) {
        byte[] b = { 
            (byte)(value >> 24), 
            (byte)(value >> 16),
            (byte)(value >> 8),
            (byte)value
        }; 
        return b;
    }

    /**
     * Send EOT
     */
    private int sendEOT()
    {
        LogUtil.d("Xmodem_Debug", "Send EOT");
        
        // Up to 10 attempts with a zero waiting time each; unlike block sending, a CAN reply gets
        // no special handling and just uses an attempt.
        int totalRetry = RETRY_EOT;

        while (totalRetry > 0)
        {
            sendEOTPacket();
            
            try {
                Thread.sleep(THREAD_SLEEP_DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return XMODEM_FAILED;
            }
            
            mDataReceive = mSDKCommon.getXmodemResponse(GET_XMODEM_EOT_WAITING_TIME);
            if (mDataReceive == ACK)
            {
                LogUtil.d("Xmodem_Debug", "Send EOT: XMODEM_SUCCESS");
                return XMODEM_SUCCESS;
            }
            
            totalRetry -= 1;
          }
        
        LogUtil.d("Xmodem_Debug", "Send EOT: XMODEM_FAILED. Timeout: " + Integer.toString(RETRY_EOT));
        return XMODEM_FAILED;
    }

    /**
     * Send EOT packet
     */
    private void sendEOTPacket()
    {
        LogUtil.d("Xmodem_Debug", "Send EOT Packet"); 
        
        byte[] bufferSend = { EOT };

        // EOT is written only while the scanner state is OPEN; otherwise nothing is sent, but
        // sendEOT still polls for a reply and counts the attempt.
        if (mSDKCommon.getScannerState() == SDKCommon.ScannerState.OPEN) {
            LogUtil.d("Xmodem_Debug", "Send EOT Packet. write");
            mSDKCommon.sendBinaryCommand(bufferSend);
        }
    }

    /**
     * Wait for ASCII value
     * @return result of check (0 = Success, 1 = failed)
     */
    private int waitForAsciiC()
    {
        LogUtil.d("Xmodem_Debug", "Wait For ASCII_C");
        // Polls with a zero waiting time up to 300 times, sleeping 100 ms after each miss, so the
        // receiver has about 30 seconds of sleep time in which to send 'C'.
        mDataReceive = 0x00;
        int retryCnt = 0;
        
        while(retryCnt < RETRY_ASCII_C)
        {
            mDataReceive = mSDKCommon.getXmodemResponse(GET_XMODEM_ASCII_C_WAITING_TIME);
            if (mDataReceive == ASCII_C) {
                LogUtil.d("Xmodem_Debug", "Wait For ASCII_C: XMODEM_SUCCESS");
                return XMODEM_SUCCESS;
            }

            try
            {
                LogUtil.d("Xmodem_Debug", "Wait For ASCII_C: Try again");
                Thread.sleep(THREAD_SLEEP_DURATION);
                retryCnt += 1;
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
                return XMODEM_FAILED;
            }
        }

        LogUtil.d("Xmodem_Debug", "Wait For ASCII_C: XMODEM_FAILED");
        return XMODEM_FAILED;
    }

    /**
     * CRC XModem calculate
     * @param xmodemData - data to check
     * @param numBytes - number of bytes
     * @return CRC of input
     */
    private static int crcXModem(byte[] xmodemData, int numBytes)
    {
        LogUtil.d("Xmodem_Debug", "CRC_XModem");
        
        // Same bitwise CRC as CRC16.CRC16CCITT: zero start, polynomial 0x1021, most significant
        // bit first; numBytes must not exceed the array length.
        int crc = 0x0000;         // initial value
        int polynomial = CRC_CCITT;

        for (int index = 0 ; index < numBytes; index++) 
        {
            byte b = xmodemData[index];
            for (int i = 0; i < 8; i++) 
            {
                boolean bit = ((b   >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        crc &= 0xffff;

        return crc;
    }

}
