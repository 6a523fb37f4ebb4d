/*
 * Drives one connected scanner through text commands. Each public operation builds a short
 * command, sends it through the shared SDKCommon with sendCommand, and reads the matching reply
 * with getResponse using the command name as the key. It then either turns the reply's error code
 * into a CommException or parses a value from the reply. Settings travel as comma-separated
 * "key#value" pairs, built by makeParams and makeBtSettings and parsed back by splitResponse and
 * splitBtSettings. claim must run first: it opens the session, wires up the RFID and barcode
 * objects, and fills model, type and region from a GET_INFO handshake, which close clears again.
 */
package com.mellerix.scannersdk.Common;

import android.util.Log;

import com.mellerix.scannersdk.Barcode.BarcodeScanner;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Dto.CommScannerBtSettings;
import com.mellerix.scannersdk.Dto.CommScannerParams;
import com.mellerix.scannersdk.Dto.ResponceDto;
import com.mellerix.scannersdk.Exception.ErrorCode;
import com.mellerix.scannersdk.Exception.ResponseDtoErrorInfo;
import com.mellerix.scannersdk.Listener.ScannerKeyStatusListener;
import com.mellerix.scannersdk.Listener.ScannerStatusListener;
import com.mellerix.scannersdk.RFID.RFIDException;
import com.mellerix.scannersdk.RFID.RFIDScanner;
import com.mellerix.scannersdk.Util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>通信スキャナクラス</p>
 *
 * 接続先のBTに対応したスキャナクラスを生成し、通信スキャナの操作機能を提供します。<br>
 *
 */
public class CommScanner {
    /**
     * Created in the constructor and linked back to this object. Every command here goes through
     * it, and it also holds the listener lists and the updateState field used by the firmware
     * upgrade.
     */
    public SDKCommon sdkCommon = null;
    /**
     * Set by claim and reset to null by close, so getRFIDScanner and getBarcodeScanner return null
     * whenever no session is open.
     */
    private RFIDScanner rfidScanner = null;
    private BarcodeScanner barcodeScanner = null;
    /**
     * Model, type and region are filled from the GET_INFO reply in claim and cleared in close, so
     * their getters return null outside a session.
     */
    private String scannerModel = null;
    private CommConst.CommScannerType scannerType = null;
    private String scannerRegion = null;

    public CommScanner() {
        // The two-way link is made at construction, so SDKCommon can reach this object before any
        // session has been claimed.
        this.sdkCommon = new SDKCommon();
        this.sdkCommon.setCommScanner(this);
    }

    /**
     * <p>BT通信でM2Mデバイスに任意のコマンドを送る</p>
     *
     * 接続先のBTスキャナに対して任意のコマンドを送信する。<br>
     *
     * @param command コマンド文字列
     */
    public void write(String command) {
        // The command goes out exactly as given. The boolean from sendCommand is ignored and no
        // reply is read here, so the caller gets no result or error from this call.
        this.sdkCommon.sendCommand(command);
    }

    /**
     * <p>通信スキャナのシリアルナンバーを取得するメソッド</p>
     *
     * 接続された通信スキャナのシリアルナンバーを取得します。<br>
     *
     * <ul>
     * <li>文字列長は接続機器により異なる機器固有の値を返します。</li>
     * <li>取得に失敗した場合はnullを返します。</li>
     * <li>取得した文字列が10文字ではない場合、補正を掛けず返却します。</li>
     * </ul>
     *
     * @return シリアルナンバー
     */
    public String getSerialNum() {
        // The send result is not checked here; success is decided only by the error code derived
        // from the reply read next.
        this.sdkCommon.sendCommand("ID");
        ResponceDto responceDto = this.sdkCommon.getResponse("ID");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {
            LogUtil.e("CommScanner", "getSerialNum: Failed to get serial number. Error message: " + errorCode.getErrorMessage());
            return null;
        }

        // Keeps the reply from the first "ID." onward, so the "ID." marker itself is part of the
        // value at this point.
        String value = responceDto.responce.substring(responceDto.responce.indexOf("ID."));

        // Only a value of exactly 10 characters is trimmed, by dropping its first four characters:
        // "ID.X123456" becomes "123456". Any other length is returned as is, still carrying the
        // "ID." prefix.
        if (value.equals("") == false && 10 == value.length()) {
            value = value.substring(4);
        }

        return value;
    }

    /**
     * <p>BT通信で接続中の通信スキャナのバッテリーの残量を計測する</p>
     *
     * 接続中の通信スキャナのバッテリー残量を取得します。<br>
     *
     * @return バッテリーの状態
     * @throws CommException getRemainingBattery()実行時エラー
     */
    public CommConst.CommBattery getRemainingBattery() throws CommException {
        // The initial OVER40 is only a placeholder. Each path below either overwrites it or
        // throws, so it is never returned without a matching reply.
        CommConst.CommBattery battery = CommConst.CommBattery.OVER40;
        ErrorCode ret_error;

        // コマンド送信
        boolean r = this.sdkCommon.sendCommand("VBAT");
        // A failed send is reported as INVALID_STATUS, and no reply is read.
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // レスポンス受領
        ResponceDto responceDto = this.sdkCommon.getResponse("VBAT");
        // The three level markers are tested in the order 1, 2, 3, and the first match wins. A
        // reply containing "00000000,1" maps to UNDER10 even if another marker also appears later
        // in it.
        int position_1 = responceDto.responce.indexOf("00000000,1");
        if (position_1 > -1) {
            battery = CommConst.CommBattery.UNDER10;

        } else {

            int position_2 = responceDto.responce.indexOf("00000000,2");
            if (position_2 > -1) {
                battery = CommConst.CommBattery.UNDER40;

            } else {

                int position_3 = responceDto.responce.indexOf("00000000,3");
                if (position_3 > -1)
                    battery = CommConst.CommBattery.OVER40;

                else {
                    // The error code is read only when none of the three markers is present. If
                    // the reply carries no error at all, the code is NONE; NONE is not one of the
                    // three kept codes, so it becomes UNKNOWN and is still thrown.
                    ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
                    ErrorCode errorCode = dtoErrorInfo.getErrorCode();

                    // Only INVALID_COMMAND, INVALID_STATUS and NOT_SUPPORT_COMMAND reach the
                    // caller unchanged; every other code collapses to UNKNOWN.
                    if (errorCode != ErrorCode.INVALID_COMMAND &&
                            errorCode != ErrorCode.INVALID_STATUS &&
                            errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                        errorCode = ErrorCode.UNKNOWN;
                    }
                    throw new CommException(errorCode);
                }
            }
        }

        return battery;
    }

