/*
 * Drives an RFID scanner by building comma-separated text commands, sending them through the
 * shared SDKCommon with sendCommand or sendBinaryCommandWithCrc, and reading the reply that
 * getResponse matches by command name; the reply's error code decides whether an RFIDException is
 * thrown. The outer class covers inventory, tag read, write, lock and kill, settings, filters,
 * batch access and reply formats. Write, lock, kill and writeEpaper reset the public
 * getTagResponse field and then poll it in getTagCommResult until it is set or the timeout passes.
 * The inner EPD class sends panel and e-paper commands. NavigationTag takes over SDKCommon's RFID
 * data delegate slot during timed inventories and reads, collects tags in a concurrent map, and
 * then puts the previous delegate back. setSdkCommon must run before any command method, because
 * the constructor only stores the CommScanner.
 */
package com.mellerix.scannersdk.RFID;

import com.mellerix.scannersdk.Common.CommKeyStatusChangedEvent;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Common.SDKCommon;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Const.RFIDColor;
import com.mellerix.scannersdk.Dto.RFIDScannerFilter;
import com.mellerix.scannersdk.Dto.RFIDScannerSettings;
import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.Exception.ResponseDtoErrorInfo;
import com.mellerix.scannersdk.Listener.RFIDDataDelegate;
import com.mellerix.scannersdk.Listener.ScannerKeyStatusListener;
import com.mellerix.scannersdk.Util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Control RFID scanner.
 */
public class RFIDScanner {
    /**
     * Object of control EPD
     */
    public EPD epd;

    /**
     * Object of control Navigation Tag
     */
    public NavigationTag navigationTag;

    /**
     * Holds the panel image that uploadPanel returns. width and height come from the text reply,
     * and data holds the raw bytes after the fourth comma of the binary reply. data stays null
     * until splitEPDBitmapResponse fills it.
     */
    public class EPDBitmap{
        public byte[] data;
        public int width;
        public int height;
        public EPDBitmap(){
            data = null;
        }
    }

    /**
     * Control EPD function
     */
    public class EPD {
        /**
         * Each EPD method builds one command, sends it, and turns the reply's error code into an
         * RFIDException. Both public references below are never assigned in this class. sdkCommon
         * must be set before any call, and rfidScanner must also be set before writeEpaper.
         */
        private static final String TAG = "DensoScannerSDK.RFID.EPD";
        public SDKCommon sdkCommon;
        public RFIDScanner rfidScanner;

        /**
         * Create work panel
         * @param width Width of image
         * @param height Height of image
         * @param color Color for drawing
         * @throws RFIDException
         */
        public void createWorkPanel(int width, int height, RFIDColor color) throws RFIDException
        {
            LogUtil.d(TAG, "createWorkPanel");

            // createWorkPanel builds the command from the colour and size. For example, WHITE with
            // width 128 and height 296 becomes "RFUPNLC,00,0128,0296". Only WHITE (00) and BLACK
            // (01) are accepted. Any other colour clears result, and the exception is raised after
            // the sizes are appended, so nothing is sent.
            boolean result = true;
            String arg = "RFUPNLC,";

            switch (color) {
                case WHITE:
                    arg += "00";
                    break;
                case BLACK:
                    arg += "01";
                    break;
                default:
                    result = false;
                    break;
            }

            // %04d pads to four digits. A width or height above 9999 simply gives more digits; it
            // is not rejected here.
            arg += String.format(",%04d", width);
            arg += String.format(",%04d", height);

            if (result != true) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            // A false return from sendCommand is reported as INVALID_STATUS, and no reply is read.
            boolean sendResult = this.sdkCommon.sendCommand(arg);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLC");
            // Only INVALID_COMMAND, INVALID_STATUS and NOT_SUPPORT_COMMAND reach the caller
            // unchanged. Every other non-NONE code from the reply is replaced by UNKNOWN.
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
                throw new RFIDException(errorCode);
            }
        }

        /**
         * Edit work panel
         * @param x X coordinate of the upper-left
         * @param y Y coordinate of the upper-left
         * @param width width of drawing area
         * @param height height of drawing area
         * @param tColor transparent color. Drawing transparent color area. No drawing at
         *               area of the same color as transparent color
         * @param data binary data of Drawing area
         * @throws RFIDException
         */
        public void editWorkPanel(int x, int y, int width, int height, RFIDColor tColor, byte[] data) throws RFIDException
        {
            LogUtil.d(TAG, "EditWorkPanel");

            boolean result = true;
            // The transparent-colour codes differ from the drawing colours in createWorkPanel:
            // NONE is 00, WHITE is 01 and BLACK is 02. The same colour therefore maps to a
            // different code in the two commands.
            String arg = "RFUPNLI,";
            byte[] sendData = null;

            switch (tColor) {
                case WHITE:
                    arg += "01";
                    break;
                case BLACK:
                    arg += "02";
                    break;
                case NONE:
                    arg += "00";
                    break;
                default:
                    result = false;
                    break;
            }

            if(result)
            {
                // Only the origin is checked; a negative x or y ends as INVALID_COMMAND before
                // anything is sent. width, height and the length of data are passed on unchecked.
                if(x < 0 || y < 0)
                {
                    result = false;
                }

                if(result){
                    arg += String.format(",%04d", x);
                    arg += String.format(",%04d", y);
                    arg += String.format(",%04d", width);
                    arg += String.format(",%04d", height);
                    // The trailing comma separates the text header from the raw image bytes. For
                    // example, NONE with x=0, y=8, width=16 and height=4 gives
                    // "RFUPNLI,00,0000,0008,0016,0004," followed directly by data.
                    arg += ",";

                    //binary
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The header is encoded as UTF-8 and the image bytes are appended unchanged,
                    // giving one byte array. An IOException from the stream leaves result false,
                    // which becomes INVALID_COMMAND.
                    try {
                        baos.write(arg.getBytes(Charset.forName("UTF-8")));
                        baos.write(data);
                        sendData = baos.toByteArray();
                    } catch (IOException e) {
                        result = false;
                    }
                }
            }

            if (result == false) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            // The mixed text-and-binary payload goes through sendBinaryCommandWithCrc instead of
            // sendCommand. The reply is still matched by the bare name RFUPNLI.
            boolean sendResult = this.sdkCommon.sendBinaryCommandWithCrc(sendData);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLI");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {

                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }

