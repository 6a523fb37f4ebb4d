/*
 * Runs one Bluetooth SPP session with a scanner: scannerOpen connects the socket, and
 * onDataReceived starts a receive thread and a keep-alive thread, while the send methods write
 * framed commands to the same socket. The receive thread parses STX-framed packets, checks their
 * CRC-16 and sorts them by a four-character type. RFID and barcode reads and key events go to
 * delegates and listeners, and other replies are queued in listResponceData for getResponse to
 * poll. During a firmware update the receive thread instead stores each raw byte for
 * getXmodemResponse. A failed read, and an I/O failure in sendCommand or sendBinaryCommandWithCrc,
 * ends in scannerClose, which drops the socket and tells status listeners.
 */
package com.mellerix.scannersdk.Common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mellerix.scannersdk.Barcode.BarcodeData;
import com.mellerix.scannersdk.Barcode.BarcodeDataReceivedEvent;
import com.mellerix.scannersdk.Barcode.BarcodeScanner;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.Exception.ResponseErrorCode;
import com.mellerix.scannersdk.Listener.BarcodeDataDelegate;
import com.mellerix.scannersdk.Listener.RFIDDataDelegate;
import com.mellerix.scannersdk.Listener.ScannerKeyStatusListener;
import com.mellerix.scannersdk.Listener.ScannerStatusListener;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDDataReceivedEvent;
import com.mellerix.scannersdk.RFID.RFIDScanner;
import com.mellerix.scannersdk.Util.CRC16;
import com.mellerix.scannersdk.Util.CommandBuilder;
import com.mellerix.scannersdk.Util.LogUtil;
import com.mellerix.scannersdk.Util.Xmodem1k;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the session state shared by the scanner objects. setRFIDScanner and setBarcodeScanner
 * should be called before RFID or barcode packets arrive, because the receive thread reads their
 * fields and passes them as event sources.
 */
public class SDKCommon {

    /**
     * Cause of closing the scanner session.
     */
    private enum ScannerCloseCause {
        /**
         * Reported to listeners as CLOSED; used when the application calls scannerClose().
         */
        CALL_API,
        /**
         * Reported as CLOSE_WAIT; used after a failed read, a failed send or a keep-alive
         * exception.
         */
        DISCONNECT
    }

    /**
     * Scanner state.
     */
    public enum ScannerState {
        /**
         * Set by onDataReceived just before the receive and keep-alive threads start; the
         * keep-alive loop runs only while this holds.
         */
        OPEN,
        /**
         * Set by scannerOpen during the connect; both open and close return early while in it.
         */
        OPENING,
        /**
         * Initial state and the state after scannerClose; scannerOpen only connects from here.
         */
        CLOSE
    }

    /**
     * Firmware-update phase, read by the receive and keep-alive threads.
     */
    enum UpdateState {
        /**
         * Normal packet parsing, and the only state in which the keep-alive command is sent.
         */
        IDLE,
        /**
         * This class never assigns it. While it holds, a 'C' byte received between packets
         * switches to UPDATING, and any other byte there resets to IDLE.
         */
        READY,
        FINISHING,
        /**
         * Every received byte goes to xmodemResponse instead of the packet parser; the receive
         * thread never leaves this state by itself.
         */
        UPDATING
    }

    /**
     * Receive-parser phase: waiting for STX, collecting the six length characters, then reading
     * the rest of the packet.
     */
    private enum ReadStatus {
        READ_STX,
        READ_LENGTH,
        READ_ALL
    }

    /**
     * Smallest accepted total packet length, STX to ETX: the 11-byte header plus four CRC
     * characters and ETX, so a minimal packet has an empty payload.
     */
    private static final int minPacketLength = 16;

    /**
     * Packet start byte; while waiting for it the parser drops every other byte.
     */
    private static final byte STX = (byte)0x02;
    /**
     * Received while updateState is READY, it switches the parser to UPDATING.
     */
    private static final byte ASCII_C = (byte)'C';
    /**
     * Must be the last byte of a packet, or the packet is logged and dropped.
     */
    private static final byte ETX = (byte)0x03;

    /**
     * Receive buffer size and also the largest accepted packet length: 0x18000 is 98304 bytes, so
     * a length field of 018001 (98305) is rejected.
     */
    private static final int workBufferSize = 0x18000;


    /**
     * Target device; scannerOpen reads it only when no socket exists yet.
     */
    public BluetoothDevice device = null;
    /**
     * Open SPP socket shared by the send methods and the receive thread; scannerClose sets it back
     * to null.
     */
    public BluetoothSocket serverSocket = null;
    /**
     * Taken from the socket in onDataReceived and read only by the receive thread.
     */
    private InputStream inputStream = null;

    /**
     * Reads decoded from RFID packets, used only on the receive thread and emptied after each
     * delegate call.
     */
    private List<RFIDData> rfidList = new ArrayList<>();
    /**
     * Barcodes decoded from BARC packets, used only on the receive thread and emptied after each
     * delegate call.
     */
    private List<BarcodeData> barcodeList = new ArrayList<>();
    /**
     * Set together with scannerKeyStatus by a KSTA packet; both must be non-null for listeners to
     * be notified, and both are cleared afterwards.
     */
    private CommConst.ScannerKeyName scannerKeyName = null;
    private CommConst.ScannerKeyStatus scannerKeyStatus = null;
    /**
     * Queue of OTHR replies filled by the receive thread and drained by getResponse. It is null
     * until the first onDataReceived and guarded by listResponceDataLock.
     */
    private ArrayList<ResponceDto> listResponceData = null;

    /**
     * Called on the receive thread, so a slow delegate delays the parsing of the next packet.
     */
    public RFIDDataDelegate  rfidDataDelegate = null;
    public BarcodeDataDelegate barcodeDataDelegate = null;

