/*
 * Translates between a BarcodeScannerSettings object and the comma-separated text commands the
 * scanner accepts, and also opens and closes the barcode reader. Each exchange follows one
 * pattern: sdkCommon.sendCommand sends the text, sdkCommon.getResponse fetches the reply under the
 * command's name, ResponseDtoErrorInfo turns that reply into an ErrorCode, and anything other than
 * NONE is thrown as a BarcodeException. setSettings sends BAR_SETTING (eleven hex fields), then
 * BAR_CODE (a trigger letter, one token per enabled symbology and an optional multi-line section
 * after "&"), then BAR_OPTION (per-symbology bit fields). getSettings sends the matching _GET
 * commands and parses each reply back into a new settings object. setSdkCommon has to be called
 * first, because every command path dereferences sdkCommon.
 */
package com.mellerix.scannersdk.Barcode;

import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Common.SDKCommon;
import com.mellerix.scannersdk.Dto.BarcodeScannerSettings;
import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.Exception.ResponseDtoErrorInfo;
import com.mellerix.scannersdk.Listener.BarcodeDataDelegate;
import com.mellerix.scannersdk.Util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Barcode Scanner Interface
 * This class is used to control the barcode scanner. You should not initialize the instance of this class.
 */
public class BarcodeScanner {
    /**
     * Channel through which every command is sent and every reply is read. Only setSdkCommon
     * assigns it, so it stays null until then, and any command method called earlier fails with a
     * NullPointerException.
     */
    private SDKCommon sdkCommon;
    /**
     * Scanner handed to the constructor and stored as given. It is public, so callers can read or
     * replace it directly.
     */
    public CommScanner commonScanner;
    /**
     * Constructor
     * @param commonScanner scanner
     */
    public BarcodeScanner(CommScanner commonScanner){
        this.commonScanner = commonScanner;
    }

    /**
     * Supplies the command channel and the delegate lock that setDataDelegate uses. It must run
     * before openReader, closeReader, setSettings, getSettings or setDataDelegate, because each of
     * them dereferences sdkCommon.
     */
    public void setSdkCommon(SDKCommon sdkCommon){
        this.sdkCommon = sdkCommon;
    }