                throw new RFIDException(errorCode);
            }
        }

        /**
         * Copy panel (work panel) from work panel area to SRAM area
         * @param index Panel index of setting place
         * @throws RFIDException
         */
        public void savePanel(int index) throws RFIDException
        {
            LogUtil.d(TAG, "SavePanel");

            boolean result = true;
            String arg = "RFUPNLS";
            // The index is padded to two digits, so 3 becomes "RFUPNLS,03". It has no range check,
            // unlike uploadPanel, which refuses a negative index.
            arg += String.format(",%02d", index);

            if (result != true) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            boolean sendResult = this.sdkCommon.sendCommand(arg);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLS");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    // savePanel lets EXECUTE through to the caller, as downloadPanel does.
                    // loadPanel does not, so there the same code becomes UNKNOWN.
                    case EXECUTE:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
                throw new RFIDException(errorCode);
            }
        }

        /**
         * Copy panel (work panel) from SRAM area to work panel area
         * @param index Panel index of setting place
         * @throws RFIDException
         */
        public void loadPanel(int index) throws RFIDException
        {
            LogUtil.d(TAG, "LoadPanel");

            boolean result = true;
            String arg = "RFUPNLL";
            // Builds, for example, "RFUPNLL,03" for index 3. The reply is matched by RFUPNLL.
            arg += String.format(",%02d", index);

            if (result != true) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            boolean sendResult = this.sdkCommon.sendCommand(arg);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLL");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
                throw new RFIDException(errorCode);
            }
        }

        /**
         * Download image data to SRAM area
         * @param index Panel index of setting place
         * @param width Width of image
         * @param height Height of image
         * @param data Binary data of save
         * @throws RFIDException
         */
        public void downloadPanel(int index, int width, int height, byte[] data) throws RFIDException
        {
            LogUtil.d(TAG, "DownloadPanel");

            boolean result = true;
            String arg = "RFUPNLD";
            arg += String.format(",%02d", index);
            arg += String.format(",%04d", width);
            arg += String.format(",%04d", height);
            // downloadPanel builds a header such as "RFUPNLD,02,0128,0296," for index 2, width 128
            // and height 296. The raw image bytes follow the final comma in the same byte array.
            arg += ",";

            //binary
            byte[] sendData = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(arg.getBytes(Charset.forName("UTF-8")));
                baos.write(data);
                sendData = baos.toByteArray();
            } catch (IOException e) {
                result = false;
            }

            if (result == false) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            // As in editWorkPanel, the payload holds raw bytes, so it goes through
            // sendBinaryCommandWithCrc. The reply is matched by RFUPNLD.
            boolean sendResult = this.sdkCommon.sendBinaryCommandWithCrc(sendData);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLD");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    case EXECUTE:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
                throw new RFIDException(errorCode);
            }
        }

        /**
         * Receive save data from SRAM area as image data
         * @param index Panel index of setting place
         * @return The object of image data
         * @throws RFIDException
         */
        public EPDBitmap uploadPanel(int index) throws RFIDException
        {
            LogUtil.d(TAG, "UploadPanel");

            boolean result = true;
            String arg = "RFUPNLU";

            // A negative index is refused with INVALID_COMMAND before any command is sent. Among
            // the panel commands, only uploadPanel checks its index this way.
            if(index < 0)
            {
                result = false;
            }

            if (result != true) throw new RFIDException(ErrorCode.INVALID_COMMAND);

            arg += String.format(",%02d", index);

            boolean sendResult = this.sdkCommon.sendCommand(arg);
            if (sendResult == false) throw new RFIDException(ErrorCode.INVALID_STATUS);
            ResponceDto dto = this.sdkCommon.getResponse("RFUPNLU");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE) {

                switch (errorCode) {
                    case INVALID_COMMAND:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }

                throw new RFIDException(errorCode);
            }

            // The text form of the reply carries the dimensions, and the binary form carries the
            // pixel bytes. Both are handed to splitEPDBitmapResponse.
            String response = dto.responce;
            byte[] responseBinary = dto.responseBinary;
            return splitEPDBitmapResponse(response, responseBinary);
        }

        /**
         * Builds an EPDBitmap from the two forms of one reply. The text is split for width and
         * height. The binary is scanned for its fourth comma, and every byte after it becomes the
         * image data.
         */
        private EPDBitmap splitEPDBitmapResponse(String response, byte[] responseBinary) throws RFIDException {
            boolean result = true;
            EPDBitmap rfidScannerEPDBitmap = new EPDBitmap();

            // Fields are split on commas. The third and fourth fields are read as decimal width
            // and height, so fields 0128 and 0296 give 128 and 296.
            String[] resArray =  response.split(",");

            try {
                rfidScannerEPDBitmap.width = Integer.parseInt(resArray[2]);
                rfidScannerEPDBitmap.height = Integer.parseInt(resArray[3]);

                // The bytes are decoded only to find comma positions, and the character index is
                // then used as a byte index into responseBinary. The two match as long as
                // everything before the fourth comma is single-byte text.
                String strResponseBinary = new String(responseBinary, Charset.forName("UTF-8"));

                // image data starts after the fourth comma
                int dataStartPos = 0;
                // Each pass finds the next comma and steps one past it. For
                // "RFUPNLU,02,0128,0296," the commas sit at 7, 10, 15 and 20, so the image data
                // starts at byte 21.
                for (int loop = 0; loop < 4 ; loop++)
                {
                    dataStartPos = strResponseBinary.indexOf(",", dataStartPos);
                    ++dataStartPos;
                }

                rfidScannerEPDBitmap.data = Arrays.copyOfRange(responseBinary, dataStartPos, responseBinary.length);
            } catch (Exception e) {
                // Any exception above becomes INVALID_RESPONSE, for example fewer than four text
                // fields or a non-numeric dimension.
                result = false;
            }

            if ( result == false) throw new RFIDException(ErrorCode.INVALID_RESPONSE);

            return rfidScannerEPDBitmap;
        }

        /**
         * Write image data to Navigation tag
         * @param type Index of image data
         * @param pwd Password for writing settings.
         * @param uii Tag UII of writing
         * @param timeout Write timeout millisecond
         * @throws RFIDException
         */
        public void writeEpaper(int type, byte[] pwd, byte[] uii, long timeout) throws RFIDException
        {
            LogUtil.d(TAG, "WriteEpaper");

            // A negative timeout is refused before anything is sent. Zero passes this check but
            // gives getTagCommResult no time to wait, so the call then ends with
            // SCANNER_WRITE_LOCK_KILL_TIMEOUT unless a result is already present.
            if(timeout < 0){
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            // The field is cleared before the command goes out, so getTagCommResult cannot pick up
            // a result left over from an earlier write, lock or kill.
            rfidScanner.getTagResponse = null;
            try {
                this.rfidScanner.setRFIDScanMode();

                boolean result = true;
                // Builds "RFUEPU,<type>,<pwd hex>[,<uii hex>]". For type 1, a four-zero-byte
                // password and UII {0x12,0xAB}, this gives "RFUEPU,01,00000000,12AB". An empty UII
                // omits the last field, and no 62-byte limit is applied here.
                String arg = "RFUEPU,";
                arg += String.format("%02d", type);

                arg += ",";
                StringBuilder buf = new StringBuilder();
                for (int loop = 0; loop < pwd.length; loop++) {
                    buf.append(String.format("%02X", pwd[loop]));
                }
                arg += buf.toString();
                if (uii.length > 0) {
                    arg += ",";
                    buf = new StringBuilder();
                    for (int loop = 0; loop < uii.length; loop++) {
                        buf.append(String.format("%02X", uii[loop]));
                    }
                    arg += buf.toString();
                }

                if (result != true) throw new RFIDException(ErrorCode.INVALID_COMMAND);

                this.sdkCommon.sendCommand(arg);
                // The immediate reply must carry NONE. The outcome on the tag is then awaited
                // through getTagResponse in getTagCommResult.
                ResponceDto dto = this.sdkCommon.getResponse("RFUEPU");
                ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
                //if success, return errorcode is "None"
                if (errorCode != ErrorCode.NONE) {
                    throw new RFIDException(errorCode);
                }
                //wait for write tag timeout
                rfidScanner.getTagCommResult(timeout);
            } catch (RFIDException pse) {
                ErrorCode errorCode = pse.getErrorCode();
                // A timeout or tag error reported by getTagCommResult falls into the listed codes
                // and is rethrown as is. Any code outside the list becomes UNKNOWN.
                switch (errorCode) {
                    case COMMUNICATION_TIMEOUT:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    case SCANNER_CHARGING:
                    case INVALID_COMMAND:
                    case ACCESS_OUT_OF_RANGE_MEMORY:
                    case SCANNER_ACCESS_LOCK_MEMORY:
                    case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                    case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                    case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                    case SCANNER_TRIGGER_MODE:
                    case SCANNER_TEMP_ERROR:
                    case SCANNER_EPD_LOST:
                    case SCANNER_EPD_CHARGE_TIMEOUT:
                    case SCANNER_EPD_OPERATION_TIMEOUT:
                        throw pse;
                    default:
                        throw new RFIDException(ErrorCode.UNKNOWN);
                }
            } finally {
                // RFUS is sent through closeSub after success and after failure alike, so the
                // scanner is told to stop after every attempt.
                rfidScanner.closeSub();
            }
            return;
        }
    }

    /**
     * Control Navigation Tag functions.
     */
    public class NavigationTag implements ScannerKeyStatusListener,RFIDDataDelegate {
        /**
         * All three public references must be set before use. sdkCommon holds the delegate slot
         * and its lock, rfidScanner carries out the scans and writes, and commScanner registers
         * this object for trigger key events.
         */
        private static final String TAG = "DensoScannerSDK.RFID.NavigationTag";
        public SDKCommon sdkCommon;
        public RFIDScanner rfidScanner;
        public CommScanner commScanner;

        /**
         * One entry per tag read during a NavigationTag call. uii is the 12 bytes left after the
         * two leading bytes are dropped. light and battery are each 0 or 1, and both stay 0 when
         * the read data is not exactly 26 bytes.
         */
        public class TagStatus {
            public byte[] uii;
            public int light;
            public int battery;
        }

        /**
         * The UII, password and queue used by the trigger thread. The password is always four zero
         * bytes. The key listener fills the queue on another thread, so it is a concurrent one.
         */
        private byte[] mLightOnTriggerUii = null;
        private byte[] mLightOnTriggerPwd = new byte[]{0x00,0x00,0x00,0x00};
        private volatile boolean mLightOnTriggerRunning = false;
        /**
         * Set by stopLightOnByTrigger and cleared by startLightOnByTrigger. It is volatile so that
         * the trigger thread's loop sees a stop request without any locking.
         */
        private volatile boolean mLightOnTriggerAbort = false;
        private Queue<Integer> mLightOnTriggerQueue = new ConcurrentLinkedQueue<Integer>();
        // Filled on the receive thread while lightOffAll and getTagStatus read it, so it is a
        // concurrent map.
        private ConcurrentHashMap<String, TagStatus> mProcessedTags = new ConcurrentHashMap<String, TagStatus>();
        /**
         * Scan window in milliseconds. lightOffAll and getTagStatusAll sleep for the whole window.
         * The single-UII getTagStatus polls in 10 ms steps and stops early once a tag arrives.
         */
        private int searchTime = 3000;

        /**
         * Consumes the trigger queue. Each value is turned into one light write to the UII chosen
         * in startLightOnByTrigger, until the abort flag is raised.
         */
        private class LightOnTriggerThread extends Thread {
            @Override
            public void run() {
                // Already set by startLightOnByTrigger before the thread starts, so a stop that comes
                // before this line still aborts and waits for this flag to drop as proof that the
                // loop has ended.
                NavigationTag.this.mLightOnTriggerRunning = true;

                while (NavigationTag.this.mLightOnTriggerAbort != true) {
                    // poll is called only here, so a non-zero size means the poll returns a value.
                    // Unboxing a null into onoff would otherwise throw.
                    if (NavigationTag.this.mLightOnTriggerQueue.size() != 0) {
                        int onoff = NavigationTag.this.mLightOnTriggerQueue.poll();
                        try {
                            // A queued 1 comes from a trigger press and a 0 from a release, so the
                            // light follows the trigger. Each write can take up to the 3000 ms tag
                            // timeout used by lightOnOff.
                            NavigationTag.this.lightOnOff(NavigationTag.this.mLightOnTriggerUii, NavigationTag.this.mLightOnTriggerPwd, onoff);
                        } catch (Exception pse) {
                            // a failed trigger event is ignored
                        }
                    }
                    try {
                        // The 10 ms sleep sets how quickly a new event is picked up and how soon
                        // an abort is noticed between writes.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                NavigationTag.this.mLightOnTriggerRunning = false;
                return;
            }
        }

        /**
         * Light on function
         * @param uii Tag UII of light on.
         * @throws RFIDException RFID scanner error
         */
        public void lightOn(byte[] uii) throws RFIDException {
            LogUtil.d(TAG, "lightOn");

            // The password is four zero bytes. onoff 1 makes lightOnOff write the bytes 0x00 and
            // 0x02.
            lightOnOff(uii, new byte[]{0x00,0x00,0x00,0x00}, 1);
        }

        /**
         * Light on function. Not supported.
         * @param uii Tag UII of light on.
         * @param lightTime It is light on time of second.
         * @throws RFIDException always NOT_SUPPORT_COMMAND
         */
        public void lightOn(byte[] uii, int lightTime) throws RFIDException {
            LogUtil.d(TAG, "lightOn");

            // Always fails with NOT_SUPPORT_COMMAND; nothing is sent to the scanner.
            throw new RFIDException(ErrorCode.NOT_SUPPORT_COMMAND);
        }

        /**
         * Light off function
         * @param uii Tag UII of light off.
         * @throws RFIDException RFID scanner error
         */
        public void lightOff(byte[] uii) throws RFIDException {
            LogUtil.d(TAG, "lightOff");

            // onoff 0 makes lightOnOff write the bytes 0x00 and 0x00.
            lightOnOff(uii, new byte[]{0x00,0x00,0x00,0x00}, 0);
        }

        /**
         * Light off all function
         * @return UIIs of the tags that executed light off, or null if none.
         * @throws RFIDException RFID scanner error
         */
        public String[] lightOffAll() throws RFIDException {
            LogUtil.d(TAG, "lightOffAll");

            //Save the settings of trigger mode
            RFIDScannerSettings rparams = null;
            // The trigger mode read here is written back in the finally block, so the scanner
            // returns to it even when the inventory or a light-off write fails. ALTERNATE is only
            // a starting value and is always replaced by getSettings before use.
            RFIDScannerSettings.Scan.TriggerMode mode = RFIDScannerSettings.Scan.TriggerMode.ALTERNATE;
            try {
                // Get RFID scanner settings from device.
                rparams = rfidScanner.getSettings();
                mode = rparams.scan.triggerMode;
            } catch(RFIDException pse) {
                throw pse;
            }

            // The map is emptied first, so only tags seen during this inventory are switched off
            // and returned.
            mProcessedTags.clear();

            // Register this as RFIDDataDelegate
            RFIDDataDelegate savedDelegate;
            // The delegate is swapped under the lock SDKCommon uses for that slot. While the
            // inventory runs, onRFIDDataReceived fills mProcessedTags. The previous delegate is
            // kept so the finally block can put it back.
            synchronized(sdkCommon.rfidDataDelegateLock) {
                savedDelegate = sdkCommon.rfidDataDelegate;
                sdkCommon.rfidDataDelegate = this;
            }

            try {
                // The inventory runs for searchTime (3000 ms) and is then stopped. Only tags read
                // in that window are turned off.
                rfidScanner.setRFIDScanMode();
                //Inventory Start
                rfidScanner.openInventory();
                try {
                    Thread.sleep(searchTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Inventory close
                rfidScanner.close();

                // The scanner is put into CONTINUOUS2 before the light-off writes. The mode saved
                // at the start is restored in the finally block.
                rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS2;
                rfidScanner.setSettings(rparams);

                // Light Off
                for(TagStatus tag : mProcessedTags.values()) {
                    lightOnOff(tag.uii, new byte[]{0x00,0x00,0x00,0x00}, 0);
                }

            } catch (RFIDException pse) {
                // Listed codes reach the caller unchanged; any other code becomes UNKNOWN.
                ErrorCode errorCode = pse.getErrorCode();
                switch (errorCode) {
                    case COMMUNICATION_TIMEOUT:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    case SCANNER_CHARGING:
                    case INVALID_COMMAND:
                    case ACCESS_OUT_OF_RANGE_MEMORY:
                    case SCANNER_ACCESS_LOCK_MEMORY:
                    case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                    case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                    case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                    case SCANNER_TRIGGER_MODE:
                    case SCANNER_TEMP_ERROR:
                    case SCANNER_EPD_LOST:
                    case SCANNER_EPD_CHARGE_TIMEOUT:
                    case SCANNER_EPD_OPERATION_TIMEOUT:
                        // no set error
                        throw pse;
                    default:
                        throw new RFIDException(ErrorCode.UNKNOWN);
                }
            } finally {
                // Runs on every exit once the settings have been read. It restores the trigger
                // mode, sends RFUS through closeSub, and returns the delegate slot to its previous
                // owner, in that order.
                if (rparams != null) {
                    // Restore to the trigger mode
                    rparams.scan.triggerMode = mode;
                    rfidScanner.setSettings(rparams);
                }
                rfidScanner.closeSub();
                synchronized(sdkCommon.rfidDataDelegateLock) {
                    // Unregister this as RFIDDataDelegate
                    sdkCommon.rfidDataDelegate = savedDelegate;
                }
            }

            // The returned strings are the 24-hex-digit keys of the stripped UIIs, in map order.
            // When no tag was seen, the result is null rather than an empty array.
            List<String> tags = new ArrayList<>();
            if (mProcessedTags.size() != 0) {
                tags.addAll(mProcessedTags.keySet());
            }
            return (tags.size()==0)?null:tags.toArray(new String[tags.size()]);
        }

        /**
         * Get one tag status at specified UII
         * @param uii Tag UII of get status.
         * @return Tag status at specified UII.
         * @throws RFIDException RFID scanner error
         */
        public NavigationTag.TagStatus getTagStatus(byte[] uii) throws RFIDException {
            LogUtil.d(TAG, "getTagStatus");

            // Only the first entry is returned. The result is null when the read produced no
            // entry.
            NavigationTag.TagStatus[] tags = getTagStatus(uii, new byte[]{0x00,0x00,0x00,0x00});
            return ((tags == null || tags.length == 0)?null:tags[0]);
        }

        /**
         * Get all tag status
         * @return List of tags status that are able to recognize.
         * @throws RFIDException RFID scanner error
         */
        public NavigationTag.TagStatus[] getTagStatusAll() throws RFIDException {
            LogUtil.d(TAG, "getTagStatusAll");

            // A null UII selects the untargeted RFUR read, so every tag that answers during the
            // window is collected.
            return getTagStatus(null, new byte[]{0x00,0x00,0x00,0x00});
        }

        private NavigationTag.TagStatus[] getTagStatus(byte[] uii, byte[] pwd) throws RFIDException {
            // The map is emptied before the delegate swap, so entries from an earlier call cannot
            // appear in this result.
            mProcessedTags.clear();

            RFIDDataDelegate savedDelegate;
            synchronized(sdkCommon.rfidDataDelegateLock) {
                savedDelegate = sdkCommon.rfidDataDelegate;
                sdkCommon.rfidDataDelegate = this;
            }
            try {
                rfidScanner.setRFIDScanMode();
                if (uii == null) {
                    // Reads 0x1a (26) bytes from address 0x0200 of the USER bank, which sends
                    // "RFUR,03,0200,001A,00000000" for the untargeted case. onRFIDDataReceived
                    // sets light and battery only when exactly 26 bytes come back.
                    rfidScanner.openRead(RFIDScannerSettings.RFIDBank.USER, (short)(0x0200), (short)(0x001a), pwd);
                } else {
                    rfidScanner.openRead(RFIDScannerSettings.RFIDBank.USER, (short)(0x0200), (short)(0x001a), pwd, uii);
                }

                if (uii != null) {
                    // count starts at searchTime / 10 = 300, and the loop runs while count is at
                    // least 0. That gives up to 301 checks 10 ms apart, about 3 s, and the first
                    // entry in the map ends the wait.
                    int count = searchTime / 10;
                    while (count >=0 ) {
                        if(mProcessedTags.size() != 0) {
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        --count;
                    }
                } else {
                    // Without a UII, any number of tags may answer, so the full window is always
                    // waited out.
                    try {
                        Thread.sleep(searchTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The read is stopped before the finally block sends RFUS again and hands the
                // delegate slot back.
                rfidScanner.close();

            } catch (RFIDException pse) {
                ErrorCode errorCode = pse.getErrorCode();
                switch (errorCode) {
                    case COMMUNICATION_TIMEOUT:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    case SCANNER_CHARGING:
                    case INVALID_COMMAND:
                    case ACCESS_OUT_OF_RANGE_MEMORY:
                    case SCANNER_ACCESS_LOCK_MEMORY:
                    case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                    case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                    case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                    case SCANNER_TRIGGER_MODE:
                    case SCANNER_TEMP_ERROR:
                    case SCANNER_EPD_LOST:
                    case SCANNER_EPD_CHARGE_TIMEOUT:
                    case SCANNER_EPD_OPERATION_TIMEOUT:
                        // no set error
                        throw pse;
                    default:
                        throw new RFIDException(ErrorCode.UNKNOWN);
                }
            } finally {

                rfidScanner.closeSub();
                synchronized(sdkCommon.rfidDataDelegateLock) {
                    // Unregister this as RFIDDataDelegate
                    sdkCommon.rfidDataDelegate = savedDelegate;
                }
            }
            // The order of the entries follows the map, not the order in which tags were read.
            return (mProcessedTags.size()==0)?null:mProcessedTags.values().toArray(new NavigationTag.TagStatus[mProcessedTags.size()]);
        }

        /**
         * Writes two bytes at 0x0218 of the USER bank: 0x00 and then onoff shifted left by one. So
         * 1 gives 0x02, 0 gives 0x00, and 3 would give 0x06. The write waits up to 3000 ms for the
         * tag result. An empty uii makes writeOneTag use the untargeted RFUW form.
         */
        private void lightOnOff(byte[] uii, byte[] pwd, int onoff) throws RFIDException{
            try {
                this.rfidScanner.setRFIDScanMode();
                this.rfidScanner.writeOneTag(RFIDScannerSettings.RFIDBank.USER, (short)(0x0218), (short)(0x0002), pwd, new byte[]{0x00,(byte)(onoff<<1)}, uii, 3000L);
            } catch (RFIDException pse) {
                // Codes outside this list become UNKNOWN. writeOneTag has already mapped its own
                // codes, so only those it lets through can arrive here unchanged.
                ErrorCode errorCode = pse.getErrorCode();
                switch (errorCode) {
                    case COMMUNICATION_TIMEOUT:
                    case INVALID_STATUS:
                    case NOT_SUPPORT_COMMAND:
                    case SCANNER_CHARGING:
                    case INVALID_COMMAND:
                    case ACCESS_OUT_OF_RANGE_MEMORY:
                    case SCANNER_ACCESS_LOCK_MEMORY:
                    case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                    case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                    case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                    case SCANNER_TRIGGER_MODE:
                    case SCANNER_TEMP_ERROR:
                    case SCANNER_EPD_LOST:
                    case SCANNER_EPD_CHARGE_TIMEOUT:
                    case SCANNER_EPD_OPERATION_TIMEOUT:
                        // no set error
                        throw pse;
                    default:
                        throw new RFIDException(ErrorCode.UNKNOWN);
                }
            } finally {
                this.rfidScanner.closeSub();
            }
            return;
        }

        /**
         * Start trigger lighting
         * @param uii Tag UII of light on.
         * @throws RFIDException
         */
        public void startLightOnByTrigger(byte[] uii) throws RFIDException {
            LogUtil.d(TAG, "startLightOnByTrigger");

            // A start while the trigger thread is running does nothing and keeps the earlier UII;
            // no error is raised.
            if (mLightOnTriggerRunning != true) {
                mLightOnTriggerUii = uii;
                // Events left from the last run are dropped, so none of them reaches this UII.
                mLightOnTriggerQueue.clear();
                // The listener is registered before the thread starts. Key events that come in
                // between are kept in the queue and handled once the loop begins.
                this.commScanner.addKeyStatusListener(this);
                mLightOnTriggerAbort = false;
                Thread thread = new NavigationTag.LightOnTriggerThread();
                // Set before the start, so a stop that comes before the thread runs still stops it.
                mLightOnTriggerRunning = true;
                thread.start();
            }
        }

        /**
         * Stop trigger lighting
         * @throws RFIDException
         */
        public void stopLightOnByTrigger() throws RFIDException {
            LogUtil.d(TAG, "stopLightOnByTrigger");

            if (mLightOnTriggerRunning == true) {
                // Raises the abort flag and waits in 10 ms steps, with no upper limit, until the
                // thread clears mLightOnTriggerRunning. A light write in progress delays the
                // return until that write ends.
                mLightOnTriggerAbort = true;
                while (mLightOnTriggerRunning == true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is removed only after the thread has ended. Events that arrive in
                // between stay in the queue until the next start clears it.
                this.commScanner.removeKeyStatusListener(this);
            }
        }

        /**
         * It is implementation of RFIDDataDelegate
         */
        @Override
        public void onRFIDDataReceived(CommScanner scanner ,RFIDDataReceivedEvent rfidEvent) {
            // Called with each batch of read results while this object holds the delegate slot.
            // Only entries with result OK are considered.
            for(RFIDData data : rfidEvent.getRFIDData()) {
                if (data.getResult() == RFIDData.RFIDResult.OK) {
                    String uii = byte2HexString( data.getUII());
                    // Only 14-byte UIIs (28 hex digits) whose first two bytes are 00 80 or 08 80
                    // are kept. Those two bytes are dropped, so the map key is the 24 hex digits
                    // of the remaining 12 bytes.
                    if (uii.length() != 28) continue;
                    if (!(uii.startsWith("0080") || uii.startsWith("0880"))) continue;
                    uii = uii.substring(4);
                    // The first read of a tag wins. Later reads of the same tag in the same call
                    // do not update its status.
                    if (mProcessedTags.containsKey(uii) != true) {
                        TagStatus tagStatus = new TagStatus();

                        byte[] uiibytes = Arrays.copyOfRange(data.getUII(), 2, data.getUII().length);
                        tagStatus.uii = uiibytes;
                        if (data.getData().length == 26) {
                            // battery is bit 7 of the first data byte and light is bit 1 of the
                            // 26th byte. For example, 0x85 gives battery 1, and 0x02 gives light 1
                            // while 0x05 gives light 0. Masking after the shift keeps sign
                            // extension of negative bytes out of the result.
                            int battery = (data.getData()[0] & 0x80) >> 7;
                            int status = 0x01 & (data.getData()[25] >> 1);
                            tagStatus.light = status;
                            tagStatus.battery = battery;
                        }
                        mProcessedTags.put(uii, tagStatus);
                    }
                }
            }
        }

        @Override
        public void onScannerKeyStatusChanged(CommScanner scanner, CommKeyStatusChangedEvent keyState) {
            // Only the trigger key counts: a press queues 1 and a release queues 0. Other keys and
            // other statuses are ignored.
            if (keyState.getKeyName() == CommConst.ScannerKeyName.TRIGGER) {
                if (keyState.getKeyStatus() == CommConst.ScannerKeyStatus.PRESS) {
                    mLightOnTriggerQueue.add(1);
                }
                if (keyState.getKeyStatus() == CommConst.ScannerKeyStatus.RELEASE) {
                    mLightOnTriggerQueue.add(0);
                }
            }
        }

        /**
         * Each byte becomes two upper-case hex digits. For a Byte argument, Formatter adds 256 to
         * negative values, so (byte)0x80 prints as "80" and {0x00,(byte)0x80} gives "0080".
         */
        private String byte2HexString( byte[] bytes ){
            String value = "";
            for (byte val : bytes) {
                value += String.format("%02X", val);
            }
            return value;
        }
    }

    /**
     * Null until setSdkCommon runs. Every command method dereferences it.
     */
    private SDKCommon sdkCommon;
    public CommScanner commonScanner;

    /**
     * null means no tag result has arrived yet, NONE means success, and any other code is the tag
     * error. Each write, lock, kill or e-paper write resets it before sending, and
     * getTagCommResult only reads it.
     */
    public ErrorCode getTagResponse = null;  //tag command response(RFUW, RFUL, RFUK) returns errorcode

    /**
     * Only the CommScanner is stored. sdkCommon, epd and navigationTag are left unset by this
     * constructor.
     */
    public RFIDScanner(CommScanner commonScanner) {
        this.commonScanner = commonScanner;
    }

    public void setSdkCommon(SDKCommon sdkCommon) {
        this.sdkCommon = sdkCommon;
    }


    private boolean command(String command) {
        this.sdkCommon.sendCommand(command);

        return true;
    }


    /**
     * The flags from responsePc onward are overwritten by saveResponseParams after a successful
     * setResponse or getResponse. Until then they keep the initial values written here.
     */
    public boolean responseIndex = true;
    /**スキャナがスキャン時に取得するEPCにPCを含むかどうかの設定/参照に使用する **/
    public boolean responsePc = true;
    /**スキャナがスキャン時に取得するEPCにRSSIをふくむかどうかの設定/参照に使用する **/
    public boolean responseRssi = true;
    /**スキャナがスキャン時に取得するアンテナ番号を含むかどうかの設定/参照に使用する **/
    public boolean responseAntenna = true;
    /**スキャナがスキャン時に取得する偏波面を含むかどうかの設定/参照に使用する **/
    public boolean responsePolarization = true;
    /**スキャナがスキャン時に取得する、使用チャネルを含むかどうかの設定/参照に使用する **/
    public boolean responseCh = false;
    /**スキャナがスキャン時に取得する、Tag、Antenna間の位相角を含むかどうかの設定/参照に使用する**/
    public boolean responsePhase = false;
    /**スキャナがスキャン時に自動的にリンクプロファイルが既定されているかを返す**/
    public boolean responseAutoLinkProfile = false;


    /**
     * Opens the scanner, sends an inventory command, to scanner, and reads UII.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void openInventory() throws RFIDException {

        try {
            // Sends CMU, then BATCH_SEEK,00 without an index, then RFUI. The inventory keeps
            // running until close or closeSub sends RFUS.
            this.setRFIDScanMode();
            this.clearBatch();
            this.openInventorySub();
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            // Unlike the indexed overload, INVALID_COMMAND is not in this list and becomes
            // UNKNOWN.
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Opens the scanner, sends an inventory command to the scanner that is speficied at the order in the batch, and reads UII.
     * @param index Order in the batch.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void openInventory(int index) throws RFIDException {
        try {
            this.setRFIDScanMode();
            // Seeks to the given batch index instead of sending the index-free BATCH_SEEK.
            // INVALID_COMMAND is passed through here.
            this.seek(index);
            this.openInventorySub();
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }
    /**
     * Sends RFUI and fails only on the error code of the RFUI reply.
     */
    private void openInventorySub() throws RFIDException {

        String command = "RFUI";
        this.sdkCommon.sendCommand(command);

        ResponceDto dto = this.sdkCommon.getResponse(command);
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    /**
     * Opens the scanner, sends read command, to scanner, and reads data.
     * @param bank RFID Bank. @see #RFIDBank
     * @param addr The start address of the reading bank.
     * @param byteSize Byte size of the reading data.
     * @param pwd Password byte array of the reading tag.
     * @param UII UII of the reading tag. Up to 62 bytes is available.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void openRead(RFIDScannerSettings.RFIDBank bank, short addr, short byteSize, byte[] pwd, byte[] UII) throws RFIDException {
        try {
            this.setRFIDScanMode();
            this.clearBatch();
            // A UII longer than 62 bytes is refused as INVALID_COMMAND before the read is sent.
            // CMU and BATCH_SEEK have already gone out by then.
            this.openReadSub(bank, addr, byteSize, pwd, UII);
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Opens the scanner, sends read command, to scanner, and reads data.
     * @param bank RFID Bank. @see #RFIDBank
     * @param addr The start address of the reading bank.
     * @param byteSize Byte size of the reading data.
     * @param accessPwd for read request.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void openRead(RFIDScannerSettings.RFIDBank bank, short addr, short byteSize, byte[] accessPwd) throws RFIDException {
        try {
            this.setRFIDScanMode();
            this.clearBatch();
            // The empty UII selects the untargeted RFUR command in openReadSub.
            byte[] UII = new byte[0];
            this.openReadSub(bank, addr, byteSize, accessPwd, UII);
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }


    /**
     * Opens the scanner, sends read command to the scanner that is speficied at the order in the batch, and reads data.
     * @param bank RFID Bank. @see #RFIDBank
     * @param addr The start address of the reading bank.
     * @param byteSize Byte size of the reading data.
     * @param pwd for read request.
     * @param index Order in the batch.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void openRead(RFIDScannerSettings.RFIDBank bank, short addr, short byteSize, byte[] pwd, int index) throws RFIDException {
        try {
            this.setRFIDScanMode();
            // The batch index is applied with BATCH_SEEK,00,<index> before the untargeted read is
            // sent.
            this.seek(index);
            byte[] UII = new byte[0];
            this.openReadSub(bank, addr, byteSize, pwd, UII);
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Chooses RFUR for an empty UII, RFURU for 1 to 62 bytes, and refuses longer UIIs before
     * building anything else. The reply is matched by that bare name.
     */
    private void openReadSub(RFIDScannerSettings.RFIDBank bank, short addr, short byteSize, byte[] pwd, byte[] UII) throws RFIDException {

        String command = null;
        boolean result = true;

        if (UII.length == 0) {
            command = "RFUR";
        }
        else if(UII.length <= 62){
            command = "RFURU";
        }
        else{
            result = false;
        }
        if (result != true) {
//Invalid command
            throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }
        String resCmd = command;
        switch (bank) {
            case USER:
                command += ",03";
                break;
            case TID:
                command += ",02";
                break;
            case RESERVED:
                command += ",00";
                break;
            case UII:
                command += ",01";
                break;
            // An unmapped bank only clears result. The string is still built, and the
            // INVALID_COMMAND exception comes after it, before anything is sent.
            default:
                result = false;
                break;
        }

        // addr and byteSize become four hex digits each. For a Short argument, Formatter adds
        // 65536 to negative values, so (short)0x8000 prints "8000". USER, 0x0200, 0x001a with a
        // four-zero-byte password and no UII give "RFUR,03,0200,001A,00000000".
        command += String.format(",%04X", addr);
        command += String.format(",%04X", byteSize);
        command += ",";
        StringBuilder buf = new StringBuilder();
        for (int loop = 0; loop < pwd.length; loop++) {
// String data
            buf.append(String.format("%02X", pwd[loop]));
        }
        command += buf.toString();
        if (UII.length > 0) {
            command += ",";
            buf = new StringBuilder();
            for (int loop = 0; loop < UII.length; loop++) {
// String data
                buf.append(String.format("%02X", UII[loop]));
            }
            command += buf.toString();
        }

        //If an error occurs, an exception is thrown.
        if (result != true) {
//Invalid command
            throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }

        this.sdkCommon.sendCommand(command);

        ResponceDto dto = this.sdkCommon.getResponse(resCmd);
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    /**
     * Write data to a tag.
     * @param bank RFID Bank. @see #RFIDBank
     * @param addr The start address of the writing bank.
     * @param byteSize Byte size of the writing data.
     * @param pwd Password byte array of the writing tag.
     * @param data Array of the writing data.
     * @param UII UII of the writing tag. Up to 62 bytes is available.
     * @param timeout Write wait timeout
     * @throws RFIDException RFID Scanner Exception.
     */
    public void writeOneTag(RFIDScannerSettings.RFIDBank bank, short addr, short byteSize, byte[] pwd, byte[] data, byte[] UII, long timeout) throws RFIDException {

        getTagResponse = null;  //tag command response(RFUW, RFUL, RFUK) returns errorcode
        try {
            this.setRFIDScanMode();

            boolean result = true;
            String command = "";
            // The same rule as openReadSub applies: RFUW for an empty UII, RFUWU for 1 to 62
            // bytes, INVALID_COMMAND above that. The 62-byte check runs before the bank is looked
            // at.
            if (UII.length == 0) {
                command = "RFUW";
            }
            else if(UII.length <= 62){
                command = "RFUWU";
            }
            else{
                result = false;
            }
            String resCmd = command;

            //If an error occurs, an exception is thrown.
            if (result != true) {
//Invalid command
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            switch (bank) {
                case USER:
                    command += ",03";
                    break;
                case TID:
                    command += ",02";
                    break;
                case RESERVED:
                    command += ",00";
                    break;
                case UII:
                    command += ",01";
                    break;
                default:
                    result = false;
                    break;
            }

            // Unlike the read command, no size field is sent. The number of data bytes alone tells
            // the scanner how much to write.
            command += String.format(",%04X", addr);
            command += ",";
            StringBuilder buf = new StringBuilder();
            for (int loop = 0; loop < pwd.length; loop++) {
// String data
                buf.append(String.format("%02X", pwd[loop]));
            }
            command += buf.toString();
            command += ",";
            buf = new StringBuilder();
            // Exactly byteSize bytes of data are sent, so data must hold at least that many.
            // lightOnOff's call gives "RFUWU,03,0218,00000000,0002,<uii hex>".
            for (int loop = 0; loop < byteSize; loop++) {
// String data
                buf.append(String.format("%02X", data[loop]));
            }
            command += buf.toString();
            if (UII.length > 0) {
                command += ",";
                buf = new StringBuilder();
                for (int loop = 0; loop < UII.length; loop++) {
// String data
                    buf.append(String.format("%02X", UII[loop]));
                }
                command += buf.toString();
            }

            if (result != true) {
//Invalid command
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            this.sdkCommon.sendCommand(command);
            ResponceDto dto = this.sdkCommon.getResponse(resCmd);
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            //if success, return errorcode is "None"
            if (errorCode  != ErrorCode.NONE)
                throw new RFIDException(errorCode);

            //wait for write tag timeout
            this.getTagCommResult(timeout);
        } catch (RFIDException pse) {
            // Codes outside this list become UNKNOWN. That includes SCANNER_TEMP_ERROR and the
            // SCANNER_EPD codes, which lightOnOff would otherwise pass on.
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                case ACCESS_OUT_OF_RANGE_MEMORY:
                case SCANNER_ACCESS_LOCK_MEMORY:
                case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                case SCANNER_TRIGGER_MODE:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        } finally {
            // RFUS is sent after every attempt, whether it succeeded or failed.
            this.closeSub();
        }
    }

    /**
     * Lock a tag.
     * @param target Lock target @see #Lock target definition of type.
     * @param type Lock type. @see "Definition of lock type" of type.
     * @param pwd Password byte array of the locking tag.
     * @param UII UII of the locking tag. Up to 62 bytes is available.
     * @param timeout Lock wait timeout
     * @throws RFIDException RFID Scanner Exception.
     */
    public void lockOneTag(byte target, RFIDScannerSettings.RFIDLock type, byte[] pwd, byte[] UII, long timeout) throws RFIDException {

        getTagResponse = null;  //tag command response(RFUW, RFUL, RFUK) return errorcode
        try {
            this.setRFIDScanMode();

            boolean result = true;
            String command = "";
            if (UII.length == 0) {
                command = "RFUL";
            }
            else if(UII.length <= 62){
                command = "RFULU";
            }
            else{
                result = false;
            }
            String resCmd = command;

            //If an error occurs, an exception is thrown.
            if (result != true) {
//Invalid command
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            // The target byte becomes two hex digits, with negative bytes printed as unsigned.
            // Target 0x03, LOCK, password 11223344 and no UII give "RFUL,03,01,11223344".
            command += String.format(",%02X", target);

            switch (type) {
                case UNLOCK:
                    command += ",00";
                    break;
                case LOCK:
                    command += ",01";
                    break;
                // The permanent types use 11 for a permanent lock and 10 for a permanent unlock,
                // alongside 00 for unlock and 01 for lock.
                case PERMANENT_LOCK:
                    command += ",11";
                    break;
                case PERMANENT_UNLOCK:
                    command += ",10";
                    break;
                default:
                    result = false;
                    break;
            }

            command += ",";
            StringBuilder buf = new StringBuilder();
            for (int loop = 0; loop < pwd.length; loop++) {
// String data
                buf.append(String.format("%02X", pwd[loop]));
            }
            command += buf.toString();
            if (UII.length > 0) {
                command += ",";
                buf = new StringBuilder();
                for (int loop = 0; loop < UII.length; loop++) {
// String data
                    buf.append(String.format("%02X", UII[loop]));
                }
                command += buf.toString();
            }

            if (result != true) {
//Invalid command
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            //If an error occurs, an exception is thrown.
            this.sdkCommon.sendCommand(command);
            ResponceDto dto = this.sdkCommon.getResponse(resCmd);
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            //if success, return errorcode is "None"
            if (errorCode  != ErrorCode.NONE)
                throw new RFIDException(errorCode);

            //wait for write tag timeout
            this.getTagCommResult(timeout);
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            // Unlike writeOneTag, ACCESS_OUT_OF_RANGE_MEMORY is not in this list and becomes
            // UNKNOWN.
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                case SCANNER_ACCESS_LOCK_MEMORY:
                case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                case SCANNER_TRIGGER_MODE:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        } finally {
            this.closeSub();
        }
    }

    /**
     * Kill a tag.
     * @param pwd Password byte array of the killing tag.
     * @param UII UII of the killing tag. Up to 62 bytes is available.
     * @param timeout Kill timeout
     * @throws RFIDException RFID Scanner Exception.
     */
    public void killOneTag(byte[] pwd, byte[] UII, long timeout) throws RFIDException {

        getTagResponse = null;  //tag command response(RFUW, RFUL, RFUK) return errorcode
        try {
            this.setRFIDScanMode();
            boolean result = true;
            String command = "";
            if (UII.length == 0) {
                command = "RFUK";
            }
            else if(UII.length <= 62){
                command = "RFUKU";
            }
            else{
                result = false;
            }

            //If an error occurs, an exception is thrown.
            if (result != true) {
//Invalid command
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }
            // Kill carries no bank or address: the command is "RFUK,<pwd hex>" or "RFUKU,<pwd
            // hex>,<uii hex>". The comma added here also guarantees that indexOf below finds one.
            command += ",";
            StringBuilder buf = new StringBuilder();
            for (int loop = 0; loop < pwd.length; loop++) {
// String data
                buf.append(String.format("%02X", pwd[loop]));
            }
            command += buf.toString();
            if (UII.length > 0) {
                command += ",";
                buf = new StringBuilder();
                for (int loop = 0; loop < UII.length; loop++) {
// String data
                    buf.append(String.format("%02X", UII[loop]));
                }
                command += buf.toString();
            }
            this.sdkCommon.sendCommand(command);
            // The reply name is the text before the first comma, which is RFUK or RFUKU.
            ResponceDto dto = this.sdkCommon.getResponse(command.substring(0, command.indexOf(",")));
            ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
            //if success, return errorcode is "None"
            if (errorCode  != ErrorCode.NONE)
                throw new RFIDException(errorCode);

            //wait for write tag timeout
            this.getTagCommResult(timeout);
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            // ACCESS_OUT_OF_RANGE_MEMORY and SCANNER_ACCESS_LOCK_MEMORY are not listed here and
            // become UNKNOWN.
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                case SCANNER_POWER_SHORTAGE_OF_WRITE_MEMORY:
                case SCANNER_WRITE_LOCK_KILL_TIMEOUT:
                case SCANNER_WRITE_LOCK_KILL_UNKNOWN:
                case SCANNER_TRIGGER_MODE:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        } finally {
            this.closeSub();
        }
    }

    /**
     * Stop reading or writing.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void close() throws RFIDException {

        // The public entry point for stopping a read or inventory. It behaves exactly like
        // closeSub.
        closeSub();
    }

    /**
     * Sends RFUS. A false send result is reported as INVALID_STATUS. A reply error other than
     * COMMUNICATION_TIMEOUT, INVALID_STATUS or NOT_SUPPORT_COMMAND becomes UNKNOWN.
     */
    protected void closeSub() throws RFIDException {

        boolean result;
        String command = "RFUS";
        ResponceDto dto;
        ErrorCode errorCode;

        result = this.sdkCommon.sendCommand(command);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse("RFUS");
        errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }
    }

    /**
     * Apply settings to the scanner.
     * @param rparams Settings of the scanner.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void setSettings(RFIDScannerSettings rparams) throws RFIDException {
        if ( rparams == null) {
            throw new NullPointerException();
        }
        try {
            // The trigger mode is written before the scan parameters. If the second command fails,
            // the new trigger mode is already in effect.
            setSettingsTriggerMode(rparams);
            setSettingsScan(rparams);
        }catch(RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case INVALID_COMMAND:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        }
    }

    /**
     * Maps the trigger mode to RFUU1 through RFUU5, and the reply is matched by the same name.
     * Only AUTO_OFF carries a value: oneshot as two hex digits, so 10 gives "RFUU1,0A". An
     * unmapped mode is refused before sending.
     */
    private void setSettingsTriggerMode(RFIDScannerSettings rparams) throws RFIDException {

        ResponceDto dto;
        ErrorCode errorCode;
        String cmd;
        String resCmd;
        boolean result;

        switch (rparams.scan.triggerMode) {
            case AUTO_OFF:
                cmd = "RFUU1";
                resCmd = cmd;
                cmd += String.format(",%02X", rparams.scan.oneshot);
                break;
            case MOMENTARY:
                cmd = "RFUU2";
                resCmd = cmd;
                break;
            case ALTERNATE:
                cmd = "RFUU3";
                resCmd = cmd;
                break;
            case CONTINUOUS1:
                cmd = "RFUU4";
                resCmd = cmd;
                break;
            case CONTINUOUS2:
                cmd = "RFUU5";
                resCmd = cmd;
                break;
            default:
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }

        result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse(resCmd);
        errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    private void setSettingsScan(RFIDScannerSettings rparams) throws RFIDException {

        ResponceDto dto;
        ErrorCode errorCode;
        String cmd;
        boolean result;
        cmd = "RFUPS";

        cmd += ",01#";
        // Power levels are multiplied by 10 and sent as four hex digits. A read level of 30
        // becomes 300, sent as "012C", and splitRFIDParams divides by 10 on the way back.
        cmd += String.format("%04X", rparams.scan.powerLevelRead * 10);
        cmd += ",03#";
        cmd += String.format("%04X", rparams.scan.powerLevelWrite * 10);
        cmd += ",04#";
        // The channel is sent as eight hex digits, with no range check here.
        cmd += String.format("%08X", rparams.scan.channel);
        cmd += ",20#";
        cmd += String.format("%02X", rparams.scan.qParam);
        cmd += ",21#";
        switch (rparams.scan.sessionFlag) {
            case S0:
                cmd += "00";
                break;
            case S1:
                cmd += "01";
                break;
            case S2:
                cmd += "02";
                break;
            case S3:
                cmd += "03";
                break;
            default:
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }
        cmd += ",22#";
        if (false == rparams.scan.sessionInit) {
            cmd += "00";
        } else {
            cmd += "01";
        }
        cmd += ",23#";
        switch (rparams.scan.doubleReading) {
            case Free:
                cmd += "00";
                break;
            case PREVENT1:
                cmd += "01";
                break;
            case PREVENT2:
                cmd += "02";
                break;
            default:
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }
        cmd += ",25#";
        if (false == rparams.scan.writeVeri) {
            cmd += "00";
        } else {
            cmd += "01";
        }
        cmd += ",80#";
        if (false == rparams.scan.powerSave) {
            cmd += "00";
        } else {
            cmd += "01";
        }
        // Item 81 is always sent as 01. It does not come from the settings, and getSettingsScan
        // does not request it back.
        cmd += ",81#01";
        cmd += ",82#";
        switch (rparams.scan.polarization) {
            case V:
                cmd += "01";
                break;
            case H:
                cmd += "02";
                break;
            case Both:
                cmd += "03";
                break;
            default:
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }
        cmd += ",83#";
        // Only link profiles 1, 2, 4 and 5 are accepted. Any other value, such as 3, is refused
        // before the command is sent.
        if (1 == rparams.scan.linkProfile || 2 == rparams.scan.linkProfile || 4 == rparams.scan.linkProfile || 5 == rparams.scan.linkProfile) {
            cmd += String.format("%02X", rparams.scan.linkProfile);
        } else {
            throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }
        cmd += ",84#";
        switch (rparams.scan.powerSaveExt) {
            case DISABLE:
                cmd += "00";
                break;
            case MODE1:
                cmd += "01";
                break;
            case MODE2:
                cmd += "02";
                break;
            default:
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
        }

        // The whole RFUPS string goes out as one command. Each enum that could not be mapped has
        // already thrown INVALID_COMMAND before this point.
        result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse("RFUPS");
        errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    /**
     * Apply filter to the scanner.
     * @param filter Filters to apply. Sent to the scanner in groups of up to six.
     * @param l_ope Logical operation combining the filters.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void setFilter(RFIDScannerFilter[] filter, RFIDScannerFilter.RFIDLogicalOpe l_ope) throws RFIDException {
        if (filter == null) {
            throw new NullPointerException();
        }
        try {
            this.setRFIDScanMode();

            String cmd = "";
            int filterCnt = 0;

            // An empty filter array is refused, though CMU has already been sent by then.
            if (filter.length <= 0) {
                throw new RFIDException(ErrorCode.INVALID_COMMAND);
            }

            String header = "RFUFS0";

            // The header carries 00 for AND and 01 for any other operation value. It is repeated
            // in front of every group sent.
            if (l_ope.equals(RFIDScannerFilter.RFIDLogicalOpe.AND)) {
                header += ",00";
            } else {
                header += ",01";
            }

            for (int i = 0; i < filter.length; i++) {
                filterCnt++;
                switch (filter[i].bank) {
                    case UII:
                        cmd += ",01";
                        break;
                    case TID:
                        cmd += ",02";
                        break;
                    case USER:
                        cmd += ",03";
                        break;
                    default:
                        throw new RFIDException(ErrorCode.INVALID_COMMAND);
                }

                // Each filter adds bank, bit offset (eight hex digits), bit length (two hex
                // digits) and data. UII bank, offset 32, length 16 and data {0x30,0x00} give
                // ",01#00000020#10#3000". RESERVED and any other bank are refused.
                cmd += String.format("#%08X", filter[i].bitOffset);
                cmd += String.format("#%02X#", filter[i].bitLength);
                StringBuilder buf = new StringBuilder();
                for (int loop = 0;loop < filter[i].filterData.length; loop++) {
// String data
                    buf.append(String.format("%02X", filter[i].filterData[loop]));
                }
                cmd += buf.toString();

                // Filters go out in groups of six, each with its own header. Eight filters give
                // one command with six and one with two. A count that is an exact multiple of six
                // leaves cmd empty, so nothing extra is sent after the loop.
                if (6 == filterCnt) {

                    this.sdkCommon.sendCommand(header + cmd);
                    ResponceDto dto = this.sdkCommon.getResponse("RFUFS0");
                    ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
                    if (errorCode != ErrorCode.NONE)
                        throw new RFIDException(errorCode);

                    cmd = "";
                    filterCnt = 0;
                }
            }

            if (!cmd.equals("")) {
                this.sdkCommon.sendCommand(header + cmd);
                ResponceDto dto = this.sdkCommon.getResponse("RFUFS0");
                ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
                if (errorCode != ErrorCode.NONE)
                    throw new RFIDException(errorCode);
            }
        }catch(RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case INVALID_COMMAND:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        }
    }

    /**
     * Clear filter that set in the scanner.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void clearFilter() throws RFIDException {
        try {
            this.setRFIDScanMode();

            boolean result;
            String cmd;
            ResponceDto dto;
            ErrorCode errorCode;

            // An RFUFS0 with no fields clears the filters on the scanner.
            cmd = "RFUFS0";

            result = this.sdkCommon.sendCommand(cmd);
            if (result != true) {
//Invalid status
                throw new RFIDException(ErrorCode.INVALID_STATUS);
            }
            dto = this.sdkCommon.getResponse("RFUFS0");
            errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE)
                throw new RFIDException(errorCode);
        }
        catch(RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            // Only INVALID_STATUS and NOT_SUPPORT_COMMAND pass through; everything else, including
            // INVALID_COMMAND, becomes UNKNOWN.
            switch(errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    // no set error
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        }
    }

    /**
     * Register the data delegate.
     * @param rfdelegate Delegate that receives the RFID data.
     */
    public void setDataDelegate(RFIDDataDelegate rfdelegate) {

        // Uses the same lock as NavigationTag. A NavigationTag call writes its saved delegate back
        // when it ends, so a delegate set here during such a call is replaced at that point.
        synchronized(this.sdkCommon.rfidDataDelegateLock) {
            this.sdkCommon.rfidDataDelegate = rfdelegate;
        }
    }

    /**
     * Operates the Soft Trigger.
     * @param on true: Soft Trigger ON, false: Soft Trigger OFF.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void pressSoftwareTrigger(boolean on) throws RFIDException {

        // Sends "STRIGGERS,01" for on or "STRIGGERS,00" for off. No CMU is sent first.
        String cmd = "STRIGGERS";

        if( true == on) {
            cmd += ",01";
        } else {
            cmd += ",00";
        }

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
            //Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("STRIGGERS");
        ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            switch(errorCode){
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }
    }

    /**
     * Gets the settings of the scanner.
     * @return RFIDScannerSettings of the parameter.
     * @throws RFIDException RFID Scanner Exception.
     */
    public RFIDScannerSettings getSettings() throws RFIDException {

        // Starts from a fresh settings object, so any item the replies do not mention keeps that
        // object's initial value.
        RFIDScannerSettings rparams = new RFIDScannerSettings();

        try {
            getSettingsTriggerMode(rparams);
            getSettingsScan(rparams);
        }catch(RFIDException pse){
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case INVALID_COMMAND:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    throw pse;
                default:
                    throw new RFIDException(ErrorCode.UNKNOWN);
            }
        }

        return rparams;
    }

    /**
     * Sends RFUUG, but the reply is matched under RFUU. The mode is taken from the name in field
     * 0, so "RFUU3" gives ALTERNATE. AUTO_OFF is accepted only when the reply has exactly three
     * fields, with oneshot read from the third in hex. Otherwise the mode keeps its initial value.
     */
    private void getSettingsTriggerMode(RFIDScannerSettings rparams) throws RFIDException {

        boolean result;
        String cmd;
        ResponceDto dto;

        cmd = "RFUUG";

        result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse("RFUU");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);

        String[] resArray = dto.responce.split(",");

        switch (resArray[0]) {
            case "RFUU1":
                if (3 == resArray.length) {
                    rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.AUTO_OFF;
                    rparams.scan.oneshot = Short.parseShort(resArray[2], 16);
                }
                break;
            case "RFUU2":
                rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.MOMENTARY;
                break;
            case "RFUU3":
                rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.ALTERNATE;
                break;
            case "RFUU4":
                rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1;
                break;
            case "RFUU5":
                rparams.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS2;
                break;
            default:
                LogUtil.i("getSettingsTriggerMode","not support params");
                break;

        }
        return;
    }

    private void getSettingsScan(RFIDScannerSettings rparams) throws RFIDException {

        boolean result;
        String cmd;
        ResponceDto dto;

        // Requests the items that setSettingsScan writes, except item 81.
        cmd = "RFUPG,01,03,04,20,21,22,23,25,80,82,83,84";

        result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse("RFUPG");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);

        this.splitRFIDParams(dto.responce, rparams);
        return;
    }

    /**
     * Splits the reply on commas and handles only fields of the form key#value; the others, such
     * as the command name, are skipped. Values outside a known set are logged and leave the field
     * unchanged. A number that is not hex throws NumberFormatException, which is not caught here.
     */
    private void splitRFIDParams(String response, RFIDScannerSettings rparams) {

        int pos;
        int i = 0;

        String[] resArray = response.split(",");
        for (int loop = 0; loop < resArray.length; loop++) {
            pos = resArray[loop].indexOf("#");
            if (pos != -1) {
                String[] work = resArray[loop].split("#");
                switch(work[0]) {
                    case "01":
                        // Integer division undoes the factor of 10 used when writing. "012C" is
                        // 300, giving 30, and "012D" is 301, which also gives 30.
                        rparams.scan.powerLevelRead = Integer.parseInt(work[1], 16) / 10;
                        break;
                    case "03":
                        rparams.scan.powerLevelWrite = Integer.parseInt(work[1], 16) / 10;
                        break;
                    case "04":
                        rparams.scan.channel = Long.parseLong(work[1],16);
                        break;
                    case "20":
                        rparams.scan.qParam = Short.parseShort(work[1],16);
                        break;
                    case "21":
                        switch (work[1]) {
                            case "00":
                                // i is shared by every item, but each case assigns it before the
                                // second switch reads it.
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            case "02":
                                i = 2;
                                break;
                            case "03":
                                i = 3;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.scan.sessionFlag = RFIDScannerSettings.Scan.SessionFlag.S0;
                                break;
                            case 1:
                                rparams.scan.sessionFlag = RFIDScannerSettings.Scan.SessionFlag.S1;
                                break;
                            case 2:
                                rparams.scan.sessionFlag = RFIDScannerSettings.Scan.SessionFlag.S2;
                                break;
                            case 3:
                                rparams.scan.sessionFlag = RFIDScannerSettings.Scan.SessionFlag.S3;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "22":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.sessionInit = false;
                                break;
                            case 1:
                                rparams.scan.sessionInit = true;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "23":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            case "02":
                                i = 2;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.doubleReading = RFIDScannerSettings.Scan.DoubleReading.Free;
                                break;
                            case 1:
                                rparams.scan.doubleReading = RFIDScannerSettings.Scan.DoubleReading.PREVENT1;
                                break;
                            case 2:
                                rparams.scan.doubleReading = RFIDScannerSettings.Scan.DoubleReading.PREVENT2;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "25":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.writeVeri = false;
                                break;
                            case 1:
                                rparams.scan.writeVeri = true;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "80":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.powerSave = false;
                                break;
                            case 1:
                                rparams.scan.powerSave = true;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "82":
                        switch (work[1]) {
                            case "01":
                                i = 0;
                                break;
                            case "02":
                                i = 1;
                                break;
                            case "03":
                                i = 2;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.polarization = RFIDScannerSettings.Scan.Polarization.V;
                                break;
                            case 1:
                                rparams.scan.polarization = RFIDScannerSettings.Scan.Polarization.H;
                                break;
                            case 2:
                                rparams.scan.polarization = RFIDScannerSettings.Scan.Polarization.Both;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "83":
                        switch (work[1]) {
                            case "01":
                                i = 0;
                                break;
                            case "02":
                                i = 1;
                                break;
                            case "04":
                                i = 2;
                                break;
                            case "05":
                                i = 3;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.linkProfile = 1;
                                break;
                            case 1:
                                rparams.scan.linkProfile = 2;
                                break;
                            case 2:
                                rparams.scan.linkProfile = 4;
                                break;
                            case 3:
                                rparams.scan.linkProfile = 5;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    case "84":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            case "02":
                                i = 2;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                rparams.scan.powerSaveExt = RFIDScannerSettings.Scan.PowerSaveExt.DISABLE;
                                break;
                            case 1:
                                rparams.scan.powerSaveExt = RFIDScannerSettings.Scan.PowerSaveExt.MODE1;
                                break;
                            case 2:
                                rparams.scan.powerSaveExt = RFIDScannerSettings.Scan.PowerSaveExt.MODE2;
                                break;
                            default:
                                LogUtil.i("splitRFIDParams","not support params");
                                break;
                        }
                        break;
                    default:
                        LogUtil.i("splitRFIDParams","not support params");
                        break;
                }
            }
        }
    }

    /**
     * Set AutoLinkProfile function enabled or disabled.
     * @param enable true: AutoLinkProfile function enabled, false: AutoLinkProfile function disabled.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void setAutoLinkProfile(boolean enable) throws RFIDException {

        // Sends "RFUALPS,01#01" to enable or "RFUALPS,01#00" to disable. Item 01 is the same key
        // that getAutoLinkProfile reads back.
        String cmd = "RFUALPS,01#";

        if(true == enable) {
            cmd += "01";
        } else {
            cmd += "00";
        }

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFUALPS");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }
    }

    /**
     * Get reading AutoLinkProfile function enabled or disabled.
     * @return true: AutoLinkProfile function enabled, false: AutoLinkProfile function disabled.
     * @throws RFIDException RFID Scanner Exception.
     */
    public boolean getAutoLinkProfile() throws RFIDException {

        // Requests item 01 only. The result is true only if the reply contains 01#01; if the item
        // is absent or has any other value, the result is false.
        String cmd = "RFUALPG,01";

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFUALPG");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }

        // The settings object is filled only as a side effect of parsing and is not returned.
        RFIDScannerAutoLinkProfileSettings rparams = new RFIDScannerAutoLinkProfileSettings();

        return this.splitAutoLinkProfileParams(dto.responce, rparams);
    }

    /**
     * Item 01 sets the returned flag. Items 02 to 04 are parsed as hex into sequence, minQ and
     * maxQ, so "03#0000000A" sets minQ to 10. A value that fails to parse is logged and leaves
     * that field unchanged.
     */
    private boolean splitAutoLinkProfileParams (String response, RFIDScannerAutoLinkProfileSettings rparams) throws RFIDException {

        int pos;
        boolean isAutoLinkProfileActive = false;

        String[] resArray = response.split(",");
        for (int loop = 0; loop < resArray.length; loop++) {
            pos = resArray[loop].indexOf("#");
            if (pos != -1) {
                int i;
                String[] work = resArray[loop].split("#");
                switch (work[0]) {
                    case "01":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }
                        switch (i) {
                            case 0:
                                isAutoLinkProfileActive = false;
                                break;
                            case 1:
                                isAutoLinkProfileActive = true;
                                break;
                            default:
                                LogUtil.i("splitAutoLinkProfileParams","not support params");
                                break;
                        }
                        break;

                    case "02":
                        int sequence = 0;
                        try {
                            sequence = Integer.parseInt(work[1], 16);
                            rparams.sequence = sequence;
                        }catch(Exception e) {
                            LogUtil.i("splitAutoLinkProfileParams","not support params");
                        }
                        break;
                    case "03":
                        int minQ = 0;
                        try {
                            minQ = Integer.parseInt(work[1], 16);
                            rparams.minQ = minQ;
                        }catch(Exception e) {
                            LogUtil.i("splitAutoLinkProfileParams","not support params");
                        }
                        break;
                    case "04":
                        int maxQ = 0;
                        try {
                            maxQ = Integer.parseInt(work[1], 16);
                            rparams.maxQ = maxQ;
                        }catch(Exception e) {
                            LogUtil.i("splitAutoLinkProfileParams","not support params");
                        }
                        break;
                    default:
                        LogUtil.i("splitAutoLinkProfileParams","not support params");
                        break;
                }
            }
        }
        return isAutoLinkProfileActive;
    }

    /**
     * Set AutoLinkProfileSettings.
     * @param rparams Setting values.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void setAutoLinkProfileSettings(RFIDScannerAutoLinkProfileSettings rparams) throws RFIDException {
        if (rparams == null) {
            throw new NullPointerException();
        }

        String cmd = "RFUALPS";
        // Each value is sent as eight hex digits. Sequence 1, minQ 2 and maxQ 15 give
        // "RFUALPS,02#00000001,03#00000002,04#0000000F".
        cmd += String.format(",02#%08X", rparams.sequence);
        cmd += String.format(",03#%08X", rparams.minQ);
        cmd += String.format(",04#%08X", rparams.maxQ);

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFUALPS");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case INVALID_COMMAND:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }
    }

    /**
     * Get reading AutoLinkProfileSettings.
     * @return Gets the settings of the scanner.
     * @throws RFIDException RFID Scanner Exception.
     */
    public RFIDScannerAutoLinkProfileSettings getAutoLinkProfileSettings() throws RFIDException {

        // Item 01 is not requested, so the flag returned by splitAutoLinkProfileParams is not used
        // here.
        String cmd = "RFUALPG,02,03,04";

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFUALPG");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }

        RFIDScannerAutoLinkProfileSettings rparams = new RFIDScannerAutoLinkProfileSettings();
        this.splitAutoLinkProfileParams(dto.responce, rparams);

        return rparams;
    }

    /**
     * Gets the number of recognized tags.
     * @param index Order in the batch.
     * @return The number of recognized tags.
     * @throws RFIDException RFID Scanner Exception.
     */
    public int getCount(int index) throws RFIDException {

        try {
            // Moves to the batch entry before asking for its count. A failed seek goes through the
            // same error mapping below.
            this.seek(index);

            boolean result;
            String cmd;
            ResponceDto dto;

            cmd = "BATCH_GETCOUNT,00";

            result = this.sdkCommon.sendCommand(cmd);
            if (result != true) {
//Invalid status
                throw new RFIDException(ErrorCode.INVALID_STATUS);
            }

            dto = this.sdkCommon.getResponse("BATCH_GETCOUNT");
            ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE)
                throw new RFIDException(errorCode);

            int count = 0;

            String[] resArray = dto.responce.split(",");
            // The third reply field is read as a decimal number, so a third field of 42 gives 42.
            // A non-numeric value throws NumberFormatException, which the RFIDException handler
            // does not catch.
            count = Integer.parseInt(resArray[2],10);

            return count;
        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            // COMMUNICATION_TIMEOUT and INVALID_COMMAND are not listed here and become UNKNOWN.
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Requests the data of the reading tags.
     * @param index Order in the batch.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void pullData(int index) throws RFIDException {

        try {
            // Seeks to the batch entry and then sends BATCH_PULLDATA,00. The tag data itself is
            // not returned by this method.
            this.seek(index);

            String cmd = "BATCH_PULLDATA,00";

            this.sdkCommon.sendCommand(cmd);
            ResponceDto dto = this.sdkCommon.getResponse("BATCH_PULLDATA");
            ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
            if (errorCode != ErrorCode.NONE)
                throw new RFIDException(errorCode);

        } catch (RFIDException pse) {
            ErrorCode errorCode = pse.getErrorCode();
            switch (errorCode) {
                case COMMUNICATION_TIMEOUT:
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case SCANNER_CHARGING:
                case INVALID_COMMAND:
                    // no set error
                    throw pse;
                default:
                    break;
            }
            throw new RFIDException(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Apply the tag data receiving format settings to the scanner.
     * @param response Receiving format and the items included in the tag data.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void setResponse(RFIDScannerResponse response) throws RFIDException {

        String cmd = "RFURFS";
        cmd += ",00#";
        // BINARY is sent as 00, and any other format as 01. The remaining items use 01 for true
        // and 00 for false, so the default flags give
        // ",01#01,02#01,03#01,04#01,05#00,06#00,08#00". Item 07 is neither sent here nor requested
        // by getResponse.
        if (RFIDScannerResponse.Format.BINARY == response.format) {
            cmd += "00";
        } else {
            cmd += "01";
        }
        cmd += ",01#";
        cmd += this.boolToCommandString(response.pc);
        cmd += ",02#";
        cmd += this.boolToCommandString(response.rssi);
        cmd += ",03#";
        cmd += this.boolToCommandString(response.antenna);
        cmd += ",04#";
        cmd += this.boolToCommandString(response.polarization);
        cmd += ",05#";
        cmd += this.boolToCommandString(response.ch);
        cmd += ",06#";
        cmd += this.boolToCommandString(response.phase);
        cmd += ",08#";
        cmd += this.boolToCommandString(response.autolinkprofile);
        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFURFS");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case INVALID_COMMAND:
                case COMMUNICATION_TIMEOUT:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }

        // The local flags are updated only after the scanner accepts the whole format.
        this.saveResponseParams(response);

        return;
    }

    /**
     * Copies the item flags into the public fields. The format itself is not kept.
     */
    private void saveResponseParams(RFIDScannerResponse response) {
        this.responsePc = response.pc;
        this.responseRssi = response.rssi;
        this.responseAntenna = response.antenna;
        this.responsePolarization = response.polarization;
        this.responseCh = response.ch;
        this.responsePhase = response.phase;
        this.responseAutoLinkProfile = response.autolinkprofile;
    }

    private String boolToCommandString(boolean val)
    {
        if (val)
            return "01";

        return "00";
    }

    /**
     * Get the tag data receiving format settings from the settings of the scanner.
     * @throws RFIDException RFID Scanner Exception.
     */
    public RFIDScannerResponse getResponse() throws RFIDException {

        // Requests items 00 to 06 and 08, matching what setResponse writes.
        String cmd = "RFURFG,00,01,02,03,04,05,06,08";

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFURFG");
        ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            switch (errorCode) {
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                case COMMUNICATION_TIMEOUT:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }

        RFIDScannerResponse rparamsres = new RFIDScannerResponse();

        // Items absent from the reply keep the initial values of the new RFIDScannerResponse, and
        // those values are copied into the public fields as well.
        this.splitResponseFormatParams(dto.responce, rparamsres);
        this.saveResponseParams(rparamsres);

        return rparamsres;
    }

    /**
     * For item 00, 00 means BINARY and 01 means TEXT. Every other item maps 00 to false and 01 to
     * true. Fields without '#', such as the command name, and unknown values are logged at debug
     * level and skipped.
     */
    private void splitResponseFormatParams(String response, RFIDScannerResponse rparams) throws RFIDException {

        String[] resArray =response.split(",");
        for (int loop = 0; loop < resArray.length; loop++) {
            if (resArray[loop].contains("#")) {
                int i;
                String[] work = resArray[loop].split("#");
                switch(work[0]) {
                    case "00":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.format = RFIDScannerResponse.Format.BINARY;
                                break;
                            case 1:
                                rparams.format = RFIDScannerResponse.Format.TEXT;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support response format params");
                                break;
                        }
                        break;
                    case "01":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.pc = false;
                                break;
                            case 1:
                                rparams.pc = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support pc params");
                                break;
                        }
                        break;
                    case "02":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.rssi = false;
                                break;
                            case 1:
                                rparams.rssi = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support rssi params");
                                break;
                        }
                        break;
                    case "03":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.antenna = false;
                                break;
                            case 1:
                                rparams.antenna = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support antenna params");
                                break;
                        }
                        break;
                    case "04":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.polarization = false;
                                break;
                            case 1:
                                rparams.polarization = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support polarization params");
                                break;
                        }
                        break;
                    case "05":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.ch = false;
                                break;
                            case 1:
                                rparams.ch = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support ch params");
                                break;
                        }
                        break;
                    case "06":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.phase = false;
                                break;
                            case 1:
                                rparams.phase = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","not support phase params");
                                break;
                        }
                        break;
                    case "08":
                        switch (work[1]) {
                            case "00":
                                i = 0;
                                break;
                            case "01":
                                i = 1;
                                break;
                            default:
                                i = -1;
                                break;
                        }

                        switch (i) {
                            case 0:
                                rparams.autolinkprofile = false;
                                break;
                            case 1:
                                rparams.autolinkprofile = true;
                                break;
                            default:
                                LogUtil.d("splitResponse","splitResponse not support autolinkprofile params");
                                break;
                        }
                        break;
                    default:
                        LogUtil.d("splitResponse","not support param");
                        break;
                }
            } else {
                LogUtil.d("splitResponse","not RFID response params");
            }
        }
    }

    /**
     * Clear tag data which received already from scanner when the continuous reading mode.
     * @throws RFIDException RFID Scanner Exception.
     */
    public void clearDoubleReadingBuffer() throws RFIDException {

        // Sends RFUC. Only INVALID_STATUS and NOT_SUPPORT_COMMAND reach the caller; every other
        // reply error becomes UNKNOWN.
        String cmd = "RFUC";

        boolean result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        ResponceDto dto = this.sdkCommon.getResponse("RFUC");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
        {
            switch (errorCode){
                case INVALID_STATUS:
                case NOT_SUPPORT_COMMAND:
                    break;
                default:
                    errorCode = ErrorCode.UNKNOWN;
                    break;
            }
            throw new RFIDException(errorCode);
        }
    }

    /**
     * Sends CMU before tag operations. Every reply error is thrown unchanged here, and each caller
     * applies its own mapping.
     */
    protected void setRFIDScanMode() throws RFIDException {

        boolean result;
        String cmd;
        ResponceDto dto;
        ErrorCode errorCode;

        cmd = "CMU";
        result = this.sdkCommon.sendCommand(cmd);
        if (result != true)
        {
// Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }
        dto = this.sdkCommon.getResponse("CMU");
        errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    protected void getTagCommResult(long timeout) throws RFIDException {

        // The poll interval is a tenth of the timeout, kept between 1 and 1000 ms. A 3000 ms
        // timeout polls every 300 ms, a 50000 ms timeout every 1000 ms, and a 5 ms timeout every 1
        // ms.
        long interval = timeout / 10;
        if (interval > 1000) interval = 1000;
        if (interval < 1) interval = 1;
        long tm = 0;

        // Elapsed time grows in whole intervals, so the wait can overrun by up to one interval.
        // For a 1005 ms timeout the interval is 100 ms, and the loop stops only after 11 sleeps,
        // at 1100 ms.
        while (tm < timeout && getTagResponse == null) {
            try {
                Thread.sleep(interval);
                tm += interval;
            } catch (Exception e) {
                LogUtil.e("Thread.sleep", e.getMessage());
            }
        }
        // If no result arrived, the error is SCANNER_WRITE_LOCK_KILL_TIMEOUT. NONE returns
        // normally, and any other code is thrown as the tag's error.
        if (getTagResponse == null) {
//Command timeout
            throw new RFIDException(ErrorCode.SCANNER_WRITE_LOCK_KILL_TIMEOUT);
        } else {
            if (!getTagResponse.equals(ErrorCode.NONE)) {
                throw new RFIDException(getTagResponse);
            }
        }
    }

    private void seek(int index) throws RFIDException {

        boolean result;
        String cmd;
        ResponceDto dto;

        cmd = "BATCH_SEEK,00";
        // The index is padded to six digits, so 5 gives "BATCH_SEEK,00,000005". The reply is
        // matched by BATCH_SEEK.
        cmd += String.format(",%06d", index);

        result = this.sdkCommon.sendCommand(cmd);
        if (result != true) {
//Invalid status
            throw new RFIDException(ErrorCode.INVALID_STATUS);
        }

        dto = this.sdkCommon.getResponse("BATCH_SEEK");
        ErrorCode errorCode =  (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    private void clearBatch() throws RFIDException {

        // The same command as seek, but with no index field.
        String cmd = "BATCH_SEEK,00";

        this.sdkCommon.sendCommand(cmd);
        ResponceDto dto = this.sdkCommon.getResponse("BATCH_SEEK");
        ErrorCode errorCode = (new ResponseDtoErrorInfo(dto)).getErrorCode();
        if (errorCode != ErrorCode.NONE)
            throw new RFIDException(errorCode);
    }

    /**
     * get EPD
     * @return The object of EPD.
     */
    public EPD getEPD() {
        // Returns whatever the public field holds. The constructor does not set it, so it stays
        // null until it is assigned.
        return this.epd;
    }

    /**
     * get NavigationTag
     * @return The object of NavigationTag.
     */
    public NavigationTag getNavigationTag() {
        // Like getEPD, this returns the public field as it is, which stays null until it is
        // assigned.
        return this.navigationTag;
    }
}