    /**
     * Held here around each rfidDataDelegate call, so a callback cannot overlap code that changes
     * the delegate under the same lock.
     */
    public Object rfidDataDelegateLock = new Object();
    /**
     * Held here around each barcodeDataDelegate call, with the same effect as the RFID lock.
     */
    public Object barcodeDataDelegateLock = new Object();
    /**
     * Guards every read and write of listResponceData, including its replacement in
     * onDataReceived.
     */
    public Object listResponceDataLock = new Object();
    /**
     * Held by each per-event notifier thread while it walks scannerKeyStatusListenerList.
     */
    public final Object listScannerKeyStatusListenerLock = new Object();

    /**
     * Event source for RFID callbacks. It also supplies the response-field flags used to parse
     * RFID packets and receives the tag communication result.
     */
    private RFIDScanner rfidScanner = null;
    private BarcodeScanner barcodeScanner = null;
    /**
     * Passed as the source of status and key-status events.
     */
    private CommScanner commScanner = null;

    /**
     * Set by scannerOpen once the receive threads are running; scannerClose clears it only when
     * the socket close succeeds.
     */
    private boolean startOnDataReceived = false;

    /**
     * Read by the keep-alive thread as its loop condition, so setting CLOSE stops the keep-alive.
     */
    private ScannerState scannerState =  ScannerState.CLOSE;
    /**
     * Written by the receive thread and read by the keep-alive thread; volatile so each thread
     * sees the other's writes.
     */
    public volatile UpdateState updateState = UpdateState.IDLE;

    /**
     * Collection of listener that listens to the scanner status.
     */
    public List<ScannerStatusListener> scannerStatusListenerList = new ArrayList<>();
    /**
     * Walked under listScannerKeyStatusListenerLock, while status listeners are guarded by locking
     * their list itself.
     */
    public List<ScannerKeyStatusListener> scannerKeyStatusListenerList = new ArrayList<>();

    public void setRFIDScanner(RFIDScanner rfidScanner){
        this.rfidScanner = rfidScanner;
    }

    public void setBarcodeScanner(BarcodeScanner barcodeScanner){
        this.barcodeScanner = barcodeScanner;
    }

    public void setCommScanner(CommScanner commScanner){
        this.commScanner = commScanner;
    }

    /**
     * Open the session with the scanner and start receiving data.
     */
    public boolean scannerOpen() {
        // A second open while connected or connecting returns true at once, without another
        // connect or new threads.
        if (ScannerState.OPEN == scannerState) {
            LogUtil.d("scannerOpen", "The session has already opened.");
            return true;
        }

        if (ScannerState.OPENING == scannerState) {
            LogUtil.d("scannerOpen", "The session is being opened.");
            return true;
        }

        // OPENING makes scannerClose refuse, so a close cannot drop the socket halfway through the
        // connect.
        scannerState = ScannerState.OPENING;
        boolean result = true;
        try {
            // An existing socket is reused. Only a missing one is created and connected over SPP,
            // and it is kept only once connected, so a failed connect is retried by the next open.
            // A socket whose connect fails is closed.
            if (serverSocket == null) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(CommConst.SPP_UUID);
                try {
                    socket.connect();
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                serverSocket = socket;
            }

            // Starts the receive and keep-alive threads and sets the state to OPEN;
            // startOnDataReceived is still false here, so its guard passes.
            onDataReceived();

            startOnDataReceived = true;

            // Listeners learn of the open only after the threads are running, with commScanner as
            // the event source.
            CommStatusChangedEvent event = new CommStatusChangedEvent(CommConst.ScannerStatus.CLAIMED);
            synchronized (scannerStatusListenerList) {
                for (ScannerStatusListener listener : scannerStatusListenerList) {
                    listener.onScannerStatusChanged(commScanner, event);
                }
            }
        } catch (Exception e) {
            // Any failure, including the connect IOException rethrown above, returns the state to
            // CLOSE, so a later open can retry.
            LogUtil.e("Exception", "scannerOpen error");
            scannerState = ScannerState.CLOSE;
            result = false;
        }
        return result;
    }

    /**
     * Application-initiated close; listeners see CLOSED. Returns false while the session is still
     * opening.
     */
    public boolean scannerClose() {
        return scannerClose(ScannerCloseCause.CALL_API);
    }