    /**
     * <p>通信スキャナに関する各種設定パラメータ設定</p>
     * <p>設定パラメータは{@link CommScannerParams CommScannerParams}参照</p>
     *
     * @param params 設定項目、値
     * @throws NullPointerException 入力値チェックエラー
     * @throws CommException setParams()実行(状態)エラー
     */
    public void setParams(CommScannerParams params) throws CommException {
        ErrorCode ret_error;

        // A null argument is rejected before anything is sent, so a null never produces a command.
        if (null == params) {
            throw new NullPointerException();
        }
        String ps = "CPS";
        // makeParams returns an empty string when an enum field holds a constant it does not map;
        // in that case ps stays the bare "CPS".
        ps += makeParams(params);

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // The reply is looked up by the command name "CPS" alone, not by the full command string
        // with its parameters.
        ResponceDto responceDto = this.sdkCommon.getResponse("CPS");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            // Same filtering as in getRemainingBattery: three codes pass through and everything
            // else is reported as UNKNOWN.
            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * {@link CommScannerParams CommScannerParams}から設定コマンド文字列を生成
     * @param params 通信スキャナ設定パラメータ
     * @return makeParams() 生成文字列（不正な値を含む場合は空文字）
     */
    private String makeParams(CommScannerParams params) {
        // Builds every key in fixed order, whatever its value. Example: auto power-off off, power
        // save on, LED on, buzzer ENABLE, volume MIDDLE, tone HIGH, duration SHORT, power-on
        // buzzer off, battery setting on, disconnect permit off, reconnect ANY gives
        // ",01#00,03#01,10#01,11#01,12#02,13#03,14#01,15#00,21#01,22#00,23#02".
        String makeParams = "";
        boolean flag = true;

        // Key 01 switches auto power-off. Its duration, key 02, is appended only when that switch
        // is on, so an "off" setting sends no duration.
        makeParams += ",01#";
        if (params.autopoweroff.settings == false) {
            makeParams += "00";

        } else {
            makeParams += "01";

            makeParams += ",02#";
            // The duration is written as four uppercase hex digits: 300 becomes "012C" and 15
            // becomes "000F". splitResponse reverses this with a base-16 parse.
            makeParams += String.format("%04X", params.autopoweroff.duration);
        }

        makeParams += ",03#";
        if (params.powerSave == false) {
            makeParams += "00";

        } else {
            makeParams += "01";
        }

        makeParams += ",10#";
        if (params.notification.led == false) {
            makeParams += "00";

        } else {
            makeParams += "01";
        }

        makeParams += ",11#";
        // For enum switches, the default branch runs only for constants not listed. It clears flag
        // but lets building continue, so the single check at the end decides the outcome.
        switch (params.notification.sound.buzzer) {
            case ENABLE:
                makeParams += "01";
                break;
            case DISABLE:
                makeParams += "00";
                break;
            default:
                flag = false;
        }

        makeParams += ",12#";
        // Volume, tone and duration are coded from 01 upward; none of them uses 00.
        switch (params.buzzerVolume) {
            case LOW:
                makeParams += "01";
                break;
            case MIDDLE:
                makeParams += "02";
                break;
            case LOUD:
                makeParams += "03";
                break;
            default:
                flag = false;
        }

        makeParams += ",13#";
        switch (params.buzzerTone) {
            case LOW:
                makeParams += "01";
                break;
            case MEDIUM:
                makeParams += "02";
                break;
            case HIGH:
                makeParams += "03";
                break;
            default:
                flag = false;
        }

        makeParams += ",14#";
        switch (params.buzzerDuration) {
            case SHORT:
                makeParams += "01";
                break;
            case MIDDLE:
                makeParams += "02";
                break;
            case LONG:
                makeParams += "03";
                break;
            default:
                flag = false;
        }

        makeParams += ",15#";
        if (params.ponBuzzer == false) {
            makeParams += "00";

        } else {
            makeParams += "01";
        }

        makeParams += ",21#";
        if (params.batteryConf == false) {
            makeParams += "00";

        } else {
            makeParams += "01";
        }

        makeParams += ",22#";
        if (params.btbutton.disconnectPermit == false) {
            makeParams += "00";

        } else {
            makeParams += "01";
        }

        makeParams += ",23#";
        // The reconnect codes 00, 01 and 02 must stay in step with key 23 in splitResponse.
        switch (params.btbutton.reConnect) {
            case REPAIRING:
                makeParams += "00";
                break;
            case WAITHOST:
                makeParams += "01";
                break;
            case ANY:
                makeParams += "02";
                break;
            default:
                flag = false;
        }

        // One unmapped value discards the whole string, so a partial parameter set is never
        // returned.
        if (flag == false)
            makeParams = "";

        return makeParams;
    }

    /**
     * <p>mPUGにて現在使用中の各パラメータ設定値の内部(コントローラ)保存</p>
     *
     * @throws CommException saveParams()実行(状態)エラー
     */
    public void saveParams() throws CommException {
        ErrorCode ret_error;
        // CPW takes no arguments; it asks the scanner to store the parameters currently in use.
        String ps = "CPW";

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        ResponceDto responceDto = this.sdkCommon.getResponse("CPW");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            // This error filter is narrower than setParams: INVALID_COMMAND is not passed through
            // here and becomes UNKNOWN.
            if (errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * <p>通信スキャナからの設定取得メソッド</p>
     * <p>設定パラメータは{@link CommScannerParams CommScannerParams}参照</p>
     *
     * @return 設定項目、値
     * @throws CommException getParams()実行(状態)エラー
     */
    public CommScannerParams getParams() throws CommException {
        // The result starts from CommScannerParams defaults, and any key missing from the reply
        // leaves its default in place.
        CommScannerParams params = new CommScannerParams();
        ErrorCode ret_error;
        String cmd = "CPG";

        // 全パラメータの取得
        cmd += ",01,02,03,10,11,12,13,14,15,21,22,23";

        boolean r = this.sdkCommon.sendCommand(cmd);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        ResponceDto responceDto = this.sdkCommon.getResponse("CPG");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            // Same narrow filter as saveParams: only INVALID_STATUS and NOT_SUPPORT_COMMAND are
            // kept.
            if (errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }

        // 取得したパラメータをクラスにセット
        splitResponse(responceDto.responce, params);

        return params;
    }

    /**
     * [KEY]と[Value]に分割
     * @param response 文字列
     * @param params 戻り値用
     */
    private void splitResponse(String response, CommScannerParams params) {
        // The reply is split on commas. Segments without '#' are logged and skipped; segments with
        // it are split into a key and a value.
        String[] resArray = response.split(",");

        for (int loop = 0; loop < resArray.length; loop++) {

            if (resArray[loop].indexOf("#") != -1) {
                String[] keyValueArray = resArray[loop].split("#");

                // Keys are matched as exact two-character strings. Unknown keys and unknown values
                // are logged, and the field keeps its current value.
                switch (keyValueArray[0]) {

                    case "01":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.autopoweroff.settings = false;
                                break;

                            case "01":
                                params.autopoweroff.settings = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "02":
                        // Parses the hex text written by makeParams, so "012C" gives 300. Text
                        // that is not valid hex makes Integer.parseInt throw
                        // NumberFormatException, which propagates out of getParams.
                        params.autopoweroff.duration = Integer.parseInt(keyValueArray[1], 16);
                        break;

                    case "03":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.powerSave = false;
                                break;

                            case "01":
                                params.powerSave = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "10":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.notification.led = false;
                                break;

                            case "01":
                                params.notification.led = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "11":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.notification.sound.buzzer = CommScannerParams.Notification.Sound.Buzzer.DISABLE;
                                break;

                            case "01":
                                params.notification.sound.buzzer = CommScannerParams.Notification.Sound.Buzzer.ENABLE;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "12":
                        switch (keyValueArray[1]) {
                            case "01":
                                params.buzzerVolume = CommScannerParams.BuzzerVolume.LOW;
                                break;

                            case "02":
                                params.buzzerVolume = CommScannerParams.BuzzerVolume.MIDDLE;
                                break;

                            case "03":
                                params.buzzerVolume = CommScannerParams.BuzzerVolume.LOUD;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "13":
                        switch (keyValueArray[1]) {
                            case "01":
                                params.buzzerTone = CommScannerParams.BuzzerTone.LOW;
                                break;

                            case "02":
                                params.buzzerTone = CommScannerParams.BuzzerTone.MEDIUM;
                                break;

                            case "03":
                                params.buzzerTone = CommScannerParams.BuzzerTone.HIGH;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "14":
                        switch (keyValueArray[1]) {
                            case "01":
                                params.buzzerDuration = CommScannerParams.BuzzerDuration.SHORT;
                                break;

                            case "02":
                                params.buzzerDuration = CommScannerParams.BuzzerDuration.MIDDLE;
                                break;

                            case "03":
                                params.buzzerDuration = CommScannerParams.BuzzerDuration.LONG;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "15":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.ponBuzzer = false;
                                break;

                            case "01":
                                params.ponBuzzer = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "21":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.batteryConf = false;
                                break;

                            case "01":
                                params.batteryConf = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "22":
                        switch (keyValueArray[1]) {
                            case "00":
                                params.btbutton.disconnectPermit = false;
                                break;

                            case "01":
                                params.btbutton.disconnectPermit = true;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    case "23":
                        switch (keyValueArray[1]) {
                            case "00":
                                // Mirrors the key 23 mapping in makeParams: 00 is REPAIRING, 01 is
                                // WAITHOST and 02 is ANY.
                                params.btbutton.reConnect = CommScannerParams.Btbutton.ReConnect.REPAIRING;
                                break;

                            case "01":
                                params.btbutton.reConnect = CommScannerParams.Btbutton.ReConnect.WAITHOST;
                                break;

                            case "02":
                                params.btbutton.reConnect = CommScannerParams.Btbutton.ReConnect.ANY;
                                break;

                            default:
                                LogUtil.i("splitResponse", "not support params");
                                break;
                        }
                        break;

                    default:
                        LogUtil.i("splitResponse", "not support params");
                        break;
                }

            } else {
                LogUtil.i("splitResponse", "not support params");
            }
        }
    }

    /**
     * <p>通信スキャナのファームウェアのバージョンを取得するメソッド</p>
     * <ul>
     * <li>取得した値にVer文字も含んで返す。</li>
     * <li>取得に失敗した場合、nullを返す。</li>
     * </ul>
     *
     * @return ファームウェアのバージョン
     */
    public String getVersion() {
        // As in getSerialNum, the send result is ignored and only the reply's error code decides
        // whether null is returned.
        this.sdkCommon.sendCommand("VER");
        ResponceDto responceDto = this.sdkCommon.getResponse("VER");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {
            LogUtil.e("CommScanner", "getVersion: Failed to get scanner firmware version. Error message: " + errorCode.getErrorMessage());
            return null;
        }

        // The result starts at the first "Ver" in the reply, so the prefix is kept: a reply ending
        // "Ver1.00" returns "Ver1.00".
        return responceDto.responce.substring(responceDto.responce.indexOf("Ver"));
    }

    /**
     * 通信スキャナと通信セッションを確立します。
     *
     * @throws CommException claim()実行(状態)エラー
     */
    public void claim() throws CommException {
        ErrorCode ret_error;

        // Validation
        if (SDKCommon.ScannerState.CLOSE != this.sdkCommon.getScannerState()) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // Open
        boolean r = this.sdkCommon.scannerOpen();
        // If the open fails, SESSION_NOT_ESTABLISHED is thrown before any scanner object is
        // created, so the getters keep returning null.
        if (true != r) {
            ret_error = ErrorCode.SESSION_NOT_ESTABLISHED;
            throw new CommException(ret_error);
        }

        // create RFIDScanner instance
        this.rfidScanner = new RFIDScanner(this);
        this.rfidScanner.setSdkCommon(this.sdkCommon);
        this.sdkCommon.setRFIDScanner(this.rfidScanner);

        // create EPD / NavigationTag instances
        this.rfidScanner.epd = this.rfidScanner.new EPD();
        this.rfidScanner.epd.rfidScanner = this.rfidScanner;
        this.rfidScanner.epd.sdkCommon = this.sdkCommon;
        this.rfidScanner.navigationTag = this.rfidScanner.new NavigationTag();
        this.rfidScanner.navigationTag.commScanner = this;
        this.rfidScanner.navigationTag.rfidScanner = this.rfidScanner;
        this.rfidScanner.navigationTag.sdkCommon = this.sdkCommon;

        //create BarcodeScanner instance
        this.barcodeScanner = new BarcodeScanner(this);
        this.barcodeScanner.setSdkCommon(this.sdkCommon);
        this.sdkCommon.setBarcodeScanner(this.barcodeScanner);

        // WaitMilliSecond
        try {
            Log.d("CommScanner", "claim : waiting 100 ms..");
            // Pauses 100 ms after opening before the first command. An interruption is only
            // logged, and the thread's interrupt flag is left cleared by the caught exception.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.d("CommScanner", "Thread.sleep : " + e.getMessage());
        }

        // InitialComm
        int retry_count = 0;
        // The handshake loop leaves through break after the first successful GET_INFO, or through
        // a rethrow once retries run out.
        while (true) {
            Map<String, String> info = null;
            try {
                Log.d("CommScanner", "claim : getScannerInfo");
                info = getScannerInfo();
                Log.d("CommScanner", "claim : getScannerInfo OK.");

            } catch (Exception e) {
                // retry_count goes from 0 to 9 across ten retries, so GET_INFO runs at most 11
                // times. The eleventh failure takes the else branch.
                if (retry_count < 10) {
                    if (e instanceof CommException) {
                        Log.d("CommScanner", "claim : getScannerInfo NG (CommException). retry.. " + ((CommException) e).getErrorCode().getErrorMessage());
                    } else {
                        Log.d("CommScanner", "claim : getScannerInfo NG (Exception). retry.. " + e.getMessage());
                    }
                    retry_count++;
                    continue;

                } else {
                    try {
                        // The session is closed first, with any error from close ignored, and then
                        // the original exception is rethrown. Because e is effectively final, Java
                        // rethrows it with its precise type, CommException or an unchecked
                        // exception.
                        this.close();
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
            }

            // An empty map from getScannerInfo yields a null model and region and a TYPE_UNKNOWN
            // type.
            this.scannerModel = getModel(info);
            this.scannerType = getType(info);
            this.scannerRegion = getRegion(info);

            // These checks only log the handshake error. claim still finishes normally, keeping
            // whatever model, type and region were read.
            try {
                if (this.scannerModel == null || this.scannerType == null) {
                    throw new CommException(ErrorCode.HANDSHAKE_INVALID_FORMAT);
                }

                if (CommConst.CommScannerType.TYPE_UNKNOWN == scannerType) {
                    throw new CommException(ErrorCode.HANDSHAKE_NO_REQUIRED_ITEM);
                }
            } catch (CommException e) {
                Log.d("CommScanner", "claim : " + e.getErrorCode().getErrorMessage());
            }

            try {
                // Reads a pending RFID reply after the handshake. An RFIDException is printed, not
                // thrown, so it does not fail claim.
                this.rfidScanner.getResponse();
            } catch (RFIDException e) {
                e.printStackTrace();
            }

            break;
        }
    }

    /**
     * <p>通信スキャナから各スキャナ情報を取得<br></p>
     *
     * 「GET_INFO」コマンドの応答を[KEY]=[Value]の組に分割して返します。<br>
     *
     * @return 各スキャナの情報
     * @throws CommException getScannerInfo()実行エラー
     */
    private Map<String, String> getScannerInfo() throws CommException {
        // Builds a map from the GET_INFO reply. getModel, getType and getRegion read this map, and
        // claim relies on it for its retry logic.
        ErrorCode ret_error;
        Map<String, String> mapScannerInfo = new HashMap<>();
        String command = "GET_INFO";

        // コマンドを送信
        boolean r = this.sdkCommon.sendCommand(command);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // 応答を受信
        ResponceDto responceDto = this.sdkCommon.getResponse(command);
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {
            // Only COMMUNICATION_TIMEOUT is thrown, which is what drives the retry loop in claim.
            // Any other error returns an empty map, which claim accepts without retrying.
            if (errorCode != ErrorCode.COMMUNICATION_TIMEOUT) {
                return mapScannerInfo;

            } else {
                throw new CommException(errorCode);
            }
        }

        // Example: "Model=X,1D=0,2D=1,Rfid=1" gives four entries. "Key=" is stored with "" because
        // split drops the trailing empty piece. "=v" is skipped for its empty key. "a=b=c" stores
        // "b". A repeated key keeps its last value.
        String[] resArray = responceDto.responce.split(",");
        for (int loop = 0; loop < resArray.length; loop++) {

            if (resArray[loop].indexOf("=") != -1) {
                String[] keyValueArray = resArray[loop].split("=");

                if (!keyValueArray[0].equals("")) {

                    if (keyValueArray.length > 1) {
                        mapScannerInfo.put(keyValueArray[0], keyValueArray[1]);

                    } else {
                        mapScannerInfo.put(keyValueArray[0], "");
                    }
                }
            }
        }

        return mapScannerInfo;
    }

    /**
     * 通信セッション解放
     *
     * 通信セッションを解放してリーダインスタンスを削除する。<br>
     *
     * @throws CommException close()実行(状態)エラー
     */
    public void close() throws CommException {
        // close is allowed only from OPEN; any other state throws INVALID_STATUS without touching
        // the session.
        if (SDKCommon.ScannerState.OPEN != this.sdkCommon.getScannerState()) {
            throw new CommException(ErrorCode.INVALID_STATUS);
        }

        // If the close fails, CLOSE_TIMEOUT is thrown before the fields below are cleared, so the
        // scanner objects and handshake values stay set.
        boolean r = this.sdkCommon.scannerClose();
        if (true != r) {
            throw new CommException(ErrorCode.CLOSE_TIMEOUT);
        }

        // Clearing these makes every getter return null until the next successful claim.
        this.rfidScanner = null;
        this.barcodeScanner = null;
        this.scannerModel = null;
        this.scannerType = null;
        this.scannerRegion = null;
    }

    /**
     * <p>接続機器のBTアドレスを取得する</p>
     *
     * @return BTアドレス
     */
    public String getBTAddress() {
        // Reads SDKCommon's device field directly; no command is sent to the scanner.
        return this.sdkCommon.device.getAddress();
    }

    /**
     * <p>接続機器のBT ローカル名を取得する</p>
     *
     * @return BT ローカル名
     */
    public String getBTLocalName() {
        return this.sdkCommon.device.getName();
    }

    /**
     * <p>RFIDScannerインスタンスの取得</p>
     *
     * 通信セッションが未確立の場合、nullを返します。<br>
     *
     * @return RFIDScannerインスタンス
     */
    public RFIDScanner getRFIDScanner() {
        return this.rfidScanner;
    }

    /**
     * <p>部品番号</p>
     * <p>通信スキャナの部品番号を返する</p>
     *
     * <ul>
     * <li>文字列長は接続機器により異なる機器固有の値を返します。</li>
     * <li>取得に失敗した場合はnullを返します。</li>
     * <li>取得した文字列が20文字ではない場合、補正を掛けず返却します。</li>
     * </ul>
     *
     * @return 部品番号
     */
    public String getPartNum() {
        // Works like getSerialNum but with the IDF command, and it returns null on any error code
        // in the reply.
        this.sdkCommon.sendCommand("IDF");
        ResponceDto responceDto = this.sdkCommon.getResponse("IDF");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {
            LogUtil.e("CommScanner", "getPartNum: Failed to get part number. Error message: " + errorCode.getErrorMessage());
            return null;
        }

        String value = responceDto.responce.substring(responceDto.responce.indexOf("ID."));

        // Only a value of exactly 20 characters is trimmed: substring(4, 14) keeps the ten
        // characters at indices 4 to 13. Any other length is returned untrimmed with its "ID."
        // prefix.
        if (value.equals("") == false && 20 == value.length()) {
            value = value.substring(4, 14);
        }

        return value;
    }

    /**
     * <p>BarcodeScannerインスタンスの取得</p>
     *
     * 通信セッションが未確立の場合、nullを返します。<br>
     *
     * @return BarcodeScannerインスタンス
     */
    public BarcodeScanner getBarcodeScanner() {
        return this.barcodeScanner;
    }

    /**
     * <p>通信スキャナのスキャナモデルを返す</p>
     *
     * 通信コネクションが未確立の場合nullを返します。
     *
     * @return スキャナモデル文字列
     */
    public String getModel() {
        return this.scannerModel;
    }

    /**
     * Returns null for a null map, an empty map, or a map without a "Model" key. claim treats a
     * null result as a handshake format error.
     */
    private static String getModel(Map<String, String> scannerInfo) {
        if (scannerInfo == null) {
            return null;
        }
        if (scannerInfo.size() > 0) {
            if (true == scannerInfo.containsKey("Model")) {
                return scannerInfo.get("Model");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * <p>通信スキャナに接続したBluetooth機器の各種設定パラメータ設定<br></p>
     * <p>設定パラメータは{@link CommScannerBtSettings CommScannerBtSettings}参照</p>
     *
     * @param bt_settings 設定項目・値
     * @throws NullPointerException   setBtSettings()入力値チェック
     * @throws CommException setBtSettings()実行(状態)エラー
     */
    public void setBtSettings(CommScannerBtSettings bt_settings) throws CommException {
        String ps = "BPS";
        ErrorCode ret_error;

        // A null argument throws NullPointerException before anything is built or sent.
        if (null == bt_settings) {
            throw new NullPointerException();
        }

        String str = makeBtSettings(bt_settings);
        // Unlike setParams, an invalid setting is rejected here with INVALID_COMMAND before
        // anything is sent.
        if (true == str.equals("")) {
            ret_error = ErrorCode.INVALID_COMMAND;
            throw new CommException(ret_error);
        }
        ps += str;

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // The reply is keyed by "BPS" alone. The error codes that pass through are the same three
        // as in setParams.
        ResponceDto responceDto = this.sdkCommon.getResponse("BPS");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * {@link CommScannerBtSettings CommScannerBtSettings}から設定コマンド文字列を生成
     * @param bt_settings BT設定パラメータ
     * @return makeBtSettings() 文字列（不正な値を含む場合は空文字）
     */
    private String makeBtSettings(CommScannerBtSettings bt_settings) {
        // Writes all nine keys and validates every field, including the master fields when mode is
        // SLAVE. Example: a 4-digit PIN, a 12-character address and an 8-character name all pass;
        // a 13-character address empties the whole result.
        String makeBtSettings = "";
        boolean flag = true;

        makeBtSettings += ",01#";
        switch (bt_settings.mode) {
            case SLAVE:
                makeBtSettings += "00";
                break;
            case MASTER:
                makeBtSettings += "01";
                break;
            case AUTO:
                makeBtSettings += "02";
                break;
            default:
                flag = false;
        }

        makeBtSettings += ",11#";
        switch (bt_settings.slave.waitingTime) {
            case T2MIN:
                makeBtSettings += "00";
                break;
            case T4MIN:
                makeBtSettings += "01";
                break;
            case T10MIN:
                makeBtSettings += "02";
                break;
            case T30MIN:
                makeBtSettings += "03";
                break;
            case NONE:
                // NONE is written as "FF", not as the next number in the sequence. splitBtSettings
                // maps "FF" back to NONE.
                makeBtSettings += "FF";
                break;
            default:
                flag = false;
        }

        makeBtSettings += ",12#";
        if (bt_settings.slave.stealth == false) {
            makeBtSettings += "00";

        } else {
            makeBtSettings += "01";
        }

        makeBtSettings += ",13#";
        // The slave PIN must be 1 to 8 characters long; only its length is checked, not its
        // characters.
        if (0 < bt_settings.slave.pincode.length() && bt_settings.slave.pincode.length() <= 8) {
            makeBtSettings += bt_settings.slave.pincode;

        } else {
            flag = false;
        }

        makeBtSettings += ",21#";
        switch (bt_settings.master.connectedTo) {
            case BtAddress:
                makeBtSettings += "00";
                break;
            case LocalName:
                makeBtSettings += "01";
                break;
            default:
                flag = false;
        }

        makeBtSettings += ",22#";
        // The address must be exactly 12 characters long. Its characters are not checked and are
        // copied into the command as they are.
        if (12 == bt_settings.master.btAddress.length()) {
            makeBtSettings += bt_settings.master.btAddress;

        } else {
            flag = false;
        }

        makeBtSettings += ",23#";
        // The local name must be 1 to 16 characters long and is sent verbatim. A comma or '#' in
        // it would be read as a separator when the reply is split.
        if (0 < bt_settings.master.localName.length() && bt_settings.master.localName.length() <= 16) {
            makeBtSettings += bt_settings.master.localName;

        } else {
            flag = false;
        }

        makeBtSettings += ",24#";
        // The master PIN follows the same 1 to 8 character rule as the slave PIN.
        if (0 < bt_settings.master.pincode.length() && bt_settings.master.pincode.length() <= 8) {
            makeBtSettings += bt_settings.master.pincode;

        } else {
            flag = false;
        }

        makeBtSettings += ",25#";
        switch (bt_settings.master.tryingTime) {
            case T30SEC:
                makeBtSettings += "00";
                break;
            case NONE:
                makeBtSettings += "FF";
                break;
            default:
                flag = false;
        }

        if (flag == false)
            makeBtSettings = "";

        return makeBtSettings;
    }

    /**
     * <p>現在の各BT関係設定値の取得</p>
     * <p>設定パラメータは{@link CommScannerBtSettings CommScannerBtSettings}参照</p>
     *
     * @return 設定項目、値
     * @throws CommException getBtSettings()実行(状態)エラー
     */
    public CommScannerBtSettings getBtSettings() throws CommException {
        CommScannerBtSettings bt_settings = new CommScannerBtSettings();
        ErrorCode ret_error;
        String cmd = "BPG";

        // BTパラメータの全取得
        cmd += ",01,11,12,13,21,22,23,24,25";

        boolean r = this.sdkCommon.sendCommand(cmd);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        ResponceDto responceDto = this.sdkCommon.getResponse("BPG");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            // This filter keeps only INVALID_STATUS and NOT_SUPPORT_COMMAND, like getParams.
            if (errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }

        // 取得したパラメータをクラスにセット
        splitBtSettings(responceDto.responce, bt_settings);

        return bt_settings;
    }

    /**
     * [KEY]と[Value]に分割
     * @param response 文字列
     * @param bt_settings 戻り値用
     */
    private void splitBtSettings(String response, CommScannerBtSettings bt_settings) {
        // Uses the same segment and key#value parsing as splitResponse. Fields whose key is
        // missing from the reply keep their CommScannerBtSettings defaults.
        String[] resArray = response.split(",");

        for (int loop = 0; loop < resArray.length; loop++) {

            if (resArray[loop].indexOf("#") != -1) {
                String[] keyValueArray = resArray[loop].split("#");

                switch (keyValueArray[0]) {

                    case "01":
                        switch (keyValueArray[1]) {
                            case "00":
                                bt_settings.mode = CommScannerBtSettings.Mode.SLAVE;
                                break;

                            case "01":
                                bt_settings.mode = CommScannerBtSettings.Mode.MASTER;
                                break;

                            case "02":
                                bt_settings.mode = CommScannerBtSettings.Mode.AUTO;
                                break;

                            default:
                                LogUtil.i("splitBtSettings", "not support params");
                                break;
                        }
                        break;

                    case "11":
                        switch (keyValueArray[1]) {
                            case "00":
                                bt_settings.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.T2MIN;
                                break;

                            case "01":
                                bt_settings.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.T4MIN;
                                break;

                            case "02":
                                bt_settings.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.T10MIN;
                                break;

                            case "03":
                                bt_settings.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.T30MIN;
                                break;

                            case "FF":
                                bt_settings.slave.waitingTime = CommScannerBtSettings.Slave.WaitingTime.NONE;
                                break;

                            default:
                                LogUtil.i("splitBtSettings", "not support params");
                                break;
                        }
                        break;

                    case "12":
                        switch (keyValueArray[1]) {
                            case "00":
                                bt_settings.slave.stealth = false;
                                break;

                            case "01":
                                bt_settings.slave.stealth = true;
                                break;

                            default:
                                LogUtil.i("splitBtSettings", "not support params");
                                break;
                        }
                        break;

                    case "13":
                        // PIN, address and name are copied verbatim, with no length check, so they
                        // may hold values that makeBtSettings would reject.
                        bt_settings.slave.pincode = keyValueArray[1];
                        break;

                    case "21":
                        switch (keyValueArray[1]) {
                            case "00":
                                bt_settings.master.connectedTo = CommScannerBtSettings.Master.ConnectedTo.BtAddress;
                                break;

                            case "01":
                                bt_settings.master.connectedTo = CommScannerBtSettings.Master.ConnectedTo.LocalName;
                                break;

                            default:
                                LogUtil.i("splitBtSettings", "not support params");
                                break;
                        }
                        break;

                    case "22":
                        bt_settings.master.btAddress = keyValueArray[1];
                        break;

                    case "23":
                        bt_settings.master.localName = keyValueArray[1];
                        break;

                    case "24":
                        bt_settings.master.pincode = keyValueArray[1];
                        break;

                    case "25":
                        switch (keyValueArray[1]) {
                            case "00":
                                bt_settings.master.tryingTime = CommScannerBtSettings.Master.TryingTime.T30SEC;
                                break;

                            case "FF":
                                bt_settings.master.tryingTime = CommScannerBtSettings.Master.TryingTime.NONE;
                                break;

                            default:
                                LogUtil.i("splitBtSettings", "not support params");
                                break;
                        }
                        break;

                    default:
                        LogUtil.i("splitBtSettings", "not support params");
                        break;
                }

            } else {
                LogUtil.i("splitBtSettings", "not support params");
            }
        }
    }

    /**
     * <p>通信スキャナにブザーを発生させるメソッド</p>
     *
     * 指定したタイプでブザーを鳴らします。<br>
     *
     * @param b_type ブザーのタイプ
     * @throws CommException buzzer()実行(状態)エラー
     */
    public void buzzer(CommConst.CommBuzzerType b_type) throws CommException {
        ErrorCode ret_error;
        String ps = "";

        boolean flag = true;

        // A null type is reported as INVALID_COMMAND rather than a NullPointerException, unlike
        // setParams.
        if (null == b_type) {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        switch (b_type) {
            case B1:
                ps = "B1";
                break;
            case B2:
                ps = "B2";
                break;
            case B3:
                ps = "B3";
                break;
            default:
                flag = false;
        }

        if (true != flag) {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // The command string doubles as the reply key, so "B1" is both sent and looked up.
        ResponceDto responceDto = this.sdkCommon.getResponse(ps);
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * <p>通信スキャナに内蔵されたLEDの点灯色の切り替え</p>
     *
     * 点灯色を切り替えます。<br>
     *
     * @param led_type LEDタイプ{@link CommConst.CommLEDType CommLEDType}
     * @param color    色バリエーション{@link CommConst.CommLEDColor CommLEDColor}
     * @throws CommException setLED()実行(状態)エラー
     */
    public void setLED(CommConst.CommLEDType led_type, CommConst.CommLEDColor color) throws CommException {
        ErrorCode ret_error;
        String ps = "";

        boolean flag = true;

        // Either argument being null is reported as INVALID_COMMAND before any command is built.
        if (null == led_type || null == color) {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        // LED1 uses a bare "L" while the others carry their number; the color letter is appended
        // next, so LED2 with GREEN gives "L2G" and LED1 with RED gives "LR".
        switch (led_type) {
            case LED1:
                ps = "L";
                break;
            case LED2:
                ps = "L2";
                break;
            case LED3:
                ps = "L3";
                break;
            default:
                flag = false;
        }

        switch (color) {
            case RED:
                ps += "R";
                break;
            case ORANGE:
                ps += "O";
                break;
            case BLUE:
                ps += "B";
                break;
            case GREEN:
                ps += "G";
                break;
            default:
                flag = false;
        }

        if (true != flag) {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        ResponceDto responceDto = this.sdkCommon.getResponse(ps);
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * <p>パラメータのデフォルト値リセットメソッド</p>
     *
     * 通信スキャナの通信パラメータなどの初期化を行います。<br>
     *
     * @param init_type 初期化パラメータの種別
     * @throws CommException init()実行(状態)エラー
     */
    public void init(CommConst.CommInitType init_type) throws CommException {
        boolean flag = true;
        ErrorCode ret_error;
        String ps = "PINIT";

        // Each init type maps to a two-digit argument: ALL_PARAMS sends "PINIT,03" and
        // BARCODE_PARAMS sends "PINIT,04".
        switch (init_type) {
            case COMM_PARAMS:
                ps += ",00";
                break;
            case BT_PARAMS:
                ps += ",01";
                break;
            case RFID_PARAMS:
                ps += ",02";
                break;
            case ALL_PARAMS:
                ps += ",03";
                break;
            case BARCODE_PARAMS:
                ps += ",04";
                break;
            default:
                flag = false;
        }

        if (true != flag) {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // Passes an explicit 20000 ms wait for the reply, unlike the other commands here, which
        // use the getResponse overload without a timeout argument.
        ResponceDto responceDto = this.sdkCommon.getResponse("PINIT", 20000L);
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }
    }

    /**
     * BT-接続状態変化リスナの登録
     * <pre class="prettyprint">
     * cm.addStatusListener(scannerStatusListener);
     * </pre>
     *
     * 接続及び切断状態の変化の通知を受けるリスナを登録します。<br>
     *
     * @param listener BT-接続状態変化リスナ
     */
    public void addStatusListener(ScannerStatusListener listener) {
        if (listener != null) {
            // Status listeners are synchronized on the list object itself. A null listener is
            // ignored.
            synchronized (this.sdkCommon.scannerStatusListenerList) {
                this.sdkCommon.scannerStatusListenerList.add(listener);
            }
        }
    }

    /**
     * BT-接続状態変化リスナの登録解除
     * <pre class="prettyprint">
     * cm.removeStatusListener(scannerStatusListener);
     * </pre>
     *
     * リストから接続及び切断状態の変化の通知を受けるリスナを削除します。<br>
     *
     * @param listener BT-接続状態変化リスナ
     */
    public void removeStatusListener(ScannerStatusListener listener) {
        if (listener != null) {
            synchronized (this.sdkCommon.scannerStatusListenerList) {
                this.sdkCommon.scannerStatusListenerList.remove(listener);
            }
        }
    }

    /**
     * <p>BT-スキャナのキーイベントリスナの登録<br></p>
     * <p>Release : ScannerKeyStatus.RELEASE (ON->OFF)
     * <br>
     * Push    : ScannerKeyStatus.PRESS   (OFF->ON)</p>
     *
     * キーのイベント状態の変更の通知を受けるリスナーを登録します。<br>
     *
     * @param listener キーイベントリスナ
     */
    public void addKeyStatusListener(ScannerKeyStatusListener listener) {
        // scannerkeyのイベント通知を通信スキャナに指定する。
        this.sdkCommon.sendCommand("KSRES,01");
        // The scanner's key notification is turned on by every call, even when the listener is
        // null. The reply is read but its error code is not examined.
        this.sdkCommon.getResponse("KSRES");

        // リスナをリストに追加する。
        if (null != listener) {
            // Key listeners are guarded by a separate lock object rather than by the list itself,
            // so any other code that changes this list must use the same lock.
            synchronized (this.sdkCommon.listScannerKeyStatusListenerLock) {
                this.sdkCommon.scannerKeyStatusListenerList.add(listener);
            }
        }
    }

    /**
     * <p>BT-スキャナのキーイベントリスナの登録解除<br></p>
     *
     * @param listener キーイベントリスナ
     */
    public void removeKeyStatusListener(ScannerKeyStatusListener listener) {
        // リスナをリストから削除する。
        if (listener != null) {
            synchronized (this.sdkCommon.listScannerKeyStatusListenerLock) {
                this.sdkCommon.scannerKeyStatusListenerList.remove(listener);
            }
        }

        // リスナの数が0であれば、キーイベントを通知しないように通信スキャナに指定する。
        if (0 == this.sdkCommon.scannerKeyStatusListenerList.size()) {
            this.sdkCommon.sendCommand("KSRES,00");
            this.sdkCommon.getResponse("KSRES");
        }
    }

    /**
     * 現在のボタン状態を取得する。
     *
     * @param scannerKeyName スキャナボタン識別子
     * @return ボタンの状態
     *
     * @throws CommException getCurrentKeyStatus()実行(状態)エラー
     */
    public CommConst.ScannerKeyStatus getCurrentKeyStatus(CommConst.ScannerKeyName scannerKeyName) throws CommException {
        CommConst.ScannerKeyStatus retCtrlScannerKey;
        ErrorCode ret_error;
        String ps = "KSG";

        // TRIGGER is the only key accepted; any other key name, or null, is reported as
        // INVALID_COMMAND.
        if (CommConst.ScannerKeyName.TRIGGER != scannerKeyName)
        {
            throw new CommException(ErrorCode.INVALID_COMMAND);
        }

        ps += ",01";    // TRIGGER

        boolean r = this.sdkCommon.sendCommand(ps);
        if (true != r) {
            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        ResponceDto responceDto = this.sdkCommon.getResponse("KSG");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }
            throw new CommException(errorCode);
        }

        // 状態取得
        String[] keyValueArray = responceDto.responce.split("#");

        switch (keyValueArray[1]) {
            case "00":
                retCtrlScannerKey = CommConst.ScannerKeyStatus.RELEASE;
                break;

            case "01":
                retCtrlScannerKey = CommConst.ScannerKeyStatus.PRESS;
                break;

            default:
                throw new CommException(ErrorCode.UNKNOWN);
        }

        return retCtrlScannerKey;
    }

    /**
     * <p>通信スキャナのスキャナタイプを返す<br></p>
     *
     * 通信コネクションが未確立の場合nullを返します。
     *
     * @return スキャナタイプ値
     */
    public CommConst.CommScannerType getType() {
        return this.scannerType;
    }

    /**
     * Returns null for a null map. A map that is empty or lacks any of "1D", "2D" or "Rfid" yields
     * TYPE_UNKNOWN.
     */
    public static CommConst.CommScannerType getType(Map<String, String> scannerInfo) {
        if (scannerInfo == null) {
            return null;
        }

        CommConst.CommScannerType type = CommConst.CommScannerType.TYPE_UNKNOWN;
        if (scannerInfo.size() > 0) {
            if ((true == scannerInfo.containsKey("1D")) && (true == scannerInfo.containsKey("2D")) && (true == scannerInfo.containsKey("Rfid"))) {
                // The three values are joined in the order 1D, 2D, Rfid; values 1, 0 and 1 give
                // "101".
                String attribute = scannerInfo.get("1D") + scannerInfo.get("2D") + scannerInfo.get("Rfid");

                // Rfid and 2D decide the result, and 1D matters only for "100", which gives
                // TYPE_1D. So "101" gives TYPE_RFID and "111" gives TYPE_2D_RFID. A string outside
                // the eight cases, such as "1" with two empty values, leaves TYPE_UNKNOWN.
                switch (attribute) {
                    case "000":
                        type = CommConst.CommScannerType.TYPE_UNKNOWN;
                        break;

                    case "001":
                        type = CommConst.CommScannerType.TYPE_RFID;
                        break;

                    case "010":
                        type = CommConst.CommScannerType.TYPE_2D;
                        break;

                    case "011":
                        type = CommConst.CommScannerType.TYPE_2D_RFID;
                        break;

                    case "100":
                        type = CommConst.CommScannerType.TYPE_1D;
                        break;

                    case "101":
                        type = CommConst.CommScannerType.TYPE_RFID;
                        break;

                    case "110":
                        type = CommConst.CommScannerType.TYPE_2D;
                        break;

                    case "111":
                        type = CommConst.CommScannerType.TYPE_2D_RFID;
                        break;
                }
            }
        }

        return type;
    }

    /**
     * RFIDスキャナの国・地域情報を取得する。
     * RFIDスキャナと接続していない状態で呼び出すとNullが返ってくる。
     *
     * @return RFIDスキャナの国・地域情報
     */
    public String getRegion(){
        return this.scannerRegion;
    }

    /**
     * Returns the "RfDest" value, or null when the map is null or empty or the key is missing.
     */
    private static String getRegion(Map<String, String> scannerInfo){
        if(scannerInfo == null){
            return null;
        }

        if (scannerInfo.size() > 0) {
            if(scannerInfo.containsKey("RfDest")) {
                return scannerInfo.get("RfDest");
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * BT通信で接続中のM2Mデバイスにコントローラファームウェアを更新する<br>
     *
     * コントローラファームウェアを更新します。
     *
     * @param in  ファームウェアイメージ
     * @throws CommException upgradeFirmware()実行エラー
     */
    public void upgradeFirmware(InputStream in) throws CommException {
        ErrorCode ret_error;
        String ps = "SYSMDFY2";

        // inputStream -> Binary
        byte[] updateData = inputStreamToBinary(in);
        if (updateData.length == 0) {
            throw new CommException(ErrorCode.INVALID_FILE);
        }

        // 更新種別
        ps += ",02";

        // updateState is set to READY before sending, so it is already in place when the scanner's
        // answer comes in. A failed send puts it back to IDLE.
        this.sdkCommon.updateState = SDKCommon.UpdateState.READY;
        boolean r = this.sdkCommon.sendCommand(ps);

        if (true != r) {
            this.sdkCommon.updateState = SDKCommon.UpdateState.IDLE;

            ret_error = ErrorCode.INVALID_STATUS;
            throw new CommException(ret_error);
        }

        // 【READY】状態
        long startTime = System.currentTimeMillis();
        // A busy-wait with no sleep. Only another thread can move updateState out of READY, and if
        // it is still READY after 3000 ms the state is reset to IDLE and a timeout is thrown.
        while (this.sdkCommon.updateState == SDKCommon.UpdateState.READY) {

            // Loop Time out 3.0sec
            if (3000 < System.currentTimeMillis() - startTime) {
                this.sdkCommon.updateState = SDKCommon.UpdateState.IDLE;
                throw new CommException(ErrorCode.COMMUNICATION_TIMEOUT);
            }
        }

        // 【UPDATING】状態
        if (this.sdkCommon.updateState == SDKCommon.UpdateState.UPDATING) {
            if (sdkCommon.sendXmodem1k(updateData)) {
                this.sdkCommon.updateState = SDKCommon.UpdateState.FINISHING;
            } else {
                this.sdkCommon.updateState = SDKCommon.UpdateState.IDLE;
            }
        }

        // WaitMilliSecond
        startTime = System.currentTimeMillis();
        // Spins for a fixed 3000 ms whatever the state is, before it checks for FINISHING.
        while (3000 > System.currentTimeMillis() - startTime) {
            continue;
        }

        // 【FINISHING】状態
        startTime = System.currentTimeMillis();
        // A second busy-wait, this one up to 30000 ms, for another thread to move the state out of
        // FINISHING. On timeout the state is reset to IDLE and COMMUNICATION_TIMEOUT is thrown.
        while (this.sdkCommon.updateState == SDKCommon.UpdateState.FINISHING) {

            // Loop Time Out 30.0sec
            if (30000 < System.currentTimeMillis() - startTime) {
                this.sdkCommon.updateState = SDKCommon.UpdateState.IDLE;
                throw new CommException(ErrorCode.COMMUNICATION_TIMEOUT);
            }
        }

        // 正常終了受信
        ResponceDto responceDto = this.sdkCommon.getResponse("SYSMDFY2");
        ResponseDtoErrorInfo dtoErrorInfo = new ResponseDtoErrorInfo(responceDto);
        ErrorCode errorCode = dtoErrorInfo.getErrorCode();

        if (ErrorCode.NONE != errorCode) {

            // This is the widest filter in the class: nine upgrade-related codes pass through, and
            // only codes outside them become UNKNOWN.
            if (errorCode != ErrorCode.INVALID_COMMAND &&
                    errorCode != ErrorCode.COMMUNICATION_TIMEOUT &&
                    errorCode != ErrorCode.INVALID_STATUS &&
                    errorCode != ErrorCode.INVALID_MODEL &&
                    errorCode != ErrorCode.INVALID_VERSION &&
                    errorCode != ErrorCode.INVALID_FILE &&
                    errorCode != ErrorCode.SCANNER_WRITE_FIRMWARE &&
                    errorCode != ErrorCode.SCANNER_INCOMPLETE_UPGRADE &&
                    errorCode != ErrorCode.NOT_SUPPORT_COMMAND) {
                errorCode = ErrorCode.UNKNOWN;
            }

            throw new CommException(errorCode);
        }
    }

    /**
     * inputStream -&gt; Binary
     * @param in ファームウェアイメージ
     * @return Binary
     */
    private byte[] inputStreamToBinary(InputStream in) {
        // Copies the whole stream into memory in chunks of 32 KiB. The stream is read to its end,
        // and this method does not close it.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int _size;
        byte[] buf = new byte[32 * 1024];

        try {
            while ((_size = in.read(buf, 0, buf.length)) != -1) {
                byteArrayOutputStream.write(buf, 0, _size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is printed and turned into an empty array, which upgradeFirmware
            // reports as INVALID_FILE.
            return new byte[0];
        }

        return byteArrayOutputStream.toByteArray();
    }

}