    /**
     * Open the barcode reader.
     * Interface to see the barcode of the barcode scanner.
     * @throws BarcodeException
     */
    public void openReader() throws BarcodeException {
        // The CMB exchange runs first. If it fails, BAR_OPEN is never sent, and the catch below
        // sees CMB's error code instead.
        try {
            setBarCodeScanMode();

            final String arg = "BAR_OPEN";
            // A false return from sendCommand means the command did not go out. It is reported as
            // INVALID_STATUS rather than as a device error, and the reply is never read.
            final boolean sendResult = sdkCommon.sendCommand(arg);
            if(!sendResult) {
                throw new BarcodeException(ErrorCode.INVALID_STATUS);
            }
            // The reply is looked up by the same name the command was sent under, so the two
            // strings have to match.
            ResponceDto dto = sdkCommon.getResponse("BAR_OPEN");
            // ResponseDtoErrorInfo derives the ErrorCode from the reply. NONE is the only value
            // taken as success.
            ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
            ErrorCode errorCode = errorInfo.getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                throw new BarcodeException(errorCode);
            }
        } catch (BarcodeException e) {
            // Only COMMUNICATION_TIMEOUT, INVALID_STATUS and NOT_SUPPORT_COMMAND reach the caller
            // unchanged; every other code is replaced by UNKNOWN. Exceptions that are not
            // BarcodeException are not caught here and pass through untouched.
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode != ErrorCode.COMMUNICATION_TIMEOUT
                    && errorCode != ErrorCode.INVALID_STATUS
                    && errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                throw new BarcodeException(ErrorCode.UNKNOWN);
            } else {
                // Codes in the list rethrow the original exception object, so its stack trace
                // still points at the step that failed.
                throw e;
            }
        }
    }

    /**
     * Close the barcode reader.
     * Interface to hide the barcode of the barcode scanner.
     * @throws BarcodeException
     */
    public void closeReader() throws BarcodeException {
        // Follows the same sequence as openReader: CMB first, then BAR_CLOSE, with the same
        // narrowing of error codes in the catch.
        try {
            setBarCodeScanMode();

            final String arg = "BAR_CLOSE";
            final boolean sendResult = sdkCommon.sendCommand(arg);
            if(!sendResult) {
                throw new BarcodeException(ErrorCode.INVALID_STATUS);
            }
            ResponceDto dto = sdkCommon.getResponse("BAR_CLOSE");
            ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
            ErrorCode errorCode = errorInfo.getErrorCode();
            if (errorCode != ErrorCode.NONE) {
                throw new BarcodeException(errorCode);
            }
        } catch (BarcodeException e) {
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode != ErrorCode.COMMUNICATION_TIMEOUT
                    && errorCode != ErrorCode.INVALID_STATUS
                    && errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                throw new BarcodeException(ErrorCode.UNKNOWN);
            } else {
                throw e;
            }
        }
    }

    /**
     * Set barcode data receiver
     * @param barcodeDataDelegate barcode data receiver
     */
    public void setDataDelegate(BarcodeDataDelegate barcodeDataDelegate) {
        // The delegate is stored on sdkCommon while holding the lock object that sdkCommon owns,
        // so code synchronizing on that lock sees the new delegate once it acquires it. A null
        // argument is stored as given.
        synchronized (sdkCommon.barcodeDataDelegateLock) {
            sdkCommon.barcodeDataDelegate = barcodeDataDelegate;
        }
    }

    /**
     * Set all barcode scanner parameters.
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    public void setSettings(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Rejected before anything is sent, so a null argument never leaves the device with only
        // some of the three commands applied.
        if (barcodeScannerSettings == null) {
            throw new NullPointerException();
        }
        // The three commands go out in this order, and the first failure stops the rest. Exchanges
        // that already completed are neither repeated nor undone, so a failure in BAR_OPTION comes
        // after BAR_SETTING and BAR_CODE were already accepted.
        try {
            setSettingsBarcodeParams(barcodeScannerSettings);
            setSettingsReadMode(barcodeScannerSettings);
            setSettingsOption(barcodeScannerSettings);
        } catch(BarcodeException e) {
            ErrorCode errorCode = e.getErrorCode();
            // Unlike openReader and getSettings, this list also passes INVALID_COMMAND through.
            // setMinValMaxVal throws that code when a length or version range is out of bounds, so
            // the caller can tell a rejected range apart from an unknown failure.
            if (errorCode != ErrorCode.COMMUNICATION_TIMEOUT
                    && errorCode != ErrorCode.INVALID_COMMAND
                    && errorCode != ErrorCode.INVALID_STATUS
                    && errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                throw new BarcodeException(ErrorCode.UNKNOWN);
            }
            throw e;
        }
    }

    /**
     * Sets the scan parameters to the barcode reader.
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void setSettingsBarcodeParams(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // The command is "BAR_SETTING" followed by eleven comma-led fields in a fixed order.
        // Numbers use %02X, two upper-case hex digits padded with zero: an interval of 10 becomes
        // ",0A" and 255 becomes ",FF". A value above 255 prints more than two digits, because the
        // width only pads. splitResponseBarcodeParams reads the reply fields in this same order,
        // so the two methods must change together.
        StringBuilder arg = new StringBuilder("BAR_SETTING");
        // 1st parameter
        arg.append(String.format(",%02X", barcodeScannerSettings.decode.sameBarcodeIntervalTime));
        // 2th parameter
        switch (barcodeScannerSettings.decode.invertMode) {
            // The invert field uses codes 00, 01 and 02. The n-th command field comes back at
            // reply index n+1, so this second field is read back from index 3.
            case DISABLED:
                arg.append(",00");  // normal only
                break;
            case AUTO:
                arg.append(",01");  // normal -> reverse
                break;
            case INVERSION_ONLY:
                arg.append(",02");  // reverse only
                break;
            // A constant not listed above writes an empty field, a bare comma, so every following
            // field keeps its position in the command.
            default:
                arg.append(",");
                break;
        }
        // 3th parameter
        arg.append(String.format(",%02X", barcodeScannerSettings.decode.decodeLevel));
        // 4th parameter
        arg.append(String.format(",%02X", barcodeScannerSettings.decode.lengthMinItfParam));
        // 5th parameter
        arg.append(String.format(",%02X", barcodeScannerSettings.decode.lengthMinStfParam));
        // 6th parameter
        arg.append(String.format(",%02X", barcodeScannerSettings.decode.lengthMinCodabarParam));
        // 7th parameter
        switch (barcodeScannerSettings.decode.pointScanMode) {
            // Point scan writes 00 or 01 and is read back from reply index 8.
            case DISABLED:
                arg.append(",00");  // disabled
                break;
            case ENABLED:
                arg.append(",01");  // enabled
                break;
            default:
                arg.append(",");
                break;
        }
        // 8th parameter
        switch (barcodeScannerSettings.scan.markerMode) {
            // Marker mode writes 00, 01 or 02 and is read back from reply index 9.
            case NORMAL:
                arg.append(",00");  // normal
                break;
            case AHEAD:
                arg.append(",01");  // ahead
                break;
            case OFF:
                arg.append(",02");  // off
                break;
            default:
                arg.append(",");
                break;
        }
        // 9th parameter
        switch (barcodeScannerSettings.scan.lightMode) {
            // Light mode writes 00, 01 or 02 and is read back from reply index 10.
            case AUTO:
                arg.append(",00");  // auto
                break;
            case ALWAYS_ON:
                arg.append(",01");  // always on
                break;
            case OFF:
                arg.append(",02");  // off
                break;
            default:
                arg.append(",");
                break;
        }
        // 10th parameter
        switch (barcodeScannerSettings.decode.reverseMode) {
            // Reverse mode writes 00 or 01 and is read back from reply index 11.
            case DISABLED:
                arg.append(",00");  // disable
                break;
            case ENABLED:
                arg.append(",01");  // enable
                break;
            default:
                arg.append(",");
                break;
        }
        // 11th parameter
        switch (barcodeScannerSettings.decode.mirrorReflection) {
            // Mirror reflection is the last field, read back from reply index 12.
            case DISABLED:
                arg.append(",00");  // disable
                break;
            case ENABLED:
                arg.append(",01");  // enable
                break;
            default:
                arg.append(",");
                break;
        }
        // Example: interval 10, AUTO invert, decode level 3, minimums 2, 2 and 3, point scan on,
        // NORMAL marker, AUTO light, and reverse and mirror off give
        // "BAR_SETTING,0A,01,03,02,02,03,01,00,00,00,00".
        final boolean sendResult = sdkCommon.sendCommand(arg.toString());
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_SETTING");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
    }

    /**
     * Change the settings of the readable barcode to the barcode reader.
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void setSettingsReadMode(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // The command is "BAR_CODE", a trigger-mode letter, then one token per enabled symbology
        // in the order of the appends below, then the multi-line section. A disabled symbology
        // contributes nothing, and getSettingsReadMode relies on that: it treats any symbology
        // missing from the reply as disabled.
        StringBuilder arg = new StringBuilder("BAR_CODE");
        // 1st parameter
        switch (barcodeScannerSettings.scan.triggerMode) {
            // The trigger letters F, M, A, C and R are matched back one for one in
            // splitResponseReadMode. A constant not listed leaves the field empty.
            case AUTO_OFF:
                arg.append(",F");    // auto off
                break;
            case MOMENTARY:
                arg.append(",M");    // momentary
                break;
            case ALTERNATE:
                arg.append(",A");    // alternate
                break;
            case CONTINUOUS:
                arg.append(",C");    // continuous
                break;
            case TRIGGER_RELEASE:
                arg.append(",R");    // trigger on/release off
                break;
            default:
                arg.append(",");
                break;
        }
        // Each helper returns either an empty string or a token starting with a comma, so plain
        // concatenation keeps the separators right. Several helpers can throw INVALID_COMMAND
        // through setMinValMaxVal, which aborts the whole command before anything is sent.
        arg.append(setEanUpc(barcodeScannerSettings));
        arg.append(setITF(barcodeScannerSettings));
        arg.append(setSTF(barcodeScannerSettings));
        arg.append(setCodabar(barcodeScannerSettings));
        arg.append(setCode39(barcodeScannerSettings));
        arg.append(setCode93(barcodeScannerSettings));
        arg.append(setCode128(barcodeScannerSettings));
        arg.append(setGS1DataBar(barcodeScannerSettings));
        arg.append(setQRcode(barcodeScannerSettings));
        arg.append(setIQRcode(barcodeScannerSettings));
        arg.append(setDataMatrix(barcodeScannerSettings));
        arg.append(setPDF417code(barcodeScannerSettings));
        arg.append(setMaxiCode(barcodeScannerSettings));
        arg.append(setGs1Composite(barcodeScannerSettings));
        arg.append(multiLineSettings(barcodeScannerSettings));
        // Example: a MOMENTARY trigger with only Code128 enabled at lengths 1 to 99 gives
        // "BAR_CODE,M,K:1-99".
        final boolean sendResult = sdkCommon.sendCommand(arg.toString());
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_CODE");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
    }

    /**
     * Make QR code settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return QR code settings
     * @throws BarcodeException
     */
    private String setQRcode(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Builds the ",Q" token from four sub-types: QR model 1 (M, versions 1-22), model 2 (L,
        // versions 1-40), Micro QR (S, versions 1-4) and SQRC (U or UD, versions 1-40). The first
        // three also need qrCode.enabled, while SQRC depends only on its own flag. When none
        // qualifies, the result is empty and QR is left out of the command.
        StringBuilder arg = new StringBuilder();
        String argQR1 = "";
        String argQR2 = "";
        String argMicroQr = "";
        String argSqrc = "";
        String splitMode = "";

        // Entered when the QR master flag and at least one of its sub-types are on, or when SQRC
        // is on by itself. If qrCode.enabled is set with no sub-type on and SQRC is off, no token
        // is written.
        if ((barcodeScannerSettings.decode.symbologies.qrCode.enabled
                && (barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled
                || barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled
                || barcodeScannerSettings.decode.symbologies.microQr.enabled))
                || barcodeScannerSettings.decode.symbologies.sqrc.enabled) {
            // Edit and decode
            switch (barcodeScannerSettings.decode.symbologies.qrCode.splitMode) {
                // The split-mode letter E, C or B is attached only to the first sub-type written,
                // straight after the colon. An unlisted constant leaves it empty.
                case EDIT:
                    splitMode = "E";
                    break;
                case NON_EDIT:
                    splitMode = "C";
                    break;
                case BATCH_EDIT:
                    splitMode = "B";
                    break;
                default:
                    break;
            }
            if (barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled
                    && barcodeScannerSettings.decode.symbologies.qrCode.enabled) {
                // A model 1 range outside 1 to 22, or a zero bound, makes setMinValMaxVal throw
                // INVALID_COMMAND. That aborts setSettings before BAR_CODE is sent.
                argQR1 = "M".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMin,
                                barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMax,
                                (short) 1, (short) 22));
            }
            if (barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled
                    && barcodeScannerSettings.decode.symbologies.qrCode.enabled) {
                argQR2 = "L".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMin,
                                barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMax,
                                (short) 1, (short) 40));
            }
            // Micro QR, like the two models, is written only while the QR master flag is on.
            if (barcodeScannerSettings.decode.symbologies.microQr.enabled
                    && barcodeScannerSettings.decode.symbologies.qrCode.enabled) {
                argMicroQr = "S".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.microQr.versionMin,
                                barcodeScannerSettings.decode.symbologies.microQr.versionMax,
                                (short) 1, (short) 4));
            }
            if (barcodeScannerSettings.decode.symbologies.sqrc.enabled) {
                // NONE writes U, and any other IncorrectKeyDecode value writes UD. getQRcode reads
                // UD back as ONLY_PUBLIC_DATA.
                if (barcodeScannerSettings.editing.sqrc.incorrectKeyDecode == BarcodeScannerSettings.Editing.Sqrc.IncorrectKeyDecode.NONE){
                    argSqrc = "U";
                } else {
                    argSqrc = "UD";
                }
                argSqrc = argSqrc.concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.sqrc.versionMin,
                                barcodeScannerSettings.decode.symbologies.sqrc.versionMax,
                                (short) 1, (short) 40));
            }

            // Pieces are joined with ":" before the first one written and ";" before each later
            // one. Example: model 1 at 1-22, model 2 at 1-40 and EDIT give ",Q:M1-22E;L1-40". With
            // only SQRC on at 1-40 and NONE, the result is ",Q:U1-40" followed by the split
            // letter, if there is one.
            arg.append(",Q");
            if (!argQR1.equals("")) {
                arg.append(":" + argQR1 + splitMode);
            }
            if (!argQR2.equals("")) {
                if (!argQR1.equals("")) {
                    arg.append(";" + argQR2);
                } else {
                    arg.append(":" + argQR2 + splitMode);
                }
            }
            if (!argMicroQr.equals("")) {
                if ((argQR1.equals("")) && (argQR2.equals(""))) {
                    arg.append(":" + argMicroQr + splitMode);
                } else {
                    arg.append(";" + argMicroQr);
                }
            }
            if (!argSqrc.equals("")) {
                if ((argQR1.equals("")) && (argQR2.equals("")) && (argMicroQr.equals(""))) {
                    arg.append(":" + argSqrc + splitMode);
                } else {
                    arg.append(";" + argSqrc);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make iQR code settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return iQR code settings
     * @throws BarcodeException
     */
    private String setIQRcode(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Builds the ",G" token from square (S, versions 1-61) and rectangle (R, versions 1-15)
        // ranges, with split letter E or C after the first piece. Example: square 1-61, rectangle
        // 1-15 and NON_EDIT give ",G:S1-61C;R1-15". When iQR is on but neither shape is, the token
        // is a bare ",G", and getIQRcode reads a bare G as both shapes on.
        StringBuilder arg = new StringBuilder();
        String argS = "";
        String argR = "";
        String splitMode = "";

        if (barcodeScannerSettings.decode.symbologies.iqrCode.enabled) {
            // Edit and decode
            switch (barcodeScannerSettings.decode.symbologies.iqrCode.splitMode) {
                case EDIT:
                    splitMode = "E";
                    break;
                case NON_EDIT:
                    splitMode = "C";
                    break;
                default:
                    break;
            }
            if (barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled) {
                argS = "S".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMin,
                                barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMax,
                                (short) 1, (short) 61));
            }
            if (barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled) {
                argR = "R".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMin,
                                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMax,
                                (short) 1, (short) 15));
            }

            arg.append(",G");
            if (!argS.equals("")) {
                arg.append(":" + argS + splitMode);
            }
            if (!argR.equals("")) {
                if (!argS.equals("")) {
                    arg.append(";" + argR);
                } else {
                    arg.append(":" + argR + splitMode);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make PDF417 code settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return PDF417 code settings
     */
    private String setPDF417code(BarcodeScannerSettings barcodeScannerSettings) {
        // Both on writes ",Y", PDF417 alone writes ",Y:M", and Micro PDF417 alone writes ",Y:S".
        // With both off nothing is written, which reads back as both disabled.
        String arg = "";
        if (barcodeScannerSettings.decode.symbologies.pdf417.enabled == true
                && barcodeScannerSettings.decode.symbologies.microPdf417.enabled == true) {
            // PDF417 and micro PDF417
            arg = ",Y";
        } else if (barcodeScannerSettings.decode.symbologies.pdf417.enabled == true
                && barcodeScannerSettings.decode.symbologies.microPdf417.enabled == false) {
            // Decode PDF417 only
            arg = ",Y:M";
        } else if (barcodeScannerSettings.decode.symbologies.pdf417.enabled == false
                && barcodeScannerSettings.decode.symbologies.microPdf417.enabled == true) {
            // Decode micro PDF417 only
            arg = ",Y:S";
        }
        return arg;
    }

    /**
     * Make maxiCode settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return maxiCode settings
     */
    private String setMaxiCode(BarcodeScannerSettings barcodeScannerSettings) {
        // MaxiCode has no parameters, so only the bare ",X" is written.
        String arg = "";
        if (barcodeScannerSettings.decode.symbologies.maxiCode.enabled == true) {
            arg = ",X";
        }
        return arg;
    }

    /**
     * Make DataMatrix settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return DataMatrix settings
     */
    private String setDataMatrix(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Builds ",Z" from square (S, code numbers 1-24) and rectangle (R, 1-6) ranges, joined as
        // in setQRcode but with no split letter. Example: square 1-24 and rectangle 1-6 give
        // ",Z:S1-24;R1-6". With the DataMatrix flag on and neither shape on, only ",Z" is written.
        StringBuilder arg = new StringBuilder();
        String argS = "";
        String argR = "";
        if (barcodeScannerSettings.decode.symbologies.dataMatrix.enabled) {
            if (barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled) {
                argS = "S".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMin,
                                barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMax,
                                (short) 1, (short) 24));
            }
            if (barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled) {
                argR = "R".concat(
                        setMinValMaxVal(
                                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMin,
                                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMax,
                                (short) 1, (short) 6));
            }

            arg.append(",Z");
            if (!argS.equals("")) {
                arg.append(":" + argS);
            }
            if (!argR.equals("")) {
                if (!argS.equals("")) {
                    arg.append(";" + argR);
                } else {
                    arg.append(":" + argR);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make GS1-Composite settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return GS1-Composite settings
     */
    private String setGs1Composite(BarcodeScannerSettings barcodeScannerSettings) {
        // GS1 Composite is written as a bare ",V" with no parameters.
        String arg = "";
        if (barcodeScannerSettings.decode.symbologies.gs1Composite.enabled == true) {
            arg = ",V";
        }
        return arg;
    }

    /**
     * Make EAN-13/UPC-A, EAN8 and UPCE settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return EAN/UPC settings
     */
    private String setEanUpc(BarcodeScannerSettings barcodeScannerSettings) {
        // EAN-13/UPC-A, EAN-8 and UPC-E each get their own token, ",A:A", ",A:B" or ",A:C",
        // followed by the variant's country flag characters and an S for add-on. Example: EAN-13
        // with first character "4", second "9" and add-on on gives ",A:A49S"; EAN-8 with no flags
        // gives ",A:B". The character fields must be non-null, because the helper calls equals on
        // them.
        StringBuilder arg = new StringBuilder();

        if (barcodeScannerSettings.decode.symbologies.ean13upcA.enabled) {
            arg.append(",A:A");
            arg.append(setEanUpc(false,
                    barcodeScannerSettings.decode.symbologies.ean13upcA.firstCharacter,
                    barcodeScannerSettings.decode.symbologies.ean13upcA.secondCharacter,
                    barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.enabled,
                    barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.addOn2Digit,
                    barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.addOn5Digit));
        }

        if (barcodeScannerSettings.decode.symbologies.ean8.enabled) {
            arg.append(",A:B");
            arg.append(setEanUpc(false,
                    barcodeScannerSettings.decode.symbologies.ean8.firstCharacter,
                    barcodeScannerSettings.decode.symbologies.ean8.secondCharacter,
                    barcodeScannerSettings.decode.symbologies.ean8.addOn.enabled,
                    barcodeScannerSettings.decode.symbologies.ean8.addOn.addOn2Digit,
                    barcodeScannerSettings.decode.symbologies.ean8.addOn.addOn5Digit));
        }

        if (barcodeScannerSettings.decode.symbologies.upcE.enabled) {
            arg.append(",A:C");
            arg.append(setEanUpc(false,
                    barcodeScannerSettings.decode.symbologies.upcE.firstCharacter,
                    barcodeScannerSettings.decode.symbologies.upcE.secondCharacter,
                    barcodeScannerSettings.decode.symbologies.upcE.addOn.enabled,
                    barcodeScannerSettings.decode.symbologies.upcE.addOn.addOn2Digit,
                    barcodeScannerSettings.decode.symbologies.upcE.addOn.addOn5Digit));
        }
        return arg.toString();
    }

    /**
     * Make EAN/UPC settings and create a character string of command parameter
     * @param multi is multi-line
     * @param firstChar first character
     * @param secondChar second character
     * @param addOn add on
     * @param addOn2D add on 2 digit
     * @param addOn5D add on 5 digit
     * @return EAN/UPC settings
     */
    private String setEanUpc(boolean multi, String firstChar, String secondChar,
                             boolean addOn, boolean addOn2D, boolean addOn5D) {
        // Writes the flag characters. With both present they appear in order; with only the
        // second, "?" comes before it, as in "?5"; with only the first, that character stands
        // alone. getCountryFlag accepts "?" and the digits 0-9 when reading them back.
        StringBuilder arg = new StringBuilder();

        if (!firstChar.equals("")) {
            arg.append(firstChar);
            if (!secondChar.equals("")) {
                 arg.append(secondChar);
            }
        } else if (!secondChar.equals("")) {
            arg.append("?");
            arg.append(secondChar);
        }
        // The add-on S is written only for single-line tokens, so multi-line slots built by
        // makeCommand never carry it. Any of the three add-on flags turns it on, but only one S is
        // ever written.
        if(multi == false) {
            if ((addOn == true) || (addOn2D == true) || (addOn5D == true)) {
                arg.append("S");
            }
        }

        return arg.toString();
    }

    /**
     * Make ITF settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return ITF settings
     * @throws BarcodeException
     */
    private String setITF(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // A disabled ITF gives an empty string. An enabled one goes through the shared builder
        // with empty flag characters, which only multi-line slots supply.
        if (barcodeScannerSettings.decode.symbologies.itf.enabled) {
            return setITF(false,
                    barcodeScannerSettings.decode.symbologies.itf.lengthMin,
                    barcodeScannerSettings.decode.symbologies.itf.lengthMax,
                    barcodeScannerSettings.decode.symbologies.itf.verifyCheckDigit,
                    "",
                    "");
        } else {
            return "";
        }
    }

    /**
     * Make ITF settings and create a character string of command parameter
     * @param multi is multi-line
     * @param lengthMin length min
     * @param lengthMax length max
     * @param verifyCheckDigit verify check digit
     * @param firstChar first character
     * @param secondChar second character
     * @return ITF settings
     * @throws BarcodeException
     */
    private String setITF(boolean multi, short lengthMin, short lengthMax, boolean verifyCheckDigit,
                          String firstChar, String secondChar) throws BarcodeException {
        // Builds ",I:min-max" with lengths from 2 to 99, followed by C when the check digit is
        // verified. setMinValMaxVal throws instead of returning an empty string, so the range is
        // always present here. In a multi-line slot, flag characters follow a ";". Example:
        // lengths 6-14, check digit on, first "1" and second "2" give ",I:6-14C;12".
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 2, (short) 99);
        String argCD = "";

        if (verifyCheckDigit == true) {
            argCD = "C";
        }
        arg.append(",I");
        if (!argVal.equals("") || !argCD.equals("")) {
            arg.append(":" + argVal + argCD);
        }

        if (multi == true) {
            if (!firstChar.equals("") || !secondChar.equals("")) {
                if ((argVal.equals("")) && (argCD.equals(""))) {
                    arg.append(":");
                }
                // A missing first character is written as "?", keeping the second character in
                // second position, as in ";?2".
                if (firstChar.equals("") && !secondChar.equals("")) {
                    arg.append(";?" + secondChar);
                } else {
                    arg.append(";" + firstChar + secondChar);
                }
            }
        }

        return arg.toString();
    }

    /**
     * Make STF settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return STF settings
     * @throws BarcodeException
     */
    private String setSTF(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Follows the same pattern as setITF. The settings' start/stop character is passed on, and
        // no flag characters are passed.
        if (barcodeScannerSettings.decode.symbologies.stf.enabled) {
            return setSTF(false,
                    barcodeScannerSettings.decode.symbologies.stf.lengthMin,
                    barcodeScannerSettings.decode.symbologies.stf.lengthMax,
                    barcodeScannerSettings.decode.symbologies.stf.verifyCheckDigit,
                    barcodeScannerSettings.decode.symbologies.stf.startStopCharacter);
        } else {
            return "";
        }
    }

    /**
     * Make STF settings and create a character string of command parameter
     * @param multi is multi-line
     * @param lengthMin length min
     * @param lengthMax length max
     * @param verifyCheckDigit verify check digit
     * @param startStopCharacter start stop character
     * @return STF settings
     * @throws BarcodeException
     */
    private String setSTF(boolean multi, short lengthMin, short lengthMax, boolean verifyCheckDigit,
                          String startStopCharacter) throws BarcodeException {
        // Builds ",H:min-max" with lengths from 2 to 99 and C for the check digit. On a single
        // line only, the start/stop character comes last. Example: lengths 4-20, check digit on
        // and start/stop "N" give ",H:4-20CN", and getSTF recognises the N by the trailing letter.
        // A multi-line slot drops the start/stop character.
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 2, (short) 99);
        String argCD = "";

        if (verifyCheckDigit == true) {
            argCD = "C";
        }
        arg.append(",H");
        if (multi == false) {
            if (!argVal.equals("") || !argCD.equals("") || !startStopCharacter.equals("")) {
                arg.append(":" + argVal + argCD + startStopCharacter);
            }
        } else {
            if (!argVal.equals("") || !argCD.equals("")) {
                arg.append(":" + argVal + argCD);
            }
        }
        return arg.toString();
    }

    /**
     * Make Codabar settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return Codabar settings
     * @throws BarcodeException
     */
    private String setCodabar(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        if (barcodeScannerSettings.decode.symbologies.codabar.enabled) {
            return setCodabar(
                    barcodeScannerSettings.decode.symbologies.codabar.lengthMin,
                    barcodeScannerSettings.decode.symbologies.codabar.lengthMax,
                    barcodeScannerSettings.decode.symbologies.codabar.startStopCharacter,
                    barcodeScannerSettings.decode.symbologies.codabar.verifyCheckDigit);
        } else {
            return "";
        }
    }

    /**
     * Make Codabar settings and create a character string of command parameter
     * @param lengthMin length min
     * @param lengthMax length max
     * @param startStopCharacter start stop character
     * @param verifyCheckDigit verify check digit
     * @return Codabar settings
     * @throws BarcodeException
     */
    private String setCodabar(short lengthMin, short lengthMax, String startStopCharacter,
                              boolean verifyCheckDigit) throws BarcodeException {
        // Builds ",N:min-max" with lengths from 3 to 99. Unlike ITF and STF, the start/stop
        // characters come before the check-digit C. Example: 3-99, start/stop "AB" and check digit
        // on give ",N:3-99ABC", and getCodabar relies on that order when it walks back from the
        // end of the token. The same builder serves single-line and multi-line slots, so it takes
        // no multi flag.
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 3, (short) 99);
        String argCD = "";

        if (verifyCheckDigit == true) {
            argCD = "C";
        }
        arg.append(",N");
        if (!argVal.equals("") || !argCD.equals("") || !startStopCharacter.equals("")) {
            arg.append(":" + argVal + startStopCharacter + argCD);
        }
        return arg.toString();
    }

    /**
     * Make Code39 settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return Code39 settings
     * @throws BarcodeException
     */
    private String setCode39(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        if (barcodeScannerSettings.decode.symbologies.code39.enabled) {
            return setCode39(false,
                    barcodeScannerSettings.decode.symbologies.code39.lengthMin,
                    barcodeScannerSettings.decode.symbologies.code39.lengthMax,
                    barcodeScannerSettings.decode.symbologies.code39.verifyCheckDigit,
                    "",
                    "");
        } else {
            return "";
        }
    }

    /**
     * Make Code39 settings and create a character string of command parameter
     * @param multi is multi-line
     * @param lengthMin length min
     * @param lengthMax length max
     * @param verifyCheckDigit verify check digit
     * @param firstChar first character
     * @param secondChar second character
     * @return Code39 settings
     * @throws BarcodeException
     */
    private String setCode39(boolean multi, short lengthMin, short lengthMax, boolean verifyCheckDigit,
                             String firstChar, String secondChar) throws BarcodeException {
        // Builds the Code39 token ",M:min-max" with lengths from 1 to 99, C for the check digit,
        // and, in a multi-line slot, flag characters after ";" exactly as in setITF. Example:
        // 1-20, no check digit and first character "A" give ",M:1-20;A".
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 1, (short) 99);
        String argCD = "";

        if (verifyCheckDigit == true) {
            argCD = "C";
        }
        arg.append(",M");
        if (!argVal.equals("") || !argCD.equals("")) {
            arg.append(":" + argVal + argCD);
        }

        if (multi == true) {
            if (!firstChar.equals("") || !secondChar.equals("")) {
                if ((argVal.equals("")) && (argCD.equals(""))) {
                    arg.append(":");
                }
                if (firstChar.equals("") && !secondChar.equals("")) {
                    arg.append(";?" + secondChar);
                } else {
                    arg.append(";" + firstChar + secondChar);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make Code93 settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return Code93 settings
     * @throws BarcodeException
     */
    private String setCode93(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        if (barcodeScannerSettings.decode.symbologies.code93.enabled) {
            return setCode93(false,
                    barcodeScannerSettings.decode.symbologies.code93.lengthMin,
                    barcodeScannerSettings.decode.symbologies.code93.lengthMax,
                    "",
                    "");
        } else {
            return "";
        }
    }

    /**
     * Make Code93 settings and create a character string of command parameter
     * @param multi is multi-line
     * @param lengthMin length min
     * @param lengthMax length max
     * @param firstChar first character
     * @param secondChar second character
     * @return Code93 settings
     * @throws BarcodeException
     */
    private String setCode93(boolean multi, short lengthMin, short lengthMax, String firstChar,
                             String secondChar) throws BarcodeException {
        // Builds the Code93 token ",L:min-max" with lengths from 1 to 99 and no check-digit field.
        // Multi-line flag characters follow after ";". Example: 1-99 with only second character
        // "7" gives ",L:1-99;?7".
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 1, (short) 99);

        arg.append(",L");
        if (!argVal.equals("")) {
            arg.append(":" + argVal);
        }

        if (multi == true) {
            if (!firstChar.equals("") || !secondChar.equals("")) {
                if (argVal.equals("")) {
                    arg.append(":");
                }
                if (firstChar.equals("") && !secondChar.equals("")) {
                    arg.append(";?" + secondChar);
                } else {
                    arg.append(";" + firstChar + secondChar);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make Code128 settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return Code128 settings
     * @throws BarcodeException
     */
    private String setCode128(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        if (barcodeScannerSettings.decode.symbologies.code128.enabled) {
            return setCode128(false,
                    barcodeScannerSettings.decode.symbologies.code128.lengthMin,
                    barcodeScannerSettings.decode.symbologies.code128.lengthMax,
                    "",
                    "");
        } else {
            return "";
        }
    }

    /**
     * Make Code128 settings and create a character string of command parameter
     * @param multi is multi-line
     * @param lengthMin length min
     * @param lengthMax length max
     * @param firstChar first character
     * @param secondChar second character
     * @return Code128 settings
     * @throws BarcodeException
     */
    private String setCode128(boolean multi, short lengthMin, short lengthMax, String firstChar,
                              String secondChar) throws BarcodeException {
        // Builds the Code128 token ",K:min-max" the same way as Code93, with lengths from 1 to 99.
        StringBuilder arg = new StringBuilder();
        String argVal = setMinValMaxVal(lengthMin, lengthMax, (short) 1, (short) 99);

        arg.append(",K");
        if (!argVal.equals("")) {
            arg.append(":" + argVal);
        }

        if (multi == true) {
            if (!firstChar.equals("") || !secondChar.equals("")) {
                if (argVal.equals("")) {
                    arg.append(":");
                }
                if (firstChar.equals("") && !secondChar.equals("")) {
                    arg.append(";?" + secondChar);
                } else {
                    arg.append(";" + firstChar + secondChar);
                }
            }
        }
        return arg.toString();
    }

    /**
     * Make GS1 DataBar settings and create a character string of command parameter
     * @param barcodeScannerSettings barcode scanner Settings
     * @return GS1 DataBar settings
     * @throws BarcodeException
     */
    private String setGS1DataBar(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Each GS1 DataBar variant is an independent token appended in turn: ",R:S" (plus S when
        // stacked), ",R:L", and ",R:E" followed directly by the range and S when stacked, with no
        // colon between E and the range. Example: all three on, DataBar stacked and Expanded 1-99
        // not stacked give ",R:SS,R:L,R:E1-99".
        String arg = "";

        if (barcodeScannerSettings.decode.symbologies.gs1DataBar.enabled) {
            arg = ",R:S";
            if (barcodeScannerSettings.decode.symbologies.gs1DataBar.stacked) {
                arg = arg + "S";
            }
        }
        if (barcodeScannerSettings.decode.symbologies.gs1DataBarLimited.enabled) {
            arg = arg + ",R:L";
        }
        if (barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.enabled) {
            String argVal = setMinValMaxVal(
                    barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMin,
                    barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMax,
                    (short) 1, (short) 99);
            String argStack = "";
            if (barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.stacked == true) {
                argStack = "S";
            }
            arg = arg + ",R:E" + argVal + argStack;
        }
        return arg;
    }

    /**
     * Create range string "a-b"
     * @param minVal min length
     * @param maxVal max length
     * @param lowerLimit Lower limit of minVal and maxVal
     * @param upperLimit Upper limit of minVal and maxVal
     * @return Range string
     * @throws BarcodeException
     */
    private String setMinValMaxVal(short minVal, short maxVal, short lowerLimit, short upperLimit)
            throws BarcodeException {
        // Returns "min-max" only when both values are non-zero, inside [lowerLimit, upperLimit],
        // and min is not above max; otherwise it throws INVALID_COMMAND, so it never returns an
        // empty string. Examples with limits 1-40: 3 and 40 give "3-40", while 0 and 40, 41 and
        // 41, or 5 and 3 all throw. makeCommand replaces a zero minimum before calling here, but
        // not a zero maximum.
        boolean result = true;
        StringBuilder arg = new StringBuilder();

        if (minVal > maxVal) {
            result = false;
        } else {
            if (minVal != 0) {
                if (minVal < lowerLimit || minVal > upperLimit) {
                    result = false;
                } else {
                    arg.append(String.format("%d", minVal));
                }
            } else {
                result = false;
            }
            if (maxVal != 0) {
                if (maxVal < lowerLimit || maxVal > upperLimit) {
                    result = false;
                } else {
                    arg.append(String.format("-%d", maxVal));
                }
            } else {
                result = false;
            }
        }
        if (false == result) {
            throw new BarcodeException(ErrorCode.INVALID_COMMAND);
        }
        return arg.toString();
    }

    /**
     * When multi-line mode is on, appends ",&" followed by up to three positional slots, each
     * built by makeCommand. An empty first or second slot is written as a lone comma so later
     * slots keep their positions, and the third slot is left out when its type is NONE. Example:
     * 1st slot Code39 1-20 with first character "A", 2nd and 3rd NONE, gives ",&,M:1-20;A,".
     */
    private String multiLineSettings(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        if (barcodeScannerSettings.decode.multiLineMode.enabled) {
            String command1 = makeCommand(
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.symbologyType,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.firstCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.secondCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.startStopCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.lengthMin,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.lengthMax,
                    barcodeScannerSettings.decode.multiLineMode.symbology1st.verifyCheckDigit);
            // makeCommand returns an empty string for NONE, and it becomes the placeholder comma
            // here.
            if (command1.isEmpty()) {
                command1 = ",";
            }

            String command2 = makeCommand(
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.symbologyType,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.firstCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.secondCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.startStopCharacter,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.lengthMin,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.lengthMax,
                    barcodeScannerSettings.decode.multiLineMode.symbology2nd.verifyCheckDigit);
            if (command2.isEmpty()) {
                command2 = ",";
            }

            String command3 = "";
            // Only the third slot checks for NONE before building. The first two always produce
            // either a token or a placeholder.
            if (!barcodeScannerSettings.decode.multiLineMode.symbology3rd.symbologyType.equals(
                    BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.NONE)) {
                command3 = makeCommand(
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.symbologyType,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.firstCharacter,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.secondCharacter,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.startStopCharacter,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.lengthMin,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.lengthMax,
                        barcodeScannerSettings.decode.multiLineMode.symbology3rd.verifyCheckDigit);
                if (command3.isEmpty()) {
                    command3 = ",";
                }
            }

            return ",&" + command1 + command2 + command3;
        }
        return "";
    }

    /**
     * Maps a multi-line symbology type to the letter token the BAR_CODE command uses. All three
     * EAN/UPC types share ",A", and NONE or any unlisted type gives an empty string.
     */
    private String getCode(BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType symbologyType) {
        String code = "";
        switch (symbologyType) {
            case EAN13UPCA:
                code = ",A";
                break;
            case EAN8:
                code = ",A";
                break;
            case UPCE:
                code = ",A";
                break;
            case INTERLEAVED2OF5:
                code = ",I";
                break;
            case STANDARD2OF5:
                code = ",H";
                break;
            case CODABAR:
                code = ",N";
                break;
            case CODE39:
                code = ",M";
                break;
            case CODE93:
                code = ",L";
                break;
            case CODE128:
                code = ",K";
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Builds one multi-line slot by calling the single-line builders with multi set to true. A
     * zero minimum length is replaced by the symbology's lowest allowed value (2 for ITF and STF,
     * 3 for Codabar, 1 for Code39, Code93 and Code128), so setMinValMaxVal accepts it. A zero
     * maximum still throws INVALID_COMMAND. NONE and unlisted types return an empty string.
     */
    private String makeCommand(BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType symbologyType,
                               String firstCharacter, String secondCharacter, String startStopCharacter, short lengthMin, short lengthMax,
                               boolean verifyCheckDigit) throws BarcodeException {
        StringBuilder arg = new StringBuilder();
        short newLengthMin = lengthMin;

        switch (symbologyType) {
            // EAN/UPC slots carry only flag characters. The add-on flags are passed as false, and
            // the multi flag suppresses the S anyway.
            case EAN13UPCA:
                arg.append(",A:A");
                arg.append(setEanUpc(true,
                        firstCharacter, secondCharacter,
                        false, false, false));
                break;
            case EAN8:
                arg.append(",A:B");
                arg.append(setEanUpc(true,
                        firstCharacter, secondCharacter,
                        false, false, false));
                break;
            case UPCE:
                arg.append(",A:C");
                arg.append(setEanUpc(true,
                        firstCharacter, secondCharacter,
                        false, false, false));
                break;
            case INTERLEAVED2OF5:
                // ITF slot example: minimum 0, maximum 14 and first character "1" become
                // ",I:2-14;1".
                if (newLengthMin == 0) {
                    newLengthMin = 2;
                }
                arg.append(setITF(true,
                        newLengthMin, lengthMax, verifyCheckDigit,
                        firstCharacter, secondCharacter));
                break;
            case STANDARD2OF5:
                if (newLengthMin == 0) {
                    newLengthMin = 2;
                }
                // STF slots get neither a start/stop character nor flag characters.
                arg.append(setSTF(true,
                        newLengthMin, lengthMax, verifyCheckDigit,
                        ""));
                break;
            case CODABAR:
                // Codabar slots carry the start/stop character but no flag characters. Example:
                // minimum 0 and maximum 20 become 3-20, giving ",N:3-20".
                if (newLengthMin == 0) {
                    newLengthMin = 3;
                }
                arg.append(setCodabar(newLengthMin, lengthMax,
                        startStopCharacter, verifyCheckDigit));
                break;
            case CODE39:
                if (newLengthMin == 0) {
                    newLengthMin = 1;
                }
                arg.append(setCode39(true,
                        newLengthMin, lengthMax, verifyCheckDigit,
                        firstCharacter, secondCharacter));
                break;
            case CODE93:
                if (newLengthMin == 0) {
                    newLengthMin = 1;
                }
                arg.append(setCode93(true,
                        newLengthMin, lengthMax,
                        firstCharacter, secondCharacter));
                break;
            case CODE128:
                if (newLengthMin == 0) {
                    newLengthMin = 1;
                }
                arg.append(setCode128(true,
                        newLengthMin, lengthMax,
                        firstCharacter, secondCharacter));
                break;
            default:
                break;
        }

        return arg.toString();
    }

    /**
     * Set the setting values that apply to 1D codes
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void setSettingsOption(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Builds "BAR_OPTION" followed by nine two-digit hex fields, one per symbology, in this
        // order: EAN-13/UPC-A, UPC-A, EAN-8, UPC-E, Code39, Codabar, ITF, STF, SQRC. Each field is
        // a set of bits: 1 for check-digit reporting, and 2, 4 and 8 for the other options.
        // splitResponseBarcodeOption reads the same bits back from reply fields 2 to 10.
        byte bitField = 0;

        StringBuilder arg = new StringBuilder("BAR_OPTION");
        // EAN-13 UPC-A option
        if (barcodeScannerSettings.editing.ean13.reportCheckDigit) {
            // Assigning 1 instead of adding works because bitField has just been reset to zero.
            // Each later option adds its own distinct bit, so no two options collide.
            bitField = 1;
        }
        arg.append(String.format(",%02X", bitField));

        // UPC-A option
        bitField = 0;
        if (barcodeScannerSettings.editing.upcA.reportCheckDigit) {
            bitField = 1;
        }
        // UPC-A adds 2 for the leading zero, so both options give 3, written ",03".
        if (barcodeScannerSettings.editing.upcA.addLeadingZero) {
            bitField += 2;
        }
        arg.append(String.format(",%02X", bitField));

        // EAN-8 option
        bitField = 0;
        if (barcodeScannerSettings.editing.ean8.reportCheckDigit) {
            bitField = 1;
        }
        if (barcodeScannerSettings.editing.ean8.convertToEan13) {
            bitField += 2;
        }
        arg.append(String.format(",%02X", bitField));

        // UPC-E option
        bitField = 0;
        if (barcodeScannerSettings.editing.upcE.reportCheckDigit) {
            bitField = 1;
        }
        if (barcodeScannerSettings.editing.upcE.addLeadingZero) {
            bitField += 2;
        }
        // Example: UPC-E with check-digit reporting and conversion to UPC-A gives 1 + 4 = 5,
        // written ",05". All four options give 15, written ",0F".
        if (barcodeScannerSettings.editing.upcE.convertToUpcA) {
            bitField += 4;
        }
        if (barcodeScannerSettings.editing.upcE.reportNumberSystemCharacterOfConvertedUpcA) {
            bitField += 8;
        }
        arg.append(String.format(",%02X", bitField));

        // Code39 option
        bitField = 0;
        if (barcodeScannerSettings.editing.code39.reportCheckDigit) {
            bitField = 1;
        }
        if (barcodeScannerSettings.editing.code39.reportStartStopCharacter) {
            bitField += 2;
        }
        arg.append(String.format(",%02X", bitField));

        // Codabar option
        bitField = 0;
        if (barcodeScannerSettings.editing.codabar.reportCheckDigit) {
            bitField = 1;
        }
        if (barcodeScannerSettings.editing.codabar.reportStartStopCharacter) {
            bitField += 2;
        }
        if (barcodeScannerSettings.editing.codabar.convertToUpperCase) {
            bitField += 4;
        }
        arg.append(String.format(",%02X", bitField));

        // ITF option
        bitField = 0;
        if (barcodeScannerSettings.editing.itf.reportCheckDigit) {
            bitField = 1;
        }
        arg.append(String.format(",%02X", bitField));

        // STF option
        bitField = 0;
        if (barcodeScannerSettings.editing.stf.reportCheckDigit) {
            bitField = 1;
        }
        arg.append(String.format(",%02X", bitField));

        // SQRC option
        bitField = 0;
        // Only ONLY_PRIVATE_DATA sets the bit. Every other CorrectKeyDecode value writes 00, which
        // splitResponseBarcodeOption reads back as PUBLIC_AND_PRIVATE_DATA.
        if (barcodeScannerSettings.editing.sqrc.correctKeyDecode == BarcodeScannerSettings.Editing.Sqrc.CorrectKeyDecode.ONLY_PRIVATE_DATA){
            bitField = 1;
        }
        arg.append(String.format(",%02X", bitField));

        // Example: with only EAN-13 check-digit reporting on, the command is
        // "BAR_OPTION,01,00,00,00,00,00,00,00,00".
        final boolean sendResult = sdkCommon.sendCommand(arg.toString());
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_OPTION");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
    }

    /**
     * Get the current barcode scanner settings
     * @return barcode scanner Settings
     * @throws BarcodeException
     */
    public BarcodeScannerSettings getSettings() throws BarcodeException {
        // A fresh object is filled in, so any field no reply covers keeps the value the
        // BarcodeScannerSettings constructor gives it. The parsers that start from current values,
        // such as getITF, therefore fall back to those defaults.
        BarcodeScannerSettings barcodeScannerSettings = new BarcodeScannerSettings();
        try {
            // The replies are requested and parsed in this order. A failing exchange stops the
            // rest, and the partly filled object is discarded with the exception.
            getSettingsBarcodeParams(barcodeScannerSettings);
            getSettingsReadMode(barcodeScannerSettings);
            getSettingsOption(barcodeScannerSettings);
        } catch(BarcodeException e) {
            ErrorCode errorCode = e.getErrorCode();
            // INVALID_COMMAND is not in this list, so a reply mapped to it reaches the caller as
            // UNKNOWN. Parse errors such as NumberFormatException from the hex fields are not
            // BarcodeException and pass through unchanged.
            if (errorCode != ErrorCode.COMMUNICATION_TIMEOUT
                    && errorCode != ErrorCode.INVALID_STATUS
                    && errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                throw new BarcodeException(ErrorCode.UNKNOWN);
            }
            throw e;
        }
        return barcodeScannerSettings;
    }

    /**
     * Get Scanner Settings
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void getSettingsBarcodeParams(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Queries BAR_SETTING_GET and passes the raw reply text in dto.responce to
        // splitResponseBarcodeParams. Nothing is parsed when the exchange fails.
        final String arg = "BAR_SETTING_GET";
        boolean sendResult = sdkCommon.sendCommand(arg);
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_SETTING_GET");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
        splitResponseBarcodeParams(dto.responce, barcodeScannerSettings);
    }

    /**
     * Splits the reply on commas and reads indices 2 to 12 as the eleven BAR_SETTING values, in
     * the order setSettingsBarcodeParams writes them. Indices 0 and 1 and anything past 12 are
     * ignored. Numbers are parsed as hex, so "0A" gives 10, and a field that is not hex throws
     * NumberFormatException. An unknown enum code is logged, and that setting keeps its prior
     * value.
     */
    private void splitResponseBarcodeParams(String response, BarcodeScannerSettings barcodeScannerSettings) {
        // split response
        String[] resArray = response.split(",");
        for (int i = 0; i < resArray.length; i++) {
            // Switching on the index, rather than reading fixed positions, lets a short reply end
            // early: the missing settings are simply left untouched, with no out-of-range access.
            switch(i) {
                case 2:
                    barcodeScannerSettings.decode.sameBarcodeIntervalTime = Short.parseShort(resArray[i], 16);
                    break;  // scan skip time setting
                case 3:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.decode.invertMode = BarcodeScannerSettings.Decode.InvertMode.DISABLED;
                            break;  // normal only
                        case "01":
                            barcodeScannerSettings.decode.invertMode = BarcodeScannerSettings.Decode.InvertMode.AUTO;
                            break;  // normal -> reverse
                        case "02":
                            barcodeScannerSettings.decode.invertMode = BarcodeScannerSettings.Decode.InvertMode.INVERSION_ONLY;
                            break;  // reverse only
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // inverted settings
                case 4:
                    barcodeScannerSettings.decode.decodeLevel = Short.parseShort(resArray[i], 16);
                    break;  // reading fineness
                case 5:
                    barcodeScannerSettings.decode.lengthMinItfParam = Short.parseShort(resArray[i], 16);
                    break;  // set length min ITF parameter
                case 6:
                    barcodeScannerSettings.decode.lengthMinStfParam = Short.parseShort(resArray[i], 16);
                    break;  // set length min STF parameter
                case 7:
                    barcodeScannerSettings.decode.lengthMinCodabarParam = Short.parseShort(resArray[i], 16);
                    break;  // set length min Codabar parameter
                case 8:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.decode.pointScanMode = BarcodeScannerSettings.Decode.PointScanMode.DISABLED;
                            break;  // disabled
                        case "01":
                            barcodeScannerSettings.decode.pointScanMode = BarcodeScannerSettings.Decode.PointScanMode.ENABLED;
                            break;  // enabled
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // center point mode ON/OFF
                case 9:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.scan.markerMode = BarcodeScannerSettings.Scan.MarkerMode.NORMAL;
                            break;  // normal
                        case "01":
                            barcodeScannerSettings.scan.markerMode = BarcodeScannerSettings.Scan.MarkerMode.AHEAD;
                            break;  // ahead
                        case "02":
                            barcodeScannerSettings.scan.markerMode = BarcodeScannerSettings.Scan.MarkerMode.OFF;
                            break;  // off
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // marker mode setting
                case 10:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.scan.lightMode = BarcodeScannerSettings.Scan.LightMode.AUTO;
                            break;  // auto
                        case "01":
                            barcodeScannerSettings.scan.lightMode = BarcodeScannerSettings.Scan.LightMode.ALWAYS_ON;
                            break;  // always on
                        case "02":
                            barcodeScannerSettings.scan.lightMode = BarcodeScannerSettings.Scan.LightMode.OFF;
                            break;  // off
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // illumination light settings
                case 11:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.decode.reverseMode = BarcodeScannerSettings.Decode.ReverseMode.DISABLED;
                            break;  // disabled
                        case "01":
                            barcodeScannerSettings.decode.reverseMode = BarcodeScannerSettings.Decode.ReverseMode.ENABLED;
                            break;  // enabled
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // reverse mode setting
                case 12:
                    switch (resArray[i]) {
                        case "00":
                            barcodeScannerSettings.decode.mirrorReflection = BarcodeScannerSettings.Decode.MirrorReflection.DISABLED;
                            break;  // disabled
                        case "01":
                            barcodeScannerSettings.decode.mirrorReflection = BarcodeScannerSettings.Decode.MirrorReflection.ENABLED;
                            break;  // enabled
                        default:
                            LogUtil.i("splitResponseBarcodeParams", "not support params");
                    }
                    break;  // mirror face symbol decode
                default:
                    break;
            }
        }
    }

    /**
     * Get the reading pattern setting from the barcode scanner
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void getSettingsReadMode(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Queries BAR_CODE_GET. clearSymbologyEnabled must run before parsing, because the reply
        // lists only enabled symbologies; anything it does not mention has to end up disabled
        // instead of keeping the constructor's default.
        final String arg = "BAR_CODE_GET";
        boolean sendResult = sdkCommon.sendCommand(arg);
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_CODE_GET");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
        clearSymbologyEnabled(barcodeScannerSettings);
        splitResponseReadMode(dto.responce, barcodeScannerSettings);
    }

    /**
     * Clear current settings
     * @param barcodeScannerSettings barcode scanner Settings
     */
    private void clearSymbologyEnabled(BarcodeScannerSettings barcodeScannerSettings) {
        // Clears every enabled flag, including sub-type flags. MSI, Plessey and Aztec are cleared
        // as well, and no parser here sets them again, so they always read back as disabled.
        barcodeScannerSettings.decode.symbologies.ean13upcA.enabled = false;
        barcodeScannerSettings.decode.symbologies.ean8.enabled = false;
        barcodeScannerSettings.decode.symbologies.upcE.enabled = false;
        barcodeScannerSettings.decode.symbologies.itf.enabled = false;
        barcodeScannerSettings.decode.symbologies.stf.enabled = false;
        barcodeScannerSettings.decode.symbologies.codabar.enabled = false;
        barcodeScannerSettings.decode.symbologies.code39.enabled = false;
        barcodeScannerSettings.decode.symbologies.code93.enabled = false;
        barcodeScannerSettings.decode.symbologies.code128.enabled = false;
        barcodeScannerSettings.decode.symbologies.msi.enabled = false;
        barcodeScannerSettings.decode.symbologies.gs1DataBar.enabled = false;
        barcodeScannerSettings.decode.symbologies.gs1DataBarLimited.enabled = false;
        barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.enabled = false;
        barcodeScannerSettings.decode.symbologies.gs1Composite.enabled = false;
        barcodeScannerSettings.decode.symbologies.qrCode.enabled = false;
        barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled = false;
        barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled = false;
        barcodeScannerSettings.decode.symbologies.microQr.enabled = false;
        barcodeScannerSettings.decode.symbologies.sqrc.enabled = false;
        barcodeScannerSettings.decode.symbologies.iqrCode.enabled = false;
        barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled = false;
        barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled = false;
        barcodeScannerSettings.decode.symbologies.dataMatrix.enabled = false;
        barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled = false;
        barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled = false;
        barcodeScannerSettings.decode.symbologies.pdf417.enabled = false;
        barcodeScannerSettings.decode.symbologies.microPdf417.enabled = false;
        barcodeScannerSettings.decode.symbologies.maxiCode.enabled = false;
        barcodeScannerSettings.decode.symbologies.plessey.enabled = false;
        barcodeScannerSettings.decode.symbologies.aztec.enabled = false;
    }

    /**
     * Parses the BAR_CODE_GET reply. Index 2 holds the trigger letter, and indices from 3 on are
     * symbology tokens, dispatched by their first character. Tokens before "&" describe
     * single-line settings; each token after it is passed with multiMode 1, 2 or 3, so the parser
     * writes into that slot. The booleans the parsers return are not checked, so a token that
     * fails validation leaves its fields as they were.
     */
    private void splitResponseReadMode(String response, BarcodeScannerSettings barcodeScannerSettings) {
        // Split Response
        String[] resArray = response.split(",");
        // multiMode is 0 for single-line tokens and becomes the slot number once the "&" token has
        // been seen.
        short multiMode = 0;
        int skipIndex = -1;  // Index of the multi-line separator "&"

        // Multi-line mode is read as on whenever the raw text contains "&,". skipIndex then
        // records where the first "&" token sits, searching from index 3.
        barcodeScannerSettings.decode.multiLineMode.enabled = (response.indexOf("&,") >= 0);
        if(barcodeScannerSettings.decode.multiLineMode.enabled) {
            for (int loop = 3; loop < resArray.length; loop++) {
                if (true == resArray[loop].equals("&")) {
                    skipIndex = loop;
                    break;
                }
            }
        }

        // Set Trigger Mode
        switch (resArray[2]) {
            // The letters mirror those written by setSettingsReadMode. The reply needs at least
            // three fields, or reading index 2 throws ArrayIndexOutOfBoundsException.
            case "F":
                barcodeScannerSettings.scan.triggerMode = BarcodeScannerSettings.Scan.TriggerMode.AUTO_OFF;
                break;  // automatic off
            case "M":
                barcodeScannerSettings.scan.triggerMode = BarcodeScannerSettings.Scan.TriggerMode.MOMENTARY;
                break;  // momentary
            case "A":
                barcodeScannerSettings.scan.triggerMode = BarcodeScannerSettings.Scan.TriggerMode.ALTERNATE;
                break;  // alternate
            case "C":
                barcodeScannerSettings.scan.triggerMode = BarcodeScannerSettings.Scan.TriggerMode.CONTINUOUS;
                break;  // continuous
            case "R":
                barcodeScannerSettings.scan.triggerMode = BarcodeScannerSettings.Scan.TriggerMode.TRIGGER_RELEASE;
                break;  // trigger on/release off
            default:
                // An unknown letter is only logged, and the trigger mode keeps its constructor
                // value.
                LogUtil.i("splitResponseReadMode", "not support params");
                break;
        }

        // Symbologies start after the trigger mode
        for (int loop = 3; loop < resArray.length; loop++) {
            // An empty token is an empty multi-line slot: the slot count moves on past it.
            if (resArray[loop].isEmpty()) {
                // Example: the tokens "&", "" and "K:1-99" give multiMode 1 at the separator and 2
                // after the empty slot, so Code128 lands in the second slot. Before the separator,
                // an empty token is skipped without counting.
                if (multiMode > 0) {
                    multiMode++;
                }
                continue;
            }
            // Tokens at or past skipIndex that are not the separator are passed over. Reaching the
            // separator clears skipIndex and falls through to the dispatch, which starts multi
            // mode.
            if(skipIndex >= 0) {
                if (loop >= skipIndex) {
                    if ('&' != resArray[loop].charAt(0)) {
                        continue;
                    }
                    skipIndex = -1;
                }
            }
            switch (resArray[loop].charAt(0)) {
                // The separator only sets the slot to 1. The increment below skips it, so the
                // first token after the separator is slot 1.
                case '&':
                    multiMode = 1;  // start multi mode
                    break;
                case 'A':
                    getEanUpc(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'I':
                    getITF(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'H':
                    getSTF(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'N':
                    getCodabar(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'M':
                    getCode39(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'L':
                    getCode93(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                case 'K':
                    getCode128(multiMode, resArray[loop], barcodeScannerSettings);
                    break;
                // GS1 DataBar and the two-dimensional codes take no multiMode and are always
                // stored as single-line settings, even after the separator. The slot counter still
                // advances past them.
                case 'R':
                    getGS1DataBar(resArray[loop], barcodeScannerSettings);
                    break;
                case 'Q':
                    getQRcode(resArray[loop], barcodeScannerSettings);
                    break;
                case 'G':
                    getIQRcode(resArray[loop], barcodeScannerSettings);
                    break;
                case 'Z':
                    getDataMatrix(resArray[loop], barcodeScannerSettings);
                    break;
                case 'P':
                    // Reserved
                    break;
                case 'Y':
                    getPDF417code(resArray[loop], barcodeScannerSettings);
                    break;
                case 'X':
                    getMaxiCode(resArray[loop], barcodeScannerSettings);
                    break;
                case 'V':
                    getGs1Composite(resArray[loop], barcodeScannerSettings);
                    break;
                default:
                    // no support
                    break;
            }
            // The slot advances after every token that is not the separator, whether or not its
            // letter was recognised.
            if (multiMode > 0) {
                if('&' != resArray[loop].charAt(0)) {
                    multiMode++;
                }
            }
        }
    }

    /**
     * Reads one EAN/UPC token. Exact forms without flag characters are handled by the outer
     * switch, where an S suffix falls through to set the add-on. Forms carrying country flag
     * characters go to the default branch, which picks the variant from the first three
     * characters. In single-line mode the result is written through getEanUpcSub, and in
     * multi-line mode through getMultiSettings.
     */
    private boolean getEanUpc(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        boolean addOn = false;
        boolean addOn2D = false;
        boolean addOn5D = false;
        String char1st = "";
        String char2nd = "";
        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType symbologyType =
                BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.NONE;
        String code = "";

        switch (response) {
            // A, A: and A:S name no variant, so all three variants are enabled at once. These
            // writes happen at any multiMode. Because enabled stays false, the single-line write
            // below is skipped, while a multi-line slot records type NONE.
            case "A:S":
                addOn = true;
            case "A":
            case "A:":
                getEanUpcSub("A", true, addOn, addOn2D, addOn5D, "", "", barcodeScannerSettings);
                getEanUpcSub("B", true, addOn, addOn2D, addOn5D, "", "", barcodeScannerSettings);
                getEanUpcSub("C", true, addOn, addOn2D, addOn5D, "", "", barcodeScannerSettings);
                break;
            // Fall-through: the S form sets addOn and then shares the assignments of the plain
            // form.
            case "A:AS":
                addOn = true;
            case "A:A":
                enabled = true;
                code = "A";
                symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case "A:BS":
                addOn = true;
            case "A:B":
                enabled = true;
                code = "B";
                symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.EAN8;
                break;
            case "A:CS":
                addOn = true;
            case "A:C":
                enabled = true;
                code = "C";
                symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.UPCE;
                break;
            default:
                // Example: "A:A49S" sets addOn and selects EAN-13/UPC-A, and getCountryFlag("49S")
                // returns "4" and "9".
                if (true == response.endsWith("S"))
                {
                    addOn = true;
                }
                // A token that matched no case above and is shorter than three characters makes
                // substring throw StringIndexOutOfBoundsException, which nothing in this class
                // catches.
                String codeType = response.substring(0, 3);
                switch (codeType) {
                    case "A:A":
                        code = "A";
                        symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.EAN13UPCA;
                        enabled = true;
                        // A null first entry means the flag characters were rejected. result then
                        // blocks every write below.
                        String[] countryChar = getCountryFlag(response.substring(3));
                        if (null != countryChar[0])
                        {
                            char1st = countryChar[0];
                            char2nd = countryChar[1];
                        } else {
                            result = false;
                        }
                        addOn = getAddOn(response.substring(3));
                        break;
                    case "A:B":
                        code = "B";
                        symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.EAN8;
                        enabled = true;
                        countryChar = getCountryFlag(response.substring(3));
                        if (null != countryChar[0])
                        {
                            char1st = countryChar[0];
                            char2nd = countryChar[1];
                        } else {
                            result = false;
                        }
                        addOn = getAddOn(response.substring(3));
                        break;
                    case "A:C":
                        code = "C";
                        symbologyType = BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.UPCE;
                        enabled = true;
                        countryChar = getCountryFlag(response.substring(3));
                        if (null != countryChar[0])
                        {
                            char1st = countryChar[0];
                            char2nd = countryChar[1];
                        } else {
                            result = false;
                        }
                        addOn = getAddOn(response.substring(3));
                        break;
                    default:
                        // Flag characters with no variant letter, such as "A:4", apply to all
                        // three variants, but only on a single line. In a multi-line slot such a
                        // token is rejected.
                        if (multiMode == 0) {
                            countryChar = getCountryFlag(response.substring(2));
                            if (null != countryChar[0])
                            {
                                char1st = countryChar[0];
                                char2nd = countryChar[1];
                            } else {
                                result = false;
                            }
                            addOn = getAddOn(response.substring(2));
                            if (true == result) {
                                // If the country flag is "?" EAN-13,UPC-A/EAN-8/UPC-E are possible
                                getEanUpcSub("A", true, addOn, addOn2D, addOn5D, char1st, char2nd, barcodeScannerSettings);
                                getEanUpcSub("B", true, addOn, addOn2D, addOn5D, char1st, char2nd, barcodeScannerSettings);
                                getEanUpcSub("C", true, addOn, addOn2D, addOn5D, char1st, char2nd, barcodeScannerSettings);
                            }
                        } else {
                            result = false;
                        }
                        break;
                }
                break;
        }

        if (true == result) {
            // Single-line results reach a variant's own fields only when a specific variant was
            // named. Multi-line results go to the slot with zero lengths and no check digit, since
            // EAN/UPC slots carry neither.
            if (multiMode == 0) {
                if (true == enabled) {
                    getEanUpcSub(code, enabled, addOn, addOn2D, addOn5D, char1st, char2nd, barcodeScannerSettings);
                }
            } else {
                result = getMultiSettings(
                        multiMode,
                        symbologyType,
                        char1st, char2nd,
                        "",
                        (short) 0, (short) 0,
                        false,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Group country flag processing
     * @param target string to process
     * @return First character and second character<br>
     * [0] First character, [1] Second character<br>
     * Return null on the array when an error occurs
     */
    private String[] getCountryFlag(String target) {
        // Validates up to two flag characters, each "?" or a digit, with an optional trailing S
        // for the add-on. The switch falls through from length 3 to 2 to 1, so each character is
        // checked once. Examples: "4" gives ["4", ""], "?5" gives ["?", "5"], "4S" gives ["4",
        // ""], and "45S" gives ["4", "5"], while "X4" or "456" give [null, null]. An empty string
        // throws at charAt before the switch.
        boolean result = true;
        String[] countryChar = {null, null};
        // Keys and values are identical, and only containsValue is used, so the map serves as a
        // set of allowed characters.
        final Map<String, String> charDic = new HashMap<String, String>() {{  // same number
            put("?", "?");
            put("0", "0");
            put("1", "1");
            put("2", "2");
            put("3", "3");
            put("4", "4");
            put("5", "5");
            put("6", "6");
            put("7", "7");
            put("8", "8");
            put("9", "9");
        }};
        String char1st = String.valueOf(target.charAt(0));
        String char2nd = "";

        switch (target.length()) {
            case 3:
                if (!target.endsWith("S"))
                {
                    result = false;
                    break;
                }
            case 2:
                char2nd = String.valueOf(target.charAt(1));
                if (true == char2nd.equals("S")) {
                    char2nd = "";
                } else if(false == charDic.containsValue(char2nd)) {
                    result = false;
                    break;
                }
            case 1:
                if(false == charDic.containsValue(char1st)) {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        if (true == result) {
            countryChar[0] = char1st;
            countryChar[1] = char2nd;
        }
        return countryChar;
    }

    /**
     * Add on processing
     * @param target string to process
     * @return add on<br>
     */
    private boolean getAddOn(String target) {
        // True when the text ends in S. For example, "49S" gives true and "49" gives false.
        return target.endsWith("S");
    }

    /**
     * Writes one variant's fields: "A" is EAN-13/UPC-A, "B" is EAN-8, "C" is UPC-E, and any other
     * code returns false. Every caller passes false for addOn2D and addOn5D, so reading settings
     * back always clears those two flags and keeps only the combined add-on flag.
     */
    private boolean getEanUpcSub(
            String code, boolean enabled,
            boolean addOn, boolean addOn2D, boolean addOn5D,
            String firstChar, String secondChar,
            BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;

        switch (code) {
            case "A":
                barcodeScannerSettings.decode.symbologies.ean13upcA.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.enabled = addOn;
                barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.addOn2Digit = addOn2D;
                barcodeScannerSettings.decode.symbologies.ean13upcA.addOn.addOn5Digit = addOn5D;
                barcodeScannerSettings.decode.symbologies.ean13upcA.firstCharacter = firstChar;
                barcodeScannerSettings.decode.symbologies.ean13upcA.secondCharacter = secondChar;
                break;
            case "B":
                barcodeScannerSettings.decode.symbologies.ean8.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.ean8.addOn.enabled = addOn;
                barcodeScannerSettings.decode.symbologies.ean8.addOn.addOn2Digit = addOn2D;
                barcodeScannerSettings.decode.symbologies.ean8.addOn.addOn5Digit = addOn5D;
                barcodeScannerSettings.decode.symbologies.ean8.firstCharacter = firstChar;
                barcodeScannerSettings.decode.symbologies.ean8.secondCharacter = secondChar;
                break;
            case "C":
                barcodeScannerSettings.decode.symbologies.upcE.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.upcE.addOn.enabled = addOn;
                barcodeScannerSettings.decode.symbologies.upcE.addOn.addOn2Digit = addOn2D;
                barcodeScannerSettings.decode.symbologies.upcE.addOn.addOn5Digit = addOn5D;
                barcodeScannerSettings.decode.symbologies.upcE.firstCharacter = firstChar;
                barcodeScannerSettings.decode.symbologies.upcE.secondCharacter = secondChar;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reads an ITF token, starting from the settings' current values, so a bare "I" keeps the
     * current lengths. Any "C" after the colon turns check-digit verification on, but nothing here
     * turns it off, so "I:6-14" keeps whatever verifyCheckDigit already held. Lengths must lie in
     * 2-99 with min not above max.
     */
    private boolean getITF(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.itf.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.itf.lengthMax;
        boolean verifyCD = barcodeScannerSettings.decode.symbologies.itf.verifyCheckDigit;
        String char1st = "";
        String char2nd = "";

        if ((true == response.equals("I")) || (true == response.equals("I:")))
        {
            enabled = true;
        } else if (true == response.equals("I:C")) {
            enabled = true;
            verifyCD = true;
        } else if (true == response.substring(0, 2).equals("I:")) {
            enabled = true;
            if (response.indexOf("C") >= 0) {
                verifyCD = true;
            }
            // In a multi-line slot, a token such as "I:;12" or "I:C;12" has flag characters but no
            // range, so the lengths stay as they were.
            if ((multiMode > 0) && ((true == response.substring(0, 3).equals("I:;")) ||
                    (true == response.substring(0, 4).equals("I:C;")))) {
                // Keep previous settings
            } else {
                // Example: "I:6-14C" gives minimum 6 from the text after "I:" and maximum 14 from
                // the two digits after the dash.
                minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.itf.lengthMin);
                maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.itf.lengthMax);
                // These limits match setITF. A failure leaves the settings untouched, because the
                // write at the end is skipped.
                if(minVal < 2 || minVal > 99) {
                    result = false;
                }
                if(maxVal < 2 || maxVal > 99) {
                    result = false;
                }
                if(minVal > maxVal)
                {
                    result = false;
                }
            }
            if (multiMode > 0) {
                // The characters after ";" are the flag characters. One character sets only the
                // first, two set both, and more than two reject the token. Example: "I:6-14;12"
                // gives "1" and "2".
                String[] multiSetting = response.split(";");
                if (multiSetting.length > 1) {  // Band reading setting is enable
                    switch(multiSetting[1].length()) {
                        case 0:
                            break;
                        case 1:
                            char1st = multiSetting[1].substring(0, 1);
                            break;
                        case 2:
                            char1st = multiSetting[1].substring(0, 1);
                            char2nd = multiSetting[1].substring(1);
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            } else if ((multiMode == 0) && (response.indexOf(";") >= 0)) {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.itf.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.itf.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.itf.lengthMax = maxVal;
                barcodeScannerSettings.decode.symbologies.itf.verifyCheckDigit = verifyCD;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.INTERLEAVED2OF5,
                        char1st, char2nd,
                        "",
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Reads an STF token. A trailing S or N is taken as the start/stop character before the exact
     * forms are compared, so "H:S" matches as the enabled-only form and "H:CS" as the check-digit
     * form. STF has no flag characters, so multi-line slots receive empty ones.
     */
    private boolean getSTF(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.stf.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.stf.lengthMax;
        boolean verifyCD = barcodeScannerSettings.decode.symbologies.stf.verifyCheckDigit;
        String startStop = barcodeScannerSettings.decode.symbologies.stf.startStopCharacter;
        String char1st = "";
        String char2nd = "";

        if (response.endsWith("S")) {
            startStop = "S";
        } else if (response.endsWith("N")) {
            startStop = "N";
        }

        if ((true == response.equals("H")) || (true == response.equals("H:")))
        {
            enabled = true;
        } else if ((true == response.equals("H:C" + startStop))){
            enabled = true;
            verifyCD = true;
        } else if ((true == response.equals("H:" + startStop))){
            enabled = true;
        } else if (true == response.substring(0, 2).equals("H:")) {
            enabled = true;
            if (response.indexOf("C") >= 0) {
                verifyCD = true;
            }
            // Example: "H:4-20CN" reads minimum 4 and maximum 20 from "4-20CN", both within 2-99,
            // and the C turns the check digit on.
            minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.stf.lengthMin);
            maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.stf.lengthMax);
            if(minVal < 2 || minVal > 99) {
                result = false;
            }
            if(maxVal < 2 || maxVal > 99) {
                result = false;
            }
            if(minVal > maxVal)
            {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.stf.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.stf.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.stf.lengthMax = maxVal;
                barcodeScannerSettings.decode.symbologies.stf.verifyCheckDigit = verifyCD;
                barcodeScannerSettings.decode.symbologies.stf.startStopCharacter = startStop;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.STANDARD2OF5,
                        char1st, char2nd,
                        startStop,
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Reads a Codabar token. The start/stop characters and the check-digit C are recovered by
     * walking back from the end of the token, because setCodabar writes the range, then the
     * start/stop pair, then C. Lengths must lie in 3-99.
     */
    private boolean getCodabar(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.codabar.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.codabar.lengthMax;
        boolean verifyCD = barcodeScannerSettings.decode.symbologies.codabar.verifyCheckDigit;
        String startStop = barcodeScannerSettings.decode.symbologies.codabar.startStopCharacter;
        // The allowed start/stop characters, used as a set through containsValue.
        final Map<String, String> startStopCharDic = new HashMap<String, String>() {{
            put("?", "?");
            put("A", "A");
            put("B", "B");
            put("C", "C");
            put("D", "D");
            put("a", "a");
            put("b", "b");
            put("c", "c");
            put("d", "d");
        }};


        // The bare forms keep the current lengths and start/stop characters; "N:C" also turns the
        // check digit on.
        if ((true == response.equals("N")) || (true == response.equals("N:")))
        {
            enabled = true;
        } else if ((true == response.equals("N:C"))) {
            enabled = true;
            verifyCD = true;
        } else if (true == response.substring(0, 2).equals("N:")) {
            enabled = true;
            // Without a trailing C: if the last character is a start/stop character, the last two
            // characters form the pair, so "N:3-99AB" gives "AB". Otherwise there is no pair, so
            // "N:3-99" gives "". In both cases the check digit is off.
            if (!response.endsWith("C")) {
                verifyCD = false;
                String chr = response.substring(response.length() - 1);
                if(!startStopCharDic.containsValue(chr)) {
                    startStop = "";
                } else {
                    startStop = response.substring(response.length() - 2);
                }
            } else {
                // With a trailing C, the character before it decides. If it is not a start/stop
                // character, as in "N:3-99C", C is the check digit alone. A pair before C, as in
                // "N:3-99ABC", gives "AB" with the check digit on. A single start/stop character
                // before C, as in "N:3-99AC", makes "AC" the pair with no check digit, because C
                // is itself an allowed start/stop character.
                String chr = response.substring(response.length() - 2, response.length() - 1);
                if(!startStopCharDic.containsValue(chr)) {
                    startStop = "";
                    verifyCD = true;
                } else {
                    chr = response.substring(response.length() - 3, response.length() - 2);
                    if(!startStopCharDic.containsValue(chr)) {
                        startStop = response.substring(response.length() - 2);
                        verifyCD = false;
                    } else {
                        startStop = response.substring(response.length() - 3, response.length() - 1);
                        verifyCD = true;
                    }
                }
            }
            // The lengths come from the text after "N:". For "N:3-99ABC" they are 3 and 99, and
            // the letters after the digits are ignored.
            minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.codabar.lengthMin);
            maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.codabar.lengthMax);
            if(minVal < 3 || minVal > 99) {
                result = false;
            }
            if(maxVal < 3 || maxVal > 99) {
                result = false;
            }
            if(minVal > maxVal)
            {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.codabar.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.codabar.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.codabar.lengthMax = maxVal;
                barcodeScannerSettings.decode.symbologies.codabar.verifyCheckDigit = verifyCD;
                barcodeScannerSettings.decode.symbologies.codabar.startStopCharacter = startStop;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.CODABAR,
                        "", "",
                        startStop,
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Parses the same way as getITF, using letter M and lengths 1-99. C only ever turns the check
     * digit on, and multi-line flag characters follow after ";".
     */
    private boolean getCode39(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.code39.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.code39.lengthMax;
        boolean verifyCD = barcodeScannerSettings.decode.symbologies.code39.verifyCheckDigit;
        String char1st = "";
        String char2nd = "";

        if ((true == response.equals("M")) || (true == response.equals("M:")))
        {
            enabled = true;
        } else if ((true == response.equals("M:C"))) {
            enabled = true;
            verifyCD = true;
        } else if (true == response.substring(0, 2).equals("M:")) {
            enabled = true;
            if (response.indexOf("C") >= 0) {
                verifyCD = true;
            }
            if ((multiMode > 0) && ((true == response.substring(0, 3).equals("M:;")) ||
                    (true == response.substring(0, 4).equals("M:C;")))) {
                // Keep previous settings
            } else {
                minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.code39.lengthMin);
                maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.code39.lengthMax);
                if(minVal < 1 || minVal > 99) {
                    result = false;
                }
                if(maxVal < 1 || maxVal > 99) {
                    result = false;
                }
                if(minVal > maxVal)
                {
                    result = false;
                }
            }
            if (multiMode > 0) {
                String[] multiSetting = response.split(";");
                if (multiSetting.length > 1) {  // Band reading setting is enable
                    switch(multiSetting[1].length()) {
                        case 0:
                            break;
                        case 1:
                            char1st = multiSetting[1].substring(0, 1);
                            break;
                        case 2:
                            char1st = multiSetting[1].substring(0, 1);
                            char2nd = multiSetting[1].substring(1);
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            } else if ((multiMode == 0) && (response.indexOf(";") >= 0)) {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.code39.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.code39.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.code39.lengthMax = maxVal;
                barcodeScannerSettings.decode.symbologies.code39.verifyCheckDigit = verifyCD;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.CODE39,
                        char1st, char2nd,
                        "",
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Code93 has no check-digit field, so verifyCD stays false and only the range and any
     * multi-line flag characters are read. Unlike getITF, there is no form without a range: "L:;7"
     * reads ";" as the minimum and is rejected.
     */
    private boolean getCode93(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.code93.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.code93.lengthMax;
        boolean verifyCD = false;  // not support verify check digit
        String char1st = "";
        String char2nd = "";

        if ((true == response.equals("L")) || (true == response.equals("L:")))
        {
            enabled = true;
        } else if (true == response.substring(0, 2).equals("L:")) {
            enabled = true;
            minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.code93.lengthMin);
            maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.code93.lengthMax);
            if(minVal < 1 || minVal > 99) {
                result = false;
            }
            if(maxVal < 1 || maxVal > 99) {
                result = false;
            }
            if(minVal > maxVal)
            {
                result = false;
            }
            if (multiMode > 0) {
                String[] multiSetting = response.split(";");
                if (multiSetting.length > 1) {  // Band reading setting is enable
                    switch(multiSetting[1].length()) {
                        case 0:
                            break;
                        case 1:
                            char1st = multiSetting[1].substring(0, 1);
                            break;
                        case 2:
                            char1st = multiSetting[1].substring(0, 1);
                            char2nd = multiSetting[1].substring(1);
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            } else if ((multiMode == 0) && (response.indexOf(";") >= 0)) {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.code93.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.code93.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.code93.lengthMax = maxVal;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.CODE93,
                        char1st, char2nd,
                        "",
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Parses the same way as getCode93, using letter K and lengths 1-99.
     */
    private boolean getCode128(short multiMode, String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean enabled = false;
        short minVal = barcodeScannerSettings.decode.symbologies.code128.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.code128.lengthMax;
        boolean verifyCD = false;  // not support verify check digit
        String char1st = "";
        String char2nd = "";

        if ((true == response.equals("K")) || (true == response.equals("K:")))
        {
            enabled = true;
        } else if (true == response.substring(0, 2).equals("K:")) {
            enabled = true;
            minVal = getMinVal(response.substring(2), barcodeScannerSettings.decode.symbologies.code128.lengthMin);
            maxVal = getMaxVal(response.substring(2), "-", barcodeScannerSettings.decode.symbologies.code128.lengthMax);
            if(minVal < 1 || minVal > 99) {
                result = false;
            }
            if(maxVal < 1 || maxVal > 99) {
                result = false;
            }
            if(minVal > maxVal)
            {
                result = false;
            }
            if (multiMode > 0) {
                String[] multiSetting = response.split(";");
                if (multiSetting.length > 1) {  // Band reading setting is enable
                    switch(multiSetting[1].length()) {
                        case 0:
                            break;
                        case 1:
                            char1st = multiSetting[1].substring(0, 1);
                            break;
                        case 2:
                            char1st = multiSetting[1].substring(0, 1);
                            char2nd = multiSetting[1].substring(1);
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
            } else if ((multiMode == 0) && (response.indexOf(";") >= 0)) {
                result = false;
            }
        } else {
            result = false;
        }
        if (true == result) {
            if (multiMode == 0) {
                barcodeScannerSettings.decode.symbologies.code128.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.code128.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.code128.lengthMax = maxVal;
            } else {
                result = getMultiSettings(
                        multiMode,
                        BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType.CODE128,
                        char1st, char2nd,
                        "",
                        minVal, maxVal,
                        verifyCD,
                        barcodeScannerSettings);
            }
        }
        return result;
    }

    /**
     * Reads one GS1 DataBar token. Each exact form sets one variant. "R" or "R:" enables all
     * three, keeping the current stacked flags and Expanded range. Any other token must start with
     * "R:E" and carry a range within 1-99; for example, "R:E1-99S" gives 1, 99 and stacked.
     * Limited has no options.
     */
    private boolean getGS1DataBar(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        boolean stacked = barcodeScannerSettings.decode.symbologies.gs1DataBar.stacked;
        boolean stackedE = barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.stacked;
        short minVal = barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMin;
        short maxVal = barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMax;

        switch (response) {
            case "R:SS":
                // The zero lengths passed for DataBar and Limited are ignored, because
                // getGS1DataBarSub stores lengths only for Expanded.
                getGS1DataBarSub("R:S", true, true, (short)0, (short)0, barcodeScannerSettings);
                break;
            case "R:S":
                getGS1DataBarSub("R:S", true, false, (short)0, (short)0, barcodeScannerSettings);
                break;
            case "R:L":
                getGS1DataBarSub("R:L", true, false, (short)0, (short)0, barcodeScannerSettings);
                break;
            case "R:ES":
                getGS1DataBarSub("R:E", true, true, minVal, maxVal, barcodeScannerSettings);
                break;
            case "R:E":
                getGS1DataBarSub("R:E", true, false, minVal, maxVal, barcodeScannerSettings);
                break;
            case "R":
            case "R:":
                getGS1DataBarSub("R:S", true, stacked, (short)0, (short)0, barcodeScannerSettings);
                getGS1DataBarSub("R:L", true, false, (short)0, (short)0, barcodeScannerSettings);
                getGS1DataBarSub("R:E", true, stackedE, minVal, maxVal, barcodeScannerSettings);
                break;
            default:
                if(true == response.substring(0, 3).equals("R:E"))
                {
                    minVal = getMinVal(response.substring(3), barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMin);
                    maxVal = getMaxVal(response.substring(3), "-", barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMax);
                    if(minVal < 1 || minVal > 99) {
                        result = false;
                    }
                    if(maxVal < 1 || maxVal > 99) {
                        result = false;
                    }
                    if(minVal > maxVal)
                    {
                        result = false;
                    }
                    if (true == result) {
                        if (true == response.endsWith("S")) {
                            getGS1DataBarSub("R:E", true, true, minVal, maxVal, barcodeScannerSettings);
                        } else {
                            getGS1DataBarSub("R:E", true, false, minVal, maxVal, barcodeScannerSettings);
                        }
                    }
                }
                else
                {
                    result = false;
                }
                break;
        }
        return result;
    }

    /**
     * Writes the fields of the one variant named by its token prefix, and returns false for any
     * other prefix.
     */
    private boolean getGS1DataBarSub(String code, boolean enabled, boolean stacked,
                                     short minVal, short maxVal, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        switch (code) {
            case "R:S":
                barcodeScannerSettings.decode.symbologies.gs1DataBar.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.gs1DataBar.stacked = stacked;
                break;
            case "R:L":
                barcodeScannerSettings.decode.symbologies.gs1DataBarLimited.enabled = enabled;
                break;
            case "R:E":
                barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.enabled = enabled;
                barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.stacked = stacked;
                barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMin = minVal;
                barcodeScannerSettings.decode.symbologies.gs1DataBarExpanded.lengthMax = maxVal;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reads the ",Q" token. All QR flags are cleared first, so only what the token names ends up
     * enabled. Afterwards qrCode.enabled is set if model 1, model 2 or Micro QR is on, but not for
     * SQRC alone, matching the condition setQRcode writes under. The split mode is updated only
     * when the token is accepted.
     */
    private boolean getQRcode(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        barcodeScannerSettings.decode.symbologies.qrCode.enabled = false;
        barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled = false;
        barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled = false;
        barcodeScannerSettings.decode.symbologies.microQr.enabled = false;
        barcodeScannerSettings.decode.symbologies.sqrc.enabled = false;
        BarcodeScannerSettings.Decode.Symbologies.QrCode.SplitModeQr splitModeQr =
                BarcodeScannerSettings.Decode.Symbologies.QrCode.SplitModeQr.DISABLED;

        // Edit and decode
        if (response.lastIndexOf("E") > 0) {
            splitModeQr = BarcodeScannerSettings.Decode.Symbologies.QrCode.SplitModeQr.EDIT;
        } else if (response.lastIndexOf("B") > 0) {
            splitModeQr = BarcodeScannerSettings.Decode.Symbologies.QrCode.SplitModeQr.BATCH_EDIT;
        } else if (response.lastIndexOf("C") > 0) {
            splitModeQr = BarcodeScannerSettings.Decode.Symbologies.QrCode.SplitModeQr.NON_EDIT;
        }
        switch (response) {
            // The bare forms enable model 1, model 2 and Micro QR with their current version
            // ranges. SQRC is not included.
            case "Q":
            case "Q:":
            case "Q:E":
            case "Q:B":
            case "Q:C":
                barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled = true;
                barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled = true;
                barcodeScannerSettings.decode.symbologies.microQr.enabled = true;
                break;
            case "Q:S":
            case "Q:SE":
            case "Q:SB":
            case "Q:SC":
                barcodeScannerSettings.decode.symbologies.microQr.enabled = true;
                break;
            case "Q:M":
            case "Q:ME":
            case "Q:MB":
            case "Q:MC":
                barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled = true;
                break;
            case "Q:L":
            case "Q:LE":
            case "Q:LB":
            case "Q:LC":
                barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled = true;
                break;
            case "Q:U":
                barcodeScannerSettings.decode.symbologies.sqrc.enabled = true;
                barcodeScannerSettings.editing.sqrc.incorrectKeyDecode = BarcodeScannerSettings.Editing.Sqrc.IncorrectKeyDecode.NONE;
                break;
            // UD reads back as ONLY_PUBLIC_DATA, the counterpart of setQRcode writing UD for any
            // value other than NONE.
            case "Q:UD":
                barcodeScannerSettings.decode.symbologies.sqrc.enabled = true;
                barcodeScannerSettings.editing.sqrc.incorrectKeyDecode = BarcodeScannerSettings.Editing.Sqrc.IncorrectKeyDecode.ONLY_PUBLIC_DATA;
                break;
            default:
                // Ranged forms are split on ";" after the "Q:" prefix, one piece per sub-type,
                // each led by its letter: M (versions 1-22), L (1-40), S (1-4) or U (1-40). An
                // unknown letter rejects the token and ends the loop by pushing i past the end.
                String[] resArray = response.substring(2).split(";");
                for (int i = 0; i < resArray.length; i++) {
                    short minVal;
                    short maxVal;
                    short currentMin;
                    short currentMax;
                    short limitMin;
                    short limitMax;

                    switch (resArray[i].charAt(0)) {
                        case 'M':
                            currentMin = barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMax;
                            limitMin = 1;
                            limitMax = 22;
                            break;
                        case 'L':
                            currentMin = barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMax;
                            limitMin = 1;
                            limitMax = 40;
                            break;
                        case 'S':
                            currentMin = barcodeScannerSettings.decode.symbologies.microQr.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.microQr.versionMax;
                            limitMin = 1;
                            limitMax = 4;
                            break;
                        case 'U':
                            currentMin = barcodeScannerSettings.decode.symbologies.sqrc.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.sqrc.versionMax;
                            limitMin = 1;
                            limitMax = 40;
                            break;
                        default:
                            result = false;
                            i = resArray.length;  // response error exit
                            continue;
                    }

                    int substringIndex = 1;
                    // The body runs to its end only once: continue moves substringIndex past
                    // non-digit characters, and the break at the bottom leaves after the checks.
                    // If no digit exists, charAt runs off the end and the catch keeps the current
                    // range, so a bare "U" in a list is accepted with its existing versions.
                    while (true) {
                        try {
                            // Search for the first digit after the symbology character
                            if (Character.isDigit(resArray[i].charAt(substringIndex))) {
                                minVal = getMinVal(resArray[i].substring(substringIndex), currentMin);
                                maxVal = getMaxVal(resArray[i].substring(substringIndex), "-", currentMax);
                            } else {
                                substringIndex++;
                                continue;
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            // No version range in the response
                            minVal = currentMin;
                            maxVal = currentMax;
                        }

                        // Validation uses the sub-type's own limits. For example, "S1-5" fails
                        // because Micro QR allows only 1 to 4, and any failure stops the remaining
                        // pieces.
                        if (minVal < limitMin || minVal > limitMax) {
                            result = false;
                        }
                        if (maxVal < limitMin || maxVal > limitMax) {
                            result = false;
                        }
                        if (minVal > maxVal) {
                            result = false;
                        }
                        // Only an accepted piece is written, and its sub-type flag is turned on
                        // together with its range.
                        if (true == result) {
                            switch (resArray[i].charAt(0)) {
                                case 'M':
                                    barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled = true;
                                    barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMin = minVal;
                                    barcodeScannerSettings.decode.symbologies.qrCode.model1.versionMax = maxVal;
                                    break;
                                case 'L':
                                    barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled = true;
                                    barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMin = minVal;
                                    barcodeScannerSettings.decode.symbologies.qrCode.model2.versionMax = maxVal;
                                    break;
                                case 'S':
                                    barcodeScannerSettings.decode.symbologies.microQr.enabled = true;
                                    barcodeScannerSettings.decode.symbologies.microQr.versionMin = minVal;
                                    barcodeScannerSettings.decode.symbologies.microQr.versionMax = maxVal;
                                    break;
                                case 'U':
                                    barcodeScannerSettings.decode.symbologies.sqrc.enabled = true;
                                    barcodeScannerSettings.decode.symbologies.sqrc.versionMin = minVal;
                                    barcodeScannerSettings.decode.symbologies.sqrc.versionMax = maxVal;
                                    // For SQRC, a D right after the U selects ONLY_PUBLIC_DATA.
                                    // Any other second character, including the first digit of a
                                    // range, selects NONE.
                                    if (resArray[i].length() > 1) {
                                        if (resArray[i].charAt(1) == 'D') {
                                            barcodeScannerSettings.editing.sqrc.incorrectKeyDecode = BarcodeScannerSettings.Editing.Sqrc.IncorrectKeyDecode.ONLY_PUBLIC_DATA;
                                        } else {
                                            barcodeScannerSettings.editing.sqrc.incorrectKeyDecode = BarcodeScannerSettings.Editing.Sqrc.IncorrectKeyDecode.NONE;
                                        }
                                    }
                                    break;
                                default:
                                    result = false;
                                    i = resArray.length;  // response error exit
                                    break;
                            }
                        } else {
                            // A rejected piece stops the loop, but pieces already written stay as
                            // written.
                            i = resArray.length;  // response error exit
                        }
                        break;
                    }
                }
                break;
        }
        if (true == result) {
            if((true == barcodeScannerSettings.decode.symbologies.qrCode.model1.enabled)
                    || (true == barcodeScannerSettings.decode.symbologies.qrCode.model2.enabled)
                    || (true == barcodeScannerSettings.decode.symbologies.microQr.enabled)) {
                barcodeScannerSettings.decode.symbologies.qrCode.enabled = true;
            }
            barcodeScannerSettings.decode.symbologies.qrCode.splitMode = splitModeQr;
        }
        return result;
    }

    /**
     * Reads the ",G" token in the same way as getQRcode, with square S (versions 1-61), rectangle
     * R (versions 1-15), and split modes E and C only. The range is read straight after the shape
     * letter, with no search for the first digit. When the token is accepted, iqrCode.enabled is
     * set to true.
     */
    private boolean getIQRcode(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        barcodeScannerSettings.decode.symbologies.iqrCode.enabled = false;
        barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled = false;
        barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled = false;
        BarcodeScannerSettings.Decode.Symbologies.IqrCode.SplitModeIqr splitModeIqr =
                BarcodeScannerSettings.Decode.Symbologies.IqrCode.SplitModeIqr.DISABLED;

        // Index 0 is the G, so any E or C after it counts, and E wins when both appear.
        if (response.lastIndexOf("E") > 0) {
            splitModeIqr = BarcodeScannerSettings.Decode.Symbologies.IqrCode.SplitModeIqr.EDIT;
        }else if (response.lastIndexOf("C") > 0) {
            splitModeIqr = BarcodeScannerSettings.Decode.Symbologies.IqrCode.SplitModeIqr.NON_EDIT;
        }
        switch (response) {
            case "G":
            case "G:":
            case "G:E":
            case "G:C":
                barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled = true;
                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled = true;
                break;
            case "G:S":
            case "G:SE":
            case "G:SC":
                barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled = true;
                break;
            case "G:R":
            case "G:RE":
            case "G:RC":
                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled = true;
                break;
            default:
                // Pieces are split on ";" after "G:", each led by S or R. Any other letter rejects
                // the token.
                String[] resArray = response.substring(2).split(";");
                for (int i = 0; i < resArray.length; i++) {
                    short currentMin;
                    short currentMax;
                    short limitMin;
                    short limitMax;

                    switch (resArray[i].charAt(0)) {
                        case 'S':
                            currentMin = barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMax;
                            limitMin = 1;
                            limitMax = 61;
                            break;
                        case 'R':
                            currentMin = barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMax;
                            limitMin = 1;
                            limitMax = 15;
                            break;
                        default:
                            result = false;
                            i = resArray.length;  // response error exit
                            continue;
                    }

                    // Example: "R2-10" gives minimum 2 and maximum 10, inside the rectangle limits
                    // of 1 to 15.
                    short minVal = getMinVal(resArray[i].substring(1), currentMin);
                    short maxVal = getMaxVal(resArray[i].substring(1), "-", currentMax);

                    if (minVal < limitMin || minVal > limitMax) {
                        result = false;
                    }
                    if (maxVal < limitMin || maxVal > limitMax) {
                        result = false;
                    }
                    if (minVal > maxVal) {
                        result = false;
                    }
                    if (true == result) {
                        switch (resArray[i].charAt(0)) {
                            case 'S':
                                barcodeScannerSettings.decode.symbologies.iqrCode.square.enabled = true;
                                barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMin = minVal;
                                barcodeScannerSettings.decode.symbologies.iqrCode.square.versionMax = maxVal;
                                break;
                            case 'R':
                                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.enabled = true;
                                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMin = minVal;
                                barcodeScannerSettings.decode.symbologies.iqrCode.rectangle.versionMax = maxVal;
                                break;
                            default:
                                result = false;
                                i = resArray.length;  // response error exit
                                break;
                        }
                    } else {
                        i = resArray.length;  // response error exit
                    }
                }
                break;
        }
        if (true == result) {
            barcodeScannerSettings.decode.symbologies.iqrCode.enabled = true;
            barcodeScannerSettings.decode.symbologies.iqrCode.splitMode = splitModeIqr;
        }
        return result;
    }

    /**
     * Reads the ",Z" token. Bare forms enable both shapes, "Z:S" or "Z:R" enable one, and ranged
     * forms like "Z:S1-24;R1-6" set square code numbers within 1-24 and rectangle code numbers
     * within 1-6. The DataMatrix flag is set only when the token is accepted, though a shape
     * written before a failing piece stays enabled.
     */
    private boolean getDataMatrix(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        barcodeScannerSettings.decode.symbologies.dataMatrix.enabled = false;
        barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled = false;
        barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled = false;

        switch (response) {
            case "Z":
            case "Z:":
                barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled = true;
                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled = true;
                break;
            case "Z:S":
                barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled = true;
                break;
            case "Z:R":
                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled = true;
                break;
            default:
                String[] resArray = response.substring(2).split(";");
                for (int i = 0; i < resArray.length; i++) {
                    short currentMin;
                    short currentMax;
                    short limitMin;
                    short limitMax;

                    switch (resArray[i].charAt(0)) {
                        case 'S':
                            currentMin = barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMax;
                            limitMin = 1;
                            limitMax = 24;
                            break;
                        case 'R':
                            currentMin = barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMin;
                            currentMax = barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMax;
                            limitMin = 1;
                            limitMax = 6;
                            break;
                        default:
                            result = false;
                            i = resArray.length;  // response error exit
                            continue;
                    }

                    // Example: "S1-24" gives 1 and 24, exactly the square limits.
                    short minVal = getMinVal(resArray[i].substring(1), currentMin);
                    short maxVal = getMaxVal(resArray[i].substring(1), "-", currentMax);

                    if (minVal < limitMin || minVal > limitMax) {
                        result = false;
                    }
                    if (maxVal < limitMin || maxVal > limitMax) {
                        result = false;
                    }
                    if (minVal > maxVal) {
                        result = false;
                    }
                    if (true == result) {
                        switch (resArray[i].charAt(0)) {
                            case 'S':
                                barcodeScannerSettings.decode.symbologies.dataMatrix.square.enabled = true;
                                barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMin = minVal;
                                barcodeScannerSettings.decode.symbologies.dataMatrix.square.codeNumberMax = maxVal;
                                break;
                            case 'R':
                                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.enabled = true;
                                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMin = minVal;
                                barcodeScannerSettings.decode.symbologies.dataMatrix.rectangle.codeNumberMax = maxVal;
                                break;
                            default:
                                result = false;
                                i = resArray.length;  // response error exit
                                break;
                        }
                    } else {
                        i = resArray.length;  // response error exit
                    }
                }
                break;
        }
        if (true == result) {
            barcodeScannerSettings.decode.symbologies.dataMatrix.enabled = true;
        }
        return result;
    }

    /**
     * Accepts only the forms setPDF417code writes, plus "Y:". Anything else returns false and
     * leaves both flags as clearSymbologyEnabled left them.
     */
    private boolean getPDF417code(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;

        switch (response) {
            case "Y":
            case "Y:":
                barcodeScannerSettings.decode.symbologies.pdf417.enabled = true;
                barcodeScannerSettings.decode.symbologies.microPdf417.enabled = true;
                break;
            case "Y:M":
                barcodeScannerSettings.decode.symbologies.pdf417.enabled = true;
                barcodeScannerSettings.decode.symbologies.microPdf417.enabled = false;
                break;
            case "Y:S":
                barcodeScannerSettings.decode.symbologies.pdf417.enabled = false;
                barcodeScannerSettings.decode.symbologies.microPdf417.enabled = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Any token starting with X enables MaxiCode, and the rest of the token is not read.
     */
    private boolean getMaxiCode(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        barcodeScannerSettings.decode.symbologies.maxiCode.enabled = true;
        return result;
    }

    /**
     * Any token starting with V enables GS1 Composite, and the rest of the token is not read.
     */
    private boolean getGs1Composite(String response, BarcodeScannerSettings barcodeScannerSettings) {
        boolean result = true;
        barcodeScannerSettings.decode.symbologies.gs1Composite.enabled = true;
        return result;
    }

    /**
     * Reads the leading number of a range, at most two characters. Examples: "12-40" gives 12;
     * "5-40" gives 5, because the dash after the 5 is not a digit; "" keeps currentVal; a
     * non-digit first character gives -1, which every caller rejects as below its lower limit. A
     * third digit is never read, so "100" gives 10.
     */
    private short getMinVal(String target, short currentVal) {
        short val = currentVal;
        String num;

        if (!target.equals("")) {
            if(target.length() - 1 >= 1) {
                num = target.substring(0, 1);
            } else {
                num = target;
            }
            try {
                val = Short.parseShort(num);
            } catch (NumberFormatException e) {
                val = -1;  // response error
            }
            // The second character is tried only after a valid first digit. If it is not a digit,
            // the single digit stands.
            if (val >= 0 && target.length() - 1 >= 1) {
                if(target.length() - 1 > 1) {
                    num = target.substring(1, 2);
                } else {
                    num = target.substring(1);
                }
                try {
                    // Two digits give at most 99, well within the short range.
                    val = (short) ((val * 10) + Short.parseShort(num));
                } catch (NumberFormatException e) {
                    // Use only the first digit value
                }
            }
        }

        return val;
    }

    /**
     * Reads up to two digits right after the first separator. Examples: "6-14C" gives 14 and "3-9"
     * gives 9; "5" with no separator keeps currentVal; "-40" (separator first) and "1-" (nothing
     * after it) give -1, which callers reject.
     */
    private short getMaxVal(String target, String separator, short currentVal) {
        short val = currentVal;
        String num;

        if (!target.equals("")) {
            int index1 = target.indexOf(separator);
            if (index1 > 0) {
                if (target.length() - 1 > index1) {
                    if (target.length() - 1 >= index1 + 2) {
                        num = target.substring(index1 + 1, index1 + 2);
                    } else {
                        num = target.substring(index1 + 1);
                    }
                    try {
                        val = Short.parseShort(num);
                    } catch (NumberFormatException e) {
                        val = -1;  // response error
                    }
                    if (val >= 0 && target.length() - 1 >= index1 + 2) {
                        if (target.length() - 1 > index1 + 2) {
                            num = target.substring(index1 + 2, index1 + 3);
                        } else {
                            num = target.substring(index1 + 2);
                        }
                        try {
                            val = (short) ((val * 10) + Short.parseShort(num));
                        } catch (NumberFormatException e) {
                            // Use only the first digit value
                        }
                    }
                } else {
                    val = -1;  // response error
                }
            } else if (index1 == 0) {
                val = -1;  // response error
            }
        }

        return val;
    }

    /**
     * Copies one parsed multi-line token into slot 1, 2 or 3, chosen by multiMode. A fourth or
     * later token returns false and is dropped.
     */
    private boolean getMultiSettings(short multiMode, BarcodeScannerSettings.Decode.MultiLineMode.Symbology.MultiLineSymbologyType symbologyType,
                                     String firstCharacter, String secondCharacter,
                                     String startStopCharacter,
                                     short lengthMin, short lengthMax, boolean verifyCheckDigit,
                                     BarcodeScannerSettings barcodeScannerSettings){
        boolean result = true;

        switch(multiMode) {
            case 1:
                barcodeScannerSettings.decode.multiLineMode.symbology1st.symbologyType = symbologyType;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.firstCharacter = firstCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.secondCharacter = secondCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.startStopCharacter = startStopCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.lengthMin = lengthMin;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.lengthMax = lengthMax;
                barcodeScannerSettings.decode.multiLineMode.symbology1st.verifyCheckDigit = verifyCheckDigit;
                break;
            case 2:
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.symbologyType = symbologyType;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.firstCharacter = firstCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.secondCharacter = secondCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.startStopCharacter = startStopCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.lengthMin = lengthMin;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.lengthMax = lengthMax;
                barcodeScannerSettings.decode.multiLineMode.symbology2nd.verifyCheckDigit = verifyCheckDigit;
                break;
            case 3:
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.symbologyType = symbologyType;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.firstCharacter = firstCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.secondCharacter = secondCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.startStopCharacter = startStopCharacter;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.lengthMin = lengthMin;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.lengthMax = lengthMax;
                barcodeScannerSettings.decode.multiLineMode.symbology3rd.verifyCheckDigit = verifyCheckDigit;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Get option information from barcode reader
     * @param barcodeScannerSettings barcode scanner Settings
     * @throws BarcodeException
     */
    private void getSettingsOption(BarcodeScannerSettings barcodeScannerSettings) throws BarcodeException {
        // Queries BAR_OPTION_GET and decodes its bit fields into the editing settings. Nothing is
        // decoded when the exchange fails.
        final String arg = "BAR_OPTION_GET";
        final boolean sendResult = sdkCommon.sendCommand(arg);
        if(!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("BAR_OPTION_GET");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
        splitResponseBarcodeOption(dto.responce, barcodeScannerSettings);
    }

    /**
     * Indices 2 to 10 carry the nine bit sets setSettingsOption writes, in the same order. Each
     * flag is set when its bit is present and cleared otherwise, so every option that is read ends
     * up explicitly assigned. Example: a UPC-E field of "05" sets check-digit reporting and
     * conversion to UPC-A and clears the other two options.
     */
    private void splitResponseBarcodeOption(String response, BarcodeScannerSettings barcodeScannerSettings) {
        byte optionData = 0;

        // split response
        String[] resArray = response.split(",");
        for (int loop = 0; loop < resArray.length; loop++) {
            if (loop > 1) {
                // Every field from index 2 on is parsed, including fields past 10 that the switch
                // ignores. Byte.parseByte in radix 16 accepts at most "7F", so a field of "80" or
                // more, or one that is not hex, throws NumberFormatException.
                optionData = Byte.parseByte(resArray[loop], 16);
            }

            switch (loop) {
                // In every field, the value 1 is check-digit reporting.
                case 2: // EAN-13 UPC-A option
                    if((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.ean13.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.ean13.reportCheckDigit = false;
                    }
                    break;
                case 3: // UPC-A option:
                    if((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.upcA.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.upcA.reportCheckDigit = false;
                    }
                    if((optionData & 2) > 0) {
                        barcodeScannerSettings.editing.upcA.addLeadingZero = true;
                    } else {
                        barcodeScannerSettings.editing.upcA.addLeadingZero = false;
                    }
                    break;
                case 4: // EAN-8 option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.ean8.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.ean8.reportCheckDigit = false;
                    }
                    if ((optionData & 2) > 0) {
                        barcodeScannerSettings.editing.ean8.convertToEan13 = true;
                    } else {
                        barcodeScannerSettings.editing.ean8.convertToEan13 = false;
                    }
                    break;
                case 5: // UPC-E option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.upcE.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.upcE.reportCheckDigit = false;
                    }
                    if ((optionData & 2) > 0) {
                        barcodeScannerSettings.editing.upcE.addLeadingZero = true;
                    } else {
                        barcodeScannerSettings.editing.upcE.addLeadingZero = false;
                    }
                    if ((optionData & 4) > 0) {
                        barcodeScannerSettings.editing.upcE.convertToUpcA = true;
                    } else {
                        barcodeScannerSettings.editing.upcE.convertToUpcA = false;
                    }
                    if ((optionData & 8) > 0) {
                        barcodeScannerSettings.editing.upcE.reportNumberSystemCharacterOfConvertedUpcA = true;
                    } else {
                        barcodeScannerSettings.editing.upcE.reportNumberSystemCharacterOfConvertedUpcA = false;
                    }
                    break;
                case 6: // Code39 option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.code39.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.code39.reportCheckDigit = false;
                    }
                    if ((optionData & 2) > 0) {
                        barcodeScannerSettings.editing.code39.reportStartStopCharacter = true;
                    } else {
                        barcodeScannerSettings.editing.code39.reportStartStopCharacter = false;
                    }
                    break;
                case 7: // Codabar option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.codabar.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.codabar.reportCheckDigit = false;
                    }
                    if ((optionData & 2) > 0) {
                        barcodeScannerSettings.editing.codabar.reportStartStopCharacter = true;
                    } else {
                        barcodeScannerSettings.editing.codabar.reportStartStopCharacter = false;
                    }
                    if ((optionData & 4) > 0) {
                        barcodeScannerSettings.editing.codabar.convertToUpperCase = true;
                    } else {
                        barcodeScannerSettings.editing.codabar.convertToUpperCase = false;
                    }
                    break;
                case 8: // ITF option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.itf.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.itf.reportCheckDigit = false;
                    }
                    break;
                case 9: // STF option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.stf.reportCheckDigit = true;
                    } else {
                        barcodeScannerSettings.editing.stf.reportCheckDigit = false;
                    }
                    break;
                case 10: // SQRC option
                    if ((optionData & 1) > 0) {
                        barcodeScannerSettings.editing.sqrc.correctKeyDecode = BarcodeScannerSettings.Editing.Sqrc.CorrectKeyDecode.ONLY_PRIVATE_DATA;
                    } else {
                        barcodeScannerSettings.editing.sqrc.correctKeyDecode = BarcodeScannerSettings.Editing.Sqrc.CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends CMB and checks its reply. openReader and closeReader call this before their own
     * command, and any error raised here stops them before that command is sent.
     */
    private void setBarCodeScanMode() throws BarcodeException {
        final String arg = "CMB";
        boolean sendResult = sdkCommon.sendCommand(arg);
        if (!sendResult) {
            throw new BarcodeException(ErrorCode.INVALID_STATUS);
        }
        ResponceDto dto = sdkCommon.getResponse("CMB");
        ResponseDtoErrorInfo errorInfo = new ResponseDtoErrorInfo(dto);
        ErrorCode errorCode = errorInfo.getErrorCode();
        if (errorCode != ErrorCode.NONE) {
            throw new BarcodeException(errorCode);
        }
    }
}