    /**
     * Sends a text command encoded as UTF-8 and framed by CommandBuilder.sendCommond; an empty
     * string is the keep-alive. An I/O failure closes the session as DISCONNECT. Other exceptions,
     * such as a null socket after a close, only return false.
     */
    public boolean sendCommand(String command) {
        boolean result = true;
        try {


            // Logged as text and space-separated hex: "AB" logs [AB] (41 42 ).
            byte[] commandBytes = command.getBytes(Charset.forName("UTF-8"));
            int commandBytesLen = commandBytes.length;
            StringBuilder dumpForRelease = new StringBuilder();
            int loop;
            for (loop=0; loop<commandBytesLen; loop++) {
                dumpForRelease.append(String.format("%02X ", commandBytes[loop]));
            }
            String logRelease = "[" + command + "] (" + dumpForRelease.toString() + ")";
            Log.d("Command Data", logRelease);


            OutputStream outStream = serverSocket.getOutputStream();
            outStream.write(CommandBuilder.sendCommond(command));
            outStream.flush();
            result = true;
        } catch (IOException e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            scannerClose(ScannerCloseCause.DISCONNECT);
            result = false;
        } catch (Exception e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Frames raw bytes with CommandBuilder.sendBinaryCommand. Unlike the other senders, an I/O
     * failure here leaves the session open and only returns false.
     */
    public boolean sendBinaryCommand(byte[] command) {
        boolean result = true;
        try {
            OutputStream outStream = serverSocket.getOutputStream();
            outStream.write(CommandBuilder.sendBinaryCommand(command));
            outStream.flush();
            result = true;
        } catch (IOException e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            result = false;
        } catch (Exception e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Logs the raw bytes, then frames them with CommandBuilder.sendBinaryCommandWithCrc; an I/O
     * failure closes the session as DISCONNECT.
     */
    public boolean sendBinaryCommandWithCrc(byte[] command) {
        boolean result = true;
        try {


            int commandBytesLen = command.length;
            StringBuilder dumpForReleaseText = new StringBuilder();
            StringBuilder dumpForReleaseHex = new StringBuilder();
            int loop;
            for (loop=0; loop<commandBytesLen; loop++) {
                // Only printable ASCII from 0x20 to 0x7E is shown as text. Bytes from 0x80 up are
                // negative as Java bytes, so they also print as a dot.
                if (command[loop] >= 0x20 && command[loop] <= 0x7E) {
                    dumpForReleaseText.append(new String(new byte[] {command[loop]}, Charset.forName("UTF-8")));
                } else {
                    dumpForReleaseText.append(".");
                }

                dumpForReleaseHex.append(String.format("%02X ", command[loop]));
            }
            String logRelease = "[" + dumpForReleaseText.toString() + "] (" + dumpForReleaseHex.toString() + ")";
            Log.d("Command Data", logRelease);


            OutputStream outStream = serverSocket.getOutputStream();
            outStream.write(CommandBuilder.sendBinaryCommandWithCrc(command));
            outStream.flush();
            result = true;
        } catch (IOException e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            scannerClose(ScannerCloseCause.DISCONNECT);
            result = false;
        } catch (Exception e) {
            LogUtil.e("Failed to send command. ", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Runs a whole XMODEM-1K transfer through a new Xmodem1k bound to this session; true only for
     * XMODEM_SUCCESS.
     */
    public boolean sendXmodem1k(byte[] bytesData) {
        Xmodem1k xmodem1k = new Xmodem1k(this);

        int sendResult = xmodem1k.xmodemSendData(bytesData);
        boolean result = (sendResult == Xmodem1k.XMODEM_SUCCESS);
        return result;
    }

    public ScannerState getScannerState() { return scannerState; }

    /**
     * Data receive loop.
     */
    public void onDataReceived() {
        // Runs on the first open, when startOnDataReceived is false, and again whenever a response
        // queue already exists. Each run replaces the queue and starts a new pair of threads.
        if (!startOnDataReceived || listResponceData != null) {
            try {
                inputStream = serverSocket.getInputStream();

            } catch (IOException e) {
                LogUtil.e("onDataReceived()", e.getMessage());
                scannerClose(ScannerCloseCause.DISCONNECT);
            } catch (Exception e) {
                LogUtil.e("onDataReceived()", e.getMessage());
                return;
            }
            synchronized (listResponceDataLock) {
                // A fresh queue drops any replies left from the previous session.
                listResponceData = new ArrayList<ResponceDto>();
            }

            // OPEN must be set before KeepAliveThread starts, since its loop exits as soon as the
            // state is not OPEN.
            scannerState = ScannerState.OPEN;
            new ReceiveThread().start();
            new KeepAliveThread().start();
        }
    }

    /**
     * Synchronized, so the receive thread, the keep-alive thread and the senders, which all close
     * on failure, run it one at a time. The first call closes and notifies, and later calls see
     * CLOSE and return true.
     */
    private synchronized boolean scannerClose(ScannerCloseCause cause) {
        CommConst.ScannerStatus status = CommConst.ScannerStatus.UNKNOWN;


        if (ScannerState.CLOSE == scannerState) {
            LogUtil.d("scannerClose", "The session has already closed.");
            return true;
        }

        // Refused during scannerOpen, so a failure inside that window does not close the session.
        if (ScannerState.OPENING == scannerState) {
            LogUtil.d("scannerClose", "The session is being opened.");
            return false;
        }

        boolean result = true;
        if (serverSocket != null) {
            // Close serverSocket.
            try {
                // Closing the socket makes the receive thread's blocked read throw IOException.
                // That thread's own close call waits for this lock, then finds CLOSE and returns.
                if (serverSocket.isConnected()) {
                    serverSocket.close();
                }
                startOnDataReceived = false;
            } catch (Exception e) {
                LogUtil.e("Exception", "scannerClose error");
                result = false;
            }
            // The closed socket is dropped, so the next open connects afresh.
            serverSocket = null;

            // CALL_API is reported as CLOSED and DISCONNECT as CLOSE_WAIT.
            switch (cause) {
                case CALL_API:
                    status = CommConst.ScannerStatus.CLOSED;
                    break;

                case DISCONNECT:
                    status = CommConst.ScannerStatus.CLOSE_WAIT;
                    break;
            }

            // Notify listeners of the status change.
            CommStatusChangedEvent event = new CommStatusChangedEvent(status);
            synchronized (scannerStatusListenerList) {
                for (ScannerStatusListener listener : scannerStatusListenerList) {
                    listener.onScannerStatusChanged(commScanner, event);
                }
            }
        }
        // Set even when the socket close threw or no socket existed, so the keep-alive loop stops
        // in every case.
        scannerState = ScannerState.CLOSE;
        return result;
    }


    /**
     * Scanner response acquisition.
     * @param key Commands to get the data.
     * @return Response.
     */
    public ResponceDto getResponse(String key) {
        // Waits up to 3000 ms.
        return getResponse(key, 3000);
    }

    /**
     * Scanner response acquisition.
     * @param key Commands to get the data.
     * @param timeout Time-out in milliseconds.
     * @return Response.
     */
    public ResponceDto getResponse(String key, long timeout) {
        // Counts completed sleeps rather than wall-clock time, adding 60 for each one. With 3000
        // the queue is scanned 51 times, at 0, 60, … 3000, and the time spent scanning is not
        // counted.
        long elapsedTime = 0L;

        // Response acquisition loop.
        while (true) {
            try {
                synchronized (listResponceDataLock) {
                    if (listResponceData != null) {
                        for (int i = 0; i < listResponceData.size(); i++) {
                            if (listResponceData.get(i) == null) {
                                continue;
                            }

                            // Any NOT_SUPPORT reply ends the wait whatever the key. The scan runs
                            // in arrival order, so the earliest such or matching reply wins.
                            if (listResponceData.get(i).responce.indexOf("NOT_SUPPORT") >= 0) {
                                LogUtil.e("Data receive.", "Unsupported response.");

                                ResponceDto dto = listResponceData.get(i);
                                listResponceData.remove(i);
                                return dto;
                            }

                            // Acquisition of response.
                            if (listResponceData.get(i).responce.indexOf(key) > -1) {
                                // Matching is by substring, so a reply also matches when its text
                                // merely contains the key. The matched reply is removed, so it is
                                // returned only once.
                                ResponceDto dto = listResponceData.get(i);
                                listResponceData.remove(i);
                                return dto;
                            }
                        }
                    }
                }

                // Determining the time-out.
                if(elapsedTime >= timeout){
                    LogUtil.e("getResponse()", "Time Out");
                    ResponceDto dto = new ResponceDto();
                    // A timeout comes back as an otherwise empty dto whose errorCode is TIMEOUT,
                    // never as null.
                    dto.errorCode = ResponseErrorCode.TIMEOUT.getCode();

                    return dto;
                }

                // Wait 60ms.
                try {
                    Thread.sleep(60);
                    elapsedTime = elapsedTime + 60L;
                } catch (Exception e) {
                    // An interrupted sleep is logged and not counted, so the wait goes on longer.
                    LogUtil.e("Thread.sleep", e.getMessage());
                }
            } catch (NullPointerException e) {
                LogUtil.e("NullPointerException", e.getMessage());
            } catch (Exception e) {
                LogUtil.e("Exception", e.getMessage());
            }
        }
    }

    /**
     * Parses the six length characters as hex and returns 0 for bad text or a value outside
     * 16..98304: "000010" gives 16, "00000F" gives 0.
     */
    private int packetLengthCheck(String lengthStr) {
        try {
            int len = Integer.parseInt(lengthStr, 16);

            if ( (len > workBufferSize) || (len < minPacketLength) ) {
                LogUtil.e("Packet Length", "Invalid packet length. : " + len);
                return 0;
            }

            return len;
        } catch (NumberFormatException e) {
            LogUtil.e("Packet Length", "Packet length format was invalid.");
            return 0;
        }

    }

    /**
     * Sole reader of inputStream. A byte-at-a-time state machine finds STX and reads the six
     * length characters, then reads the rest of the packet in bulk, checks it and dispatches it.
     * run returns only after an IOException, which closes the session.
     */
    private class ReceiveThread extends Thread {
        /**
         * Class constructors.
         */
        public ReceiveThread() {

        }

        /**
         * Thread execution.
         */
        public void run() {
            // Local variables.
            byte[] workBuffer = new byte[workBufferSize];
            // Total packet length from the header, or 0 when none is known yet.
            int receiveDataLen = 0;

            // Index of the next write into workBuffer, which is also the number of bytes of the
            // current packet held so far.
            int count = 0;
            ReadStatus readStatus = ReadStatus.READ_STX;

            // Bytes and start time for the read-speed log: 2500 bytes over 1250 ms logs 2000
            // byte/sec.
            long debugLastOutput = System.currentTimeMillis();
            int debugByteCounts = 0;

            // Data receive loop.
            while (true) {
                try {
                    // Data receive.
                    int numBytes = inputStream.read(workBuffer, count, 1);
                    // read returns -1 at end of stream; turning that into an IOException sends it
                    // down the close path below.
                    if (numBytes < 0) {
                        throw new IOException("End of stream.");
                    }
                    debugByteCounts += numBytes;

                    if (numBytes >= 1) {
                        // During a firmware update every byte is an XMODEM response.
                        if (updateState == UpdateState.UPDATING) {
                            // getXmodemResponse polls this field. count does not advance, so the
                            // byte never becomes part of a packet.
                            xmodemResponse =workBuffer[count];

                        } else {
                            if (readStatus == ReadStatus.READ_STX) {
                                // Update mode starts only on a 'C' seen between packets. Any other
                                // byte at that point sets IDLE, so READY lasts only until the next
                                // byte between packets.
                                if (updateState == UpdateState.READY && workBuffer[count] == ASCII_C) {
                                    updateState = UpdateState.UPDATING;

                                } else {
                                    updateState = UpdateState.IDLE;
                                }
                                // Bytes other than STX are dropped with count left at 0, so data
                                // between packets is skipped.
                                if (workBuffer[count] == STX) {
                                    count++;
                                    readStatus = ReadStatus.READ_LENGTH;
                                }

                            } else if (readStatus == ReadStatus.READ_LENGTH) {
                                // Length characters are stored at indexes 1 to 6.
                                count++;
                                // count reaches 7 once STX and all six length characters are
                                // stored.
                                if (count == 7) {

                                    // The copyOfRange end is exclusive, so 6+1 takes indexes 1 to
                                    // 6.
                                    byte[] lengthBuff = Arrays.copyOfRange(workBuffer, 1, 6+1);
                                    String len = new String(lengthBuff, Charset.forName("UTF-8"));
                                    receiveDataLen = packetLengthCheck(len);
                                    if (receiveDataLen > 0) {
                                        LogUtil.d("Packet Length", String.valueOf(receiveDataLen) );
                                        readStatus = ReadStatus.READ_ALL;

                                    } else {
                                        // A bad length drops everything read so far and starts
                                        // looking for STX again.
                                        readStatus = ReadStatus.READ_STX;
                                        count = 0;
                                        workBuffer[0] = 0;
                                        receiveDataLen = 0;
                                    }
                                }

                            } else if (readStatus == ReadStatus.READ_ALL) {
                                // The byte just read sits at index 7, the first type character, so
                                // count is now 8.
                                count++;
                                // Bulk reads fill the packet up to receiveDataLen, looping because
                                // read may return fewer bytes than asked. A 16-byte packet needs 8
                                // more bytes here, at indexes 8 to 15.
                                while(count < receiveDataLen){
                                    int numBytes2 = inputStream.read(workBuffer, count, receiveDataLen - count);
                                    if (numBytes2 < 0) {
                                        throw new IOException("End of stream.");
                                    }
                                    count += numBytes2;
                                    debugByteCounts += numBytes2;
                                }
                                // A packet whose last byte is not ETX is logged and dropped
                                // without being checked.
                                if (workBuffer[receiveDataLen-1] == ETX) {
                                    // Response check.
                                    byte[] packet = Arrays.copyOfRange(workBuffer, 0, receiveDataLen);

                                    LogUtil.d("packet", new String(packet, Charset.forName("UTF-8")));

                                    boolean result;
                                    // Short or garbled packets make responseCheck index or parse
                                    // out of range; these count as a failed check instead of
                                    // ending the thread.
                                    try {
                                        result = responseCheck(packet);
                                    } catch (IndexOutOfBoundsException e) {
                                        LogUtil.e("Data receive error.", "Malformed packet.");
                                        result = false;
                                    } catch (NumberFormatException e) {
                                        LogUtil.e("Data receive error.", "Malformed packet.");
                                        result = false;
                                    }

                                    LogUtil.d("result", String.valueOf(result));

                                    // The lists are emptied only after a successful check. Entries
                                    // added before a failed check stay and go out with the next
                                    // successful packet.
                                    if(result) {
                                        if(rfidList != null && rfidList.size() > 0) {
                                            // The delegate gets a copy, so clearing rfidList
                                            // afterwards does not empty the event it holds.
                                            List<RFIDData> list = new ArrayList<>(rfidList);
                                            RFIDDataReceivedEvent event = new RFIDDataReceivedEvent(list);

                                            synchronized (rfidDataDelegateLock) {
                                                if (rfidDataDelegate != null) {
                                                    rfidDataDelegate.onRFIDDataReceived(rfidScanner.commonScanner, event);
                                                }
                                            }

                                            rfidList.clear();
                                        }

                                        if(barcodeList != null && barcodeList.size()  > 0) {
                                            List<BarcodeData> list = new ArrayList<>(barcodeList);

                                            BarcodeDataReceivedEvent event = new BarcodeDataReceivedEvent(list);

                                            synchronized (barcodeDataDelegateLock) {
                                                if (barcodeDataDelegate != null) {
                                                    barcodeDataDelegate.onBarcodeDataReceived(barcodeScanner.commonScanner, event);
                                                }
                                            }
                                            barcodeList.clear();
                                        }

                                        if(scannerKeyStatus != null && scannerKeyName != null) {
                                            final CommKeyStatusChangedEvent event = new CommKeyStatusChangedEvent(scannerKeyName, scannerKeyStatus);
                                            // Key listeners run on a new thread per event, so they
                                            // cannot block packet reading. Two quick events may
                                            // therefore reach listeners in either order.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    synchronized (listScannerKeyStatusListenerLock) {
                                                        if (scannerKeyStatusListenerList != null) {
                                                            for (ScannerKeyStatusListener listener : scannerKeyStatusListenerList) {
                                                                listener.onScannerKeyStatusChanged(commScanner, event);
                                                            }
                                                        }
                                                    }
                                                }
                                            }).start();
                                            // Cleared so the same key event is not sent again
                                            // after the next packet.
                                            scannerKeyStatus = null;
                                            scannerKeyName = null;
                                        }
                                    } else {
                                        LogUtil.e("Data receive error.", "Invalid data.");
                                    }

                                } else {
                                    LogUtil.e("Data receive error.", "End of received packet was not ETX.");
                                }
                                // Reset for the next packet, whatever the outcome.
                                readStatus = ReadStatus.READ_STX;
                                count = 0;
                                workBuffer[0] = 0;
                                receiveDataLen = 0;

                            } else {
                                // Unknown error.
                                LogUtil.e("Data receive error.", "Unknown error.");
                                readStatus = ReadStatus.READ_STX;
                                count = 0;
                                workBuffer[0] = 0;
                                receiveDataLen = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Disconnection processing.
                    LogUtil.e("Data receive error.", e.getMessage());
                    // Closes the session as DISCONNECT, then ends the thread. After an application
                    // close this call returns at once, because the state is already CLOSE.
                    scannerClose(ScannerCloseCause.DISCONNECT);
                    return;
                }

                // The rate is computed only when logging is on, and logged at most once per
                // second.
                if(LogUtil.enableLog()) {
                    long dur = System.currentTimeMillis() - debugLastOutput;
                    if(dur >= 1000) {
                        LogUtil.d("Read speed", String.valueOf((float)debugByteCounts/(dur)*1000) + " byte/sec" );
                        debugLastOutput = System.currentTimeMillis();
                        debugByteCounts = 0;
                    }
                }
            }
        }

        /**
         * Data check.
         * @param readBuffer Received packet.
         * @return Compliance result.
         */
        private boolean responseCheck(byte[] readBuffer){
            // Layout used here: STX at 0, six length characters at 1 to 6, four type characters at
            // 7 to 10, payload from 11, four hex CRC characters at length-5 to length-2, ETX last.
            // Returns false on a CRC mismatch or an unusable payload.
            boolean result = true;

            byte[] copybuf = Arrays.copyOfRange(readBuffer, 0, readBuffer.length);
            String command = new String(copybuf, Charset.forName("UTF-8"));

            if(LogUtil.enableLog()) {
                LogUtil.d("Response", command);

                StringBuilder dump = new StringBuilder();
                int loop;
                for (loop = 0; loop < readBuffer.length; loop++) {
                    dump.append(String.format("%02X ", readBuffer[loop]));

                    // The hex dump starts a new line after every 16 bytes.
                    if ((loop + 1) % 16 == 0) {
                        dump.append("\n");
                    }
                }

                LogUtil.d("receive data", dump.toString());
            }

            // Get the Scanner type.
            copybuf = Arrays.copyOfRange(readBuffer, 7, 11);
            // Type text such as RFID, RFIB, BARC, KSTA or OTHR selects the handling below.
            String responseType = new String(copybuf, Charset.forName("UTF-8"));


            // Get the CRC-16.
            copybuf =  Arrays.copyOfRange(readBuffer, readBuffer.length -5, readBuffer.length - 1);
            // Four hex CRC characters; for a 16-byte packet they are at indexes 11 to 14.
            String crc16 = new String(copybuf, Charset.forName("UTF-8"));

            int recvCRC16;
            try {
                // Four hex characters parse to a value from 0 to 65535.
                recvCRC16 = Integer.parseInt(crc16, 16);
            } catch (NumberFormatException e) {
                LogUtil.e("Data receive error.", "CRC-16 format was invalid.");
                return false;
            }
            // The CRC covers length, type and payload, indexes 1 to length-6, leaving out STX, the
            // CRC text and ETX. For a 16-byte packet that is indexes 1 to 10.
            int calCRC16 = CRC16.CRC16CCITT(Arrays.copyOfRange(readBuffer, 1, readBuffer.length - 5));

            LogUtil.d("CRC-16 Response", crc16);
            LogUtil.d("CRC-16 Calculated", String.format("%04X", (short)calCRC16));

            if(recvCRC16 != calCRC16) {
                LogUtil.e("Data receive error.", "CRC-16 values did not match.");
                return false;
            }

            // RFID and RFIB packets are left out of this log. Every other type is dumped from the
            // type field to the end of the payload.
            if (!responseType.equals("RFID") && !responseType.equals("RFIB")) {
                byte[] bufCommand =  Arrays.copyOfRange(readBuffer, 7, readBuffer.length - 5);
                int commandBytesLen = bufCommand.length;
                StringBuilder dumpForReleaseText = new StringBuilder();
                StringBuilder dumpForReleaseHex = new StringBuilder();
                int loop;
                for (loop = 0; loop < commandBytesLen; loop++) {
                    if (bufCommand[loop] >= 0x20 && bufCommand[loop] <= 0x7E) {
                        dumpForReleaseText.append(new String(new byte[]{bufCommand[loop]}, Charset.forName("UTF-8")));
                    } else {
                        dumpForReleaseText.append(".");
                    }
                    dumpForReleaseHex.append(String.format("%02X ", bufCommand[loop]));
                }
                String logRelease = "[" + dumpForReleaseText.toString() + "] (" + dumpForReleaseHex.toString() + ")";
                Log.d("Received Data", logRelease);
            }

            switch (responseType) {
                case "RFID":
                case "RFIB":
                    int commaPos;
                    String commandFullSentence = new String(readBuffer, Charset.forName("UTF-8"));
                    commaPos = commandFullSentence.indexOf(",");
                    // indexOf gives -1 when there is no comma, which the lower bound also rejects,
                    // and a comma before index 11 would lie inside the header.
                    if (commaPos < 11 || commaPos >= readBuffer.length) {
                        result = false;
                        break;
                    }
                    // The command name runs from the payload start to the first comma.
                    String commandName = commandFullSentence.substring(11, commaPos);
                    // These four names yield a tag communication result, stored on rfidScanner
                    // instead of an RFIDData. result stays true even when getTagResponse returns
                    // null.
                    if (commandName.equals("RFUGW") || commandName.equals("RFUGL") ||
                        commandName.equals("RFUGK") || commandName.equals("RFUGEP")) {

                        rfidScanner.getTagResponse = getTagResponse(readBuffer, commaPos);
                        break;
                    }

                    RFIDData rfidData = getRFIDInfo(responseType, Arrays.copyOfRange(readBuffer, 0, readBuffer.length));
                    // A read without a UII is rejected and not queued.
                    if (rfidData.getUII() != null && rfidData.getUII().length > 0) {
                        rfidList.add(rfidData);

                    } else {
                        result = false;
                    }

                    break;

                case "BARC":
                    // getBarcodeInfo queues every barcode in the packet itself; only the last one
                    // decides the result, which fails when its symbology is empty.
                    BarcodeData barcodeData = getBarcodeInfo(Arrays.copyOfRange(readBuffer, 0, readBuffer.length));
                    if (true == barcodeData.getSymbologyDenso().equals("")){
                        result = false;
                    }
                    break;

                case "KSTA":
                    // A null state, from an unknown byte, fails the check and leaves
                    // scannerKeyName unset.
                    scannerKeyStatus = getScannerKeyStatusInfo(Arrays.copyOfRange(readBuffer, 0, readBuffer.length));
                    if (scannerKeyStatus == null){
                        result = false;

                    } else {
                        // The key name is always TRIGGER; only press or release comes from the
                        // packet.
                        scannerKeyName = CommConst.ScannerKeyName.TRIGGER;
                    }
                    break;

                case "OTHR":
                    synchronized (listResponceDataLock) {
                        // The parsed reply waits here for getResponse; the parser gets both the
                        // packet text and its bytes.
                        listResponceData.add(CommandBuilder.receptionCommand(command, readBuffer));
                    }
                    break;

                // Other types pass the CRC check and are accepted without further effect.
                default:
                    break;
            }

            return result;
        }


        /**
         * Get the RFID information.
         * @param responseType Response type.
         * @param readBuffer Received packet.
         * @return Response object.
         */
        private RFIDData getRFIDInfo(String responseType, byte[] readBuffer) {
            RFIDData rfidData = null;

            // RFID packets carry text, so only the substring from index 11 up to the CRC is
            // passed. RFIB packets pass the whole buffer plus the index, channel, phase and
            // profile flags.
            if (responseType.equals("RFID")) {
                String str = new String(readBuffer, Charset.forName("UTF-8"));
                String response;
                response = str.substring(11, readBuffer.length - 5);
                rfidData = new RFIDData(response, rfidScanner.responsePc, rfidScanner.responseRssi, rfidScanner.responseAntenna, rfidScanner.responsePolarization);
            }
            else {
                rfidData = new RFIDData(readBuffer,rfidScanner.responseIndex,rfidScanner.responsePc,rfidScanner.responseRssi,rfidScanner.responseAntenna,rfidScanner.responsePolarization,rfidScanner.responseCh,rfidScanner.responsePhase,rfidScanner.responseAutoLinkProfile);
            }

            if(LogUtil.enableLog()) {
                LogUtil.d("getRSSI()", String.format("%04X", (short)rfidData.getRSSI()));
                LogUtil.d("getPC()", String.format("%04X", (short)rfidData.getPC()));
                LogUtil.d("getAntenna()", String.format("%02X", (short)rfidData.getAntenna()));
                LogUtil.d("getPolarization()", String.format("%02X", rfidData.getPolarization()));
                LogUtil.d("getResult()", rfidData.getResult().toString());

                byte[] uii = rfidData.getUII();
                StringBuilder dsp = new StringBuilder();
                int loop;
                for (loop = 0; loop < rfidData.getUII().length; loop++) {
                    dsp.append(String.format("%02X ", uii[loop]));
                }
                LogUtil.d("getUII()", dsp.toString());

                LogUtil.d("getIndex()", String.format("%d", rfidData.getIndex()));

                if (rfidData.getData().length > 0) {
                    byte[] rd = rfidData.getData();
                    dsp = new StringBuilder();
                    for (loop = 0; loop < rfidData.getData().length; loop++) {
                        dsp.append(String.format("%02X ", rd[loop]));
                    }
                    LogUtil.d("getData()", dsp.toString());
                }
            }

            return rfidData;
        }

        /**
         * Get the barcode information.
         * @param readBuffer Received packet.
         * @return Response object.
         */
        private BarcodeData getBarcodeInfo(byte[] readBuffer) {
            // Parsing starts at index 0; each BarcodeData constructor reports where the next
            // record starts through readStartPosition.
            int nextPos = 0;
            BarcodeData barcodeData = null;

            // A packet may hold several barcodes one after another.
            while (nextPos < readBuffer.length - 5) {
                barcodeData = new BarcodeData(readBuffer, nextPos);
                nextPos = barcodeData.readStartPosition;
                // Only records that report a positive next position are queued.
                if (nextPos>0) {
                    barcodeList.add(barcodeData);
                }
            }

            // barcodeData holds the last record parsed, so only that record is logged.
            if(LogUtil.enableLog()) {
                LogUtil.d("getSymbologyDenso()", barcodeData.getSymbologyDenso());
                LogUtil.d("symbologyAim()", barcodeData.getSymbologyAim());
                LogUtil.d("privateDataLength()", String.valueOf(barcodeData.getPrivateDataLength()));

                if (barcodeData.getData().length > 0) {
                    byte[] rd = barcodeData.getData();
                    StringBuilder dsp = new StringBuilder();
                    int loop;
                    for (loop = 0; loop < barcodeData.getData().length; loop++) {
                        dsp.append(String.format("%02X ", rd[loop]));
                    }
                    LogUtil.d("getData()", dsp.toString());
                }
            }

        return barcodeData;
        }


        /**
         * Get the Scanner Keyboard state information.
         * @param readBuffer Received packet.
         * @return Response object.
         */
        private CommConst.ScannerKeyStatus getScannerKeyStatusInfo(byte[] readBuffer) {
            // Any byte other than the two listed values leaves null, which responseCheck counts as
            // a failed check.
            CommConst.ScannerKeyStatus status = null;
            // The state is the first payload byte, just after the four type characters.
            int triggerStatePosition = 11;

            LogUtil.d("triggerStatePosition", String.valueOf(readBuffer[triggerStatePosition]));
            byte triggerState = readBuffer[triggerStatePosition];
            switch(triggerState) {
                case 0x00:  // KSTA(RELEASE)
                    status = CommConst.ScannerKeyStatus.RELEASE;
                    break;

                case 0x01:  // KSTA(PRESS)
                    status = CommConst.ScannerKeyStatus.PRESS;
                    break;

                default:
                    break;
            }

            return status;
        }

        /**
         * Acquisition of the tag communication result of an RFID write, lock or kill command.
         * @param readBuffer Received packet.
         * @param commaPos Position of the first comma.
         * @return Target label response results.
         */
        private ErrorCode getTagResponse(byte[] readBuffer, int commaPos) {
            // Fields are walked from just after the first comma, and each optional field is
            // skipped only when its rfidScanner flag is set. A position that reaches the CRC gives
            // null.
            int crc16Index = readBuffer.length - 5;
            int nextPos = commaPos + 1;

            if (rfidScanner.responseIndex) {
                // Index(4-byte).
                nextPos += 4;
            }

            // Two bytes are needed for the length, so nextPos+1 must stay before the CRC.
            if ( (nextPos + 1) >= crc16Index ) {
                return null;
            }

            // Data length (2-byte).
            int uiiLength = ( ((int)readBuffer[nextPos] & 0xFF) + ( ((int)readBuffer[nextPos + 1] & 0xFF) * 256) );
            // The length is little-endian, so bytes 0x0C 0x00 give 12 and 0x00 0x01 give 256. A
            // zero length returns the write/lock/kill timeout without reading further.
            if (uiiLength == 0) {
                return ErrorCode.SCANNER_WRITE_LOCK_KILL_TIMEOUT;
            }

            // UII Data.
            nextPos += 2;
            // Skips the UII bytes; the optional fields then follow in the order RSSI, PC, antenna,
            // polarization, channel, phase.
            nextPos += uiiLength;

            if (rfidScanner.responseRssi) {
                // RSSI(2-byte).
                nextPos += 2;
            }

            if (rfidScanner.responsePc) {
                // PC(2-byte).
                nextPos += 2;
            }

            if (rfidScanner.responseAntenna) {
                // Antenna(1-byte).
                nextPos += 1;
            }

            if (rfidScanner.responsePolarization) {
                // Polarization(1-byte).
                nextPos += 1;
            }

            if (rfidScanner.responseCh) {
                // Ch(1-byte).
                nextPos += 1;
            }

            if (rfidScanner.responsePhase) {
                // Phase(1-byte).
                nextPos += 1;
            }

            // Same bound check, now for the two result bytes.
            if ( (nextPos + 1) >= crc16Index ) {
                return null;
            }

            // Tag Communication results(2-byte).
            int communicationResult =
                    ( ((int)readBuffer[nextPos] & 0xFF) + ( 0xFF00 & ((int)readBuffer[nextPos + 1] << 8)) );
            // The result is little-endian too. Masking with 0xFF00 drops the sign bits a negative
            // high byte would carry, so bytes 0x03 0x02 give 0x0203.
            ErrorCode tagResponse;
            if (communicationResult != 0) {
                // Each listed code maps to its own ErrorCode, any other nonzero code maps to
                // SCANNER_WRITE_LOCK_KILL_UNKNOWN, and zero maps to NONE.
                switch(communicationResult) {
                    case 0x0203:
                        tagResponse = ErrorCode.ACCESS_OUT_OF_RANGE_MEMORY;
                        break;

                    case 0x0204:
                        tagResponse = ErrorCode.SCANNER_ACCESS_LOCK_MEMORY;
                        break;

                    case 0x020B:
                        tagResponse = ErrorCode.SCANNER_CHARGING;
                        break;

                    case 0x0301:
                        tagResponse = ErrorCode.UNKNOWN;
                        break;

                    case 0x0302:
                        tagResponse = ErrorCode.SCANNER_EPD_LOST;
                        break;

                    case 0x0303:
                        tagResponse = ErrorCode.SCANNER_EPD_CHARGE_TIMEOUT;
                        break;

                    case 0x0304:
                        tagResponse = ErrorCode.SCANNER_EPD_OPERATION_TIMEOUT;
                        break;

                    default:
                        tagResponse = ErrorCode.SCANNER_WRITE_LOCK_KILL_UNKNOWN;
                        break;

                }

            }
            else {
                tagResponse = ErrorCode.NONE;
            }

            // Only results other than NONE are logged.
            if (tagResponse != null && !tagResponse.equals(ErrorCode.NONE)) {
                LogUtil.d("The result of RFID tag communication.", tagResponse.toString());
            }

            return tagResponse;
        }
    }

    /**
     * Sends an empty command every 3000 ms while the session is OPEN. A failed send closes the
     * session inside sendCommand, and the loop check then ends this thread.
     */
    private class KeepAliveThread extends Thread {
        /**
         * Class constructors.
         */
        public KeepAliveThread() {

        }

        /**
         * Thread execution.
         */
        public void run() {
            try {
                // The state is checked once per cycle, so the thread can outlive a close by up to
                // 3000 ms.
                while (ScannerState.OPEN == scannerState) {
                    // Nothing may enter the raw XMODEM exchange of a firmware update.
                    if (updateState == UpdateState.IDLE) {
                        sendCommand("");
                    }

                    Thread.sleep(3000);
                }

            } catch (Exception e) {
                // Any exception here, such as an interrupted sleep, closes the session as
                // DISCONNECT.
                scannerClose(ScannerCloseCause.DISCONNECT);
            }
        }

    }

    /**
     * Last byte received in the UPDATING state, with 0 meaning none pending. It is written by the
     * receive thread and read and reset by getXmodemResponse; volatile so the polling loop sees
     * the write.
     */
    private volatile byte xmodemResponse = 0;

    /**
     * Polls without sleeping until a nonzero byte arrives or more than timeout_ms pass, then
     * resets the field and returns what it saw, 0 on timeout. A received 0x00 byte looks the same
     * as no reply.
     */
    public byte getXmodemResponse(int timeout_ms) {

        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        // A byte that arrived before the call is returned at once.
        byte result = xmodemResponse;

        while(result == 0) {

            result = xmodemResponse;
            elapsedTime = System.currentTimeMillis() - startTime;

            if (elapsedTime > timeout_ms) {
                break;
            }
        }

        // Reset so the next call waits for a new byte.
        xmodemResponse = 0;

        return result;
    }
}
