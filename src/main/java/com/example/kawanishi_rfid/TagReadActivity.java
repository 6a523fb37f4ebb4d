/*
 * Pairs a scanned QR code with an RFID tag and registers the pair in the app database. onCreate
 * puts the reader in AUTO_OFF at the short power level and opens the barcode reader. A barcode
 * read fills the QR field, and releasing the trigger then opens RFID inventory. The first tag read
 * stores its UII, enters light mode and switches the reader to CONTINUOUS1 at power 10. While the
 * trigger is held, each RFID event lights that tag once a second through tu03. The fields
 * scanmode, lightmode, trriger_flg and barcodetext carry this state between the callbacks, touch
 * listeners and the register button.
 */
package com.example.kawanishi_rfid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellerix.scannersdk.Barcode.BarcodeData;
import com.mellerix.scannersdk.Barcode.BarcodeDataReceivedEvent;
import com.mellerix.scannersdk.Barcode.BarcodeScanner;
import com.mellerix.scannersdk.Common.CommKeyStatusChangedEvent;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Dto.RFIDScannerSettings;
import com.mellerix.scannersdk.Listener.BarcodeDataDelegate;
import com.mellerix.scannersdk.Listener.RFIDDataDelegate;
import com.mellerix.scannersdk.Listener.ScannerKeyStatusListener;
import com.mellerix.scannersdk.Listener.ScannerStatusListener;
import com.mellerix.scannersdk.RFID.RFIDData;
import com.mellerix.scannersdk.RFID.RFIDDataReceivedEvent;
import com.mellerix.scannersdk.RFID.RFIDException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scanner callbacks for RFID and barcode data are re-posted to handler, so field and view changes
 * happen on the thread that built the activity. The trigger-key callback runs directly, and it
 * locks the activity monitor when it touches barcode state.
 */
public class TagReadActivity extends BaseActivity implements RFIDDataDelegate, ScannerStatusListener
        ,BarcodeDataDelegate, ScannerKeyStatusListener{
    /**
     * Static, so it is shared across instances. onCreate and setTrrigerMode read it from the
     * reader, change it, and write it back.
     */
    public static RFIDScannerSettings rfidSettings;
    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler handler = new Handler();
    //Tag 読み取りボタン
    private ReadAction nextReadAction = ReadAction.START;
    // フラグ
    private volatile boolean trriger_flg; //タグ点灯用トリガー

    // work objects
    private boolean scannerConnectedOnCreate = false;

    // バーコードリーダー
    private BarcodeScanner barcodeScanner = null;
    /**
     * qr while the barcode reader is meant to be open, rfid once inventory has been opened; touch
     * and trigger handling branch on it.
     */
    private Scanmode scanmode = Scanmode.qr; //現在のモード
    /**
     * Cleared only for the duration of the lighton call in readData.
     */
    private boolean lightendflg = true; //前の点灯が消えたかどうかの判定
    /**
     * Barcode text is appended here, and the text is emptied on every trigger event other than
     * RELEASE, so a new press starts a fresh QR value.
     */
    private String barcodetext = ""; //TRIGGERでバーコードの値クリア用

    /**
     * True once a tag UII is shown; while set, RFID events drive lighting instead of capturing a
     * new tag.
     */
    private boolean lightmode = false; //RFIDの点灯フラグ
    private int cnt = 0;
    /**
     * Non-null exactly while a lighting task is scheduled; it is read and replaced only while
     * holding the activity monitor.
     */
    private Timer timer = null;
    /**
     * Pink marks the field that the next scan will fill; white marks the others.
     */
    int pinkColor = Color.parseColor("#FFE4E1");
    int whiteColor = Color.WHITE;
    ArrayList<Short> array_rssi = new ArrayList<>();
    private MainActivity mainActivity;
    private SharedPreferences sharedPreferences;
    private LogManager logManager;
    private String logFileName;
    /**
     * Assigned in onCreate; lighton calls it from the timer thread.
     */
    private Tu03Controll tu03;

    /**
     * Maps each action to its label resource; the default branch cannot be reached with the two
     * constants.
     */
    private enum ReadAction {
        START, STOP;

        String toResourceString(Resources r) {
            switch (this) {
                case START:
                    return r.getText(R.string.start).toString();
                case STOP:
                    return r.getText(R.string.stop).toString();
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    private enum Scanmode {
        qr, rfid

    }

    /**
     * Moves the event onto the handler thread before any view is touched.
     */
    @Override
    public void onRFIDDataReceived(CommScanner commScanner, RFIDDataReceivedEvent rfidReadEvent) {
        // イベントが RFIDData 配列で読み込まれる
        handler.post(() -> readData(rfidReadEvent));
    }

    /**
     * Closes the RFID reader first on every event, then acts in one of two ways. If no tag is held
     * yet, it captures the first tag's UII. If a tag is held and the trigger is down, it starts
     * lighting. If neither branch reopens inventory, the reader stays closed until a touch or a
     * trigger press opens it again.
     */
    public void readData (RFIDDataReceivedEvent rfidReadEvent){
        stopReadAction();
        // EditText要素を取得
        String uidString = "";

        // Fields are looked up on each call rather than cached.
        EditText RFIDEditText = findViewById(R.id.rfidTagEditText); // tag
        EditText QREditText = findViewById(R.id.qrCodeEditText); // qr

        // 照射ボタンを押されていない場合
        if (lightmode == false) {
            // Tagと切り替え
            // データを取得
            for (int i = 0; i < rfidReadEvent.getRFIDData().size() && uidString.isEmpty(); i++) {
                final RFIDData rfidData = rfidReadEvent.getRFIDData().get(i);
                byte[] uidBytes = rfidData.getUII();
                // byte配列を16進数文字列に変換
                for (int cnt = 0; cnt < uidBytes.length; cnt++) {
                    // Each byte becomes two uppercase hex digits with no separator; only the first
                    // tag in the event is taken. For example, bytes 0x0A, 0xFF give "0AFF".
                    uidString = uidString + String.format("%02X ", uidBytes[cnt]).trim();
                }
            }
            // A tag is accepted only when a UII was decoded and the RFID field is still empty, so
            // a second tag in a later event does not overwrite the first.
            if (uidString.length() != 0 && RFIDEditText.getText().toString().equals("")) { //何もなかったら読み込みOK
                //画面にタグカラー設定
                QREditText.setBackgroundColor(whiteColor);
                RFIDEditText.setText(uidString);
                RFIDEditText.setBackgroundColor(whiteColor);
                Button light = findViewById(R.id.tagLightButton);
                light.setBackgroundColor(pinkColor);
                // Set before setTrrigerMode, so that call takes the light-mode branch and switches
                // AUTO_OFF to CONTINUOUS1 at power 10.
                lightmode = true;
                setTrrigerMode();
                // Reopens the inventory that stopReadAction closed at the top of this method.
                startReadAction();

            }
        } else if (lightmode == true && trriger_flg == true && lightendflg == true) {
            // In this branch the loop above did not run, so lighting uses the UII already shown in
            // the RFID field, not this event's data.
            if (uidString != null) {
                lightendflg = false;
                // lighton only schedules the task and returns, so the flag is false only briefly.
                lighton(RFIDEditText.getText().toString()); //照射処理
                lightendflg = true;

            }
        }
    }


     //QRの読み取りon
    @Override
    public void onBarcodeDataReceived(CommScanner commScanner, BarcodeDataReceivedEvent event) {
        // A null event or an empty data list is ignored, and no handler post is made.
        if (event == null) return;

        List<BarcodeData> barcodeDataList = event.getBarcodeData();
        if (barcodeDataList == null || barcodeDataList.size() <= 0) return;

        // QRデータ取得
        //TagReadでは一回だけ読み込む
        handler.post(() -> {
            // Inside the lambda, this is the activity, so this block shares its lock with lighton
            // and the trigger handler.
            synchronized (this) {
                // The break after a successful pass means only the first element that decodes
                // without an exception is used.
                for(BarcodeData barcodeData : barcodeDataList) {
                    try {
                        // The reader is closed after one read. Trigger release later either
                        // reopens it (empty text) or moves on to RFID.
                        stopBarcodeScan();
                        // Decoded as Shift-JIS and appended to any text left from the same trigger
                        // press.
                        barcodetext += new String(barcodeData.getData(), "Shift-JIS");
                        EditText QREditText = findViewById(R.id.qrCodeEditText);
                        QREditText.setText(barcodetext);
                        // QRコードをフォーカス
                        QREditText.setBackgroundColor(whiteColor);
                        EditText RFIDEditText = findViewById(R.id.rfidTagEditText);
                        RFIDEditText.setBackgroundColor(pinkColor);
                        // Emptying the RFID field lets the next readData accept a fresh tag for
                        // this QR value.
                        RFIDEditText.setText("");
                        // 照射ボタン戻す
                        Button light = findViewById(R.id.tagLightButton);
                        light.setBackgroundColor(whiteColor);
                        break;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    // 照射処理
    private synchronized void lighton(String uii) {
        // A cancelled Timer cannot schedule again, so a fresh one is made after the run below
        // cancels it. While one runs, its task repeats by itself and nothing more is scheduled.
        if (timer == null) {
            // A new Timer is created only when none exists; this method is synchronized, so two
            // calls cannot both create one.
            timer = new Timer();
        } else {
            return;
        }
        // Zero delay and a 1000 ms period: the tag is lit at once and then about once a second
        // until the trigger is released.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    // Any exception here is swallowed, so one failed light call does not stop the
                    // repeating task.
                    tu03.light(uii);
                    // While the trigger is held, the task goes on. After release, the timer is
                    // cancelled and set to null.
                    if (trriger_flg == false) {
                        // Locks the same monitor as lighton, so cancelling and the null check
                        // cannot interleave with creating a new timer.
                        synchronized (TagReadActivity.this) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 0, 1000);
    }

    // トリガーモード設定
    private void setTrrigerMode() {
        // A no-op unless a scanner was connected when onCreate ran.
        if (!scannerConnectedOnCreate) {
            // Every other path needs the RFID scanner from getCommScanner, which is reached only
            // when a connection was found at onCreate.
            return;
        }
        try {
            // Settings are re-read so the branch below acts on the reader's current trigger mode.
            // If the read throws, the previously stored rfidSettings is used.
            rfidSettings = getCommScanner().getRFIDScanner().getSettings();
        } catch (RFIDException e) {
            e.printStackTrace();
        }
        // In light mode the mode toggles: AUTO_OFF becomes CONTINUOUS1 at power 10, and
        // CONTINUOUS1 goes back to AUTO_OFF at shortPowerLevel.
        if (lightmode == true) {
            // 照射
            if (rfidSettings.scan.triggerMode == RFIDScannerSettings.Scan.TriggerMode.AUTO_OFF) {
                try {
                    rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1;
                    // Power 10 applies only while lighting; both paths back to AUTO_OFF restore
                    // MainActivity.shortPowerLevel.
                    rfidSettings.scan.powerLevelRead = 10;
                    getCommScanner().getRFIDScanner().setSettings(rfidSettings);
                } catch (RFIDException e) {
                    e.printStackTrace();
                }
            } else if (rfidSettings.scan.triggerMode == RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1) {
                try {
                    rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.AUTO_OFF;
                    rfidSettings.scan.powerLevelRead = MainActivity.shortPowerLevel;
                    getCommScanner().getRFIDScanner().setSettings(rfidSettings);
                } catch (RFIDException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Outside light mode, only CONTINUOUS1 is changed back; an AUTO_OFF reader is left as
            // it is.
            if (rfidSettings.scan.triggerMode == RFIDScannerSettings.Scan.TriggerMode.CONTINUOUS1) {
                try {
                    rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.AUTO_OFF;
                    rfidSettings.scan.powerLevelRead = MainActivity.shortPowerLevel;
                    getCommScanner().getRFIDScanner().setSettings(rfidSettings);
                } catch (RFIDException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*---------------------------------
    Menu
    ---------------------------------*/
    public void TabTagRead(View v) {
        // Only logs the click; onCreate disables this button.
        String layoutIdName = getResources().getResourceEntryName(R.id.tagReadLayout);
        String buttonIdName = getResources().getResourceEntryName(v.getId());
        logManager.writeLog("Layout ID: " + layoutIdName + ", Button ID: " + buttonIdName, logFileName);

    }

    /**
     * Only logs the layout and button IDs; the navigation to the list screen is in the listener
     * that onCreate sets on this button.
     */
    public void TabTagList(View v) {
        // button click log
        String layoutIdName = getResources().getResourceEntryName(R.id.tagReadLayout);
        String buttonIdName = getResources().getResourceEntryName(v.getId());
        logManager.writeLog("Layout ID: " + layoutIdName + ", Button ID: " + buttonIdName, logFileName);
    }

    //登録ボタン押下
    public void tagRegister(View v) {
        // EditText要素を取得
        EditText QREditText = findViewById(R.id.qrCodeEditText); // qr
        // The light button is passed so that its color can be reset after a successful
        // registration.
        EditText RFIDEditText = findViewById(R.id.rfidTagEditText); // rfid
        Button lightbtn = findViewById(R.id.tagLightButton); // 照射ボタン

        // Both a QR value and a tag are required; otherwise a dialog is shown and nothing is
        // written.
        if (QREditText.getText().toString().isEmpty() || RFIDEditText.getText().toString().isEmpty())  {
            // タグが読み取られていない場合登録不可のダイアログを出す
            new AlertDialog.Builder(this)
                    .setTitle("タグ登録")
                    .setMessage("タグの登録ができません。QRコードとRFIDタグを読み取ってから登録してください。")
                    .setPositiveButton("OK", (dialog, which) -> {
                        // OKがクリックされた時の処理
                        dialog.dismiss();
                    })
                    .show();
        } else {

            // タグ登録時の処理
            // Entry-numberがすでに登録されている場合アラートを出す
            // QRで戸口取れたエントリNo取得
            String qrcode_long = QREditText.getText().toString();
            // The entry number is the first 8 characters of the QR text, for example "12345678AB"
            // gives "12345678". Shorter text is used whole.
            String qrcode = qrcode_long;

            if (qrcode_long.length() > 8) {
                qrcode = qrcode_long.substring(0, 8);
            }

            // QRコードとRFIDを同時に確認
            boolean rtn = MainActivity.dbHelper.checkMatchingEntries(qrcode, RFIDEditText.getText().toString());
            // A true result from the database check blocks registration, and only a dialog is
            // shown.
            if (rtn) {
                // すでに使用されている場合登録不可のダイアログを出す
                new AlertDialog.Builder(this)
                        .setTitle("タグ登録")
                        .setMessage("タグの登録ができません。使用されていないデータを読み取ってから登録してください。")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // OKがクリックされた時の処理
                            dialog.dismiss();
                        })
                        .show();
            } else {
                //タグリストのデータ登録は全て初期データに対して登録
                // tagreadにデータ登録する
                String entrynum = qrcode;
                // The QR prefix is stored as both entry number and master code, with an empty
                // payer index and "0" as the last argument.
                String tag = RFIDEditText.getText().toString();
                String mastercode = qrcode;
                String payerindex = "";
                String date = "0";

                // データベースに日付入れるから、現在の日付取得
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                // The current day as eight digits (year, month, day) in the device locale; it is
                // passed twice to the insert.
                String formattedDate = sdf.format(new Date());

                MainActivity.dbHelper.insertAllTagListData(entrynum, tag, mastercode, payerindex, formattedDate, formattedDate, date );

                // button click log
                String layoutIdName = getResources().getResourceEntryName(R.id.tagReadLayout);
                String buttonIdName = getResources().getResourceEntryName(v.getId());
                logManager.writeLog("Layout ID: " + layoutIdName + ", Button ID: " + buttonIdName, logFileName);

                // show() does not block, so the reset below runs while the dialog is still open.
                new AlertDialog.Builder(this)
                        .setTitle("タグ登録")
                        .setMessage("タグの登録が完了しました")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // OKがクリックされた時の処理
                            dialog.dismiss();
                        })
                        .show();


            // もう一回初期画面と同じ動きとする
                // フォーカス変更
                QREditText.setBackgroundColor(pinkColor);
                // Colors return to the start state, with the QR field pink as the next target.
                RFIDEditText.setBackgroundColor(whiteColor);
                // 照射ボタン戻す
                lightbtn.setBackgroundColor(whiteColor);

                // 読み取り終了
                stopReadAction();

                // Only in RFID mode does this leave light mode, restore AUTO_OFF, reopen the
                // barcode reader and switch scanmode back to qr.
                if (scanmode == Scanmode.rfid) {
                    lightmode = false;
                    setTrrigerMode();
                    startBarcodeScan();
                    scanmode = Scanmode.qr;
                }
                // editTextクリア
                QREditText.setText("");
                // Clearing both fields lets the next barcode and tag reads be accepted.
                RFIDEditText.setText("");

            }
        }
    }

    /**
     * Closes the RFID reader if a scanner was connected at onCreate. A failure is printed and
     * otherwise ignored.
     */
    private void stopReadAction() {
        if (scannerConnectedOnCreate) {
            try {
                getCommScanner().getRFIDScanner().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * scanmode becomes rfid only if openInventory does not throw.
     */
    private void startReadAction() {
        if (scannerConnectedOnCreate) {
            try {
                getCommScanner().getRFIDScanner().openInventory();
                scanmode = Scanmode.rfid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each pair of hex digits becomes one byte, and a trailing odd digit is dropped. For example,
     * "0AFF" gives {0x0A, (byte)0xFF}, that is {10, -1}. A non-hex pair throws
     * NumberFormatException.
     */
    private byte[] stringToByte(String value) {
        char[] char_array = value.toCharArray();
        byte[] return_byte_array = new byte[(char_array.length / 2)];
        for (int i = 0; i < return_byte_array.length; i++) {
            return_byte_array[i] =
                    (byte) Integer.parseInt(value.substring(i * 2, (i + 1) * 2), 16);
        }
        return return_byte_array;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagread);

        // The log file name passed by the caller is forwarded to every writeLog call and to the
        // list screen.
        logFileName = getIntent().getStringExtra("LogFileName");

        TextView mTextTitle = findViewById(R.id.subTitleText);
        mTextTitle.setText("タグ読込");

         //ログ出力準備
        sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        // The log manager uses the app-private "AppPreferences" store.
        logManager = LogManager.getInstance(this ,sharedPreferences);

        // Connection is checked only here. Later RFID calls depend on this flag and are skipped
        // when it is false, even if a scanner connects later.
        scannerConnectedOnCreate = isCommScanner();
        if (scannerConnectedOnCreate) {
            try {
                // set listener for data delegate
                getCommScanner().getRFIDScanner().setDataDelegate(this);
                // The key listener lets trigger press and release drive the switches between QR
                // and RFID modes.
                commScanner.addKeyStatusListener(this);
            } catch (Exception ex) {
                // One message covers failure of either registration call.
                showMessage(getString(R.string.E_MSG_COMMUNICATION));
            }
        } else {
            showMessage(getString(R.string.E_MSG_NO_CONNECTION));
        }

        if (scannerConnectedOnCreate) {
            try {
                // The reader starts in AUTO_OFF at the short power level, which is the state
                // setTrrigerMode toggles from.
                rfidSettings = getCommScanner().getRFIDScanner().getSettings();
                rfidSettings.scan.powerLevelRead = MainActivity.shortPowerLevel;
                rfidSettings.scan.triggerMode = RFIDScannerSettings.Scan.TriggerMode.AUTO_OFF;
                getCommScanner().getRFIDScanner().setSettings(rfidSettings);
            } catch (RFIDException e) {
                e.printStackTrace();
            }
        }

        // Created before any scan starts, so lighton always has an instance.
        tu03 = new Tu03Controll();
        // バーコード読み取り開始
        startBarcodeScan();

        //タグ読み取りボタンを使用不可にする
        Button tagRead = findViewById(R.id.TabTagRead);
        // This button stands for the current screen, so it is disabled.
        tagRead.setEnabled(false);

        Button tagList = findViewById(R.id.TabTagList);
        // Logs the click, then opens the list screen with a button-type extra and the log file
        // name.
        tagList.setOnClickListener(v -> {
            // button click log
            String layoutIdName = getResources().getResourceEntryName(R.id.tagReadLayout);
            String buttonIdName = getResources().getResourceEntryName(v.getId());
            logManager.writeLog("Layout ID: " + layoutIdName + ", Button ID: " + buttonIdName, logFileName);
            Intent intent = new Intent(TagReadActivity.this, ListViewActivity.class);
            intent.putExtra("BUTTON_TYPE", "IsTagLink"); // 例: 'Master' または 'IsEntryUnregistered'
            intent.putExtra("LogFileName", logFileName);
            startActivity(intent);
        });

        // QRCODE
        // QRエディットテキスト
        EditText QREditText = findViewById(R.id.qrCodeEditText); // qr
        // キーボード表示しないようにする
        QREditText.setInputType(InputType.TYPE_NULL);
        // QRコードをフォーカス
        QREditText.setFocusable(false);
        // Pink marks QR as the first value to scan; both fields reject keyboard input and focus,
        // so they are filled only by scans.
        QREditText.setBackgroundColor(pinkColor);

        // RFIDエディットテキスト
        EditText RFIDEditText = findViewById(R.id.rfidTagEditText); // rfid
        // キーボード表示しないようにする
        RFIDEditText.setInputType(InputType.TYPE_NULL);
        RFIDEditText.setFocusable(false);
        // 照射ボタン
        Button light = findViewById(R.id.tagLightButton);

        // Touching the QR field restarts QR capture. Returning false leaves the touch unconsumed.
        QREditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // QRコードをフォーカス
                QREditText.setBackgroundColor(pinkColor);
                RFIDEditText.setBackgroundColor(whiteColor);
                // 照射ボタン戻す
                light.setBackgroundColor(whiteColor);
                // QR読み取り中であれば動きをなくすようにする
                if (scanmode == Scanmode.rfid) {
                    // 読み取り終了
                    stopReadAction();

                    // Light mode is cleared before setTrrigerMode so that call restores AUTO_OFF
                    // at the short power level.
                    lightmode = false;
                    setTrrigerMode();
                    // startBarcodeScan sets scanmode back to qr when it opens the reader.
                    startBarcodeScan();

                    // editTextクリア
                    QREditText.setText("");
                    RFIDEditText.setText("");
                }
                // Returns false so the touch event still goes on to the view's normal handling.
                return false;
            }
            return false;
        });

        // RFIDタグをタッチしたときのリスナー
        RFIDEditText.setOnTouchListener((v, event) -> {
            // Touching the RFID field starts or restarts tag capture; it never changes the QR
            // value.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                RFIDEditText.setBackgroundColor(pinkColor);
                QREditText.setBackgroundColor(whiteColor);
                // 照射ボタン戻す
                light.setBackgroundColor(whiteColor);
                // RFIDが読み取り中であれば動きをなくす 登録ボタンが押されたとき、編集画面から離れる場合
                if (scanmode == Scanmode.qr) {
                    //QR読み取り終了
                    // 読み取り終了
                    stopBarcodeScan();

                    // Switches straight from QR to RFID reading without waiting for trigger
                    // release; the reader is closed before inventory is reopened.
                    lightmode = false;
                    stopReadAction();
                    setTrrigerMode();
                    startReadAction();

                    // Emptying the field lets readData accept the next tag.
                    RFIDEditText.setText("");
                } else {
                    // QRコードとRFIDタグが入ってれば読み取り再開する
                    if (!RFIDEditText.getText().toString().equals("")) {
                        // Re-reads only when a tag is already shown: it leaves light mode,
                        // restores the trigger mode, reopens inventory and clears the field.
                        if (scanmode == Scanmode.rfid) {
                            lightmode = false;
                            stopReadAction();
                            setTrrigerMode();
                            startReadAction();

                            //editTextクリア
                            RFIDEditText.setText("");
                        }
                    }
                }
                // Returns false so the touch event still goes on to the view's normal handling.
                return false;
            }
            return false;
        });
    }

    // トリガー
    @Override
    public void onScannerKeyStatusChanged(CommScanner commScanner, CommKeyStatusChangedEvent commKeyStatusChangedEvent) {
        // Only the trigger key is handled; other keys are ignored.
        if(commKeyStatusChangedEvent.getKeyName() == CommConst.ScannerKeyName.TRIGGER){
            // Release decides the next step in QR mode and ends lighting in light mode.
            if(commKeyStatusChangedEvent.getKeyStatus() == CommConst.ScannerKeyStatus.RELEASE){
// QR読み取り
                synchronized (this) {
                    // In QR mode with no text, the barcode reader is restarted for another try.
                    // With text, it is closed and RFID inventory is opened.
                    if (barcodetext.length() == 0 && scanmode == Scanmode.qr) {
                        // 読み取りをやり直す
                        stopBarcodeScan();
                        startBarcodeScan();
                    } else if (barcodetext.length() != 0 && scanmode == Scanmode.qr) {
                        stopBarcodeScan();
                        startReadAction();
                        // Set here as well, so the mode is rfid even if openInventory failed.
                        scanmode = Scanmode.rfid;
                    }
                }

                // RFID読み取り
                if (lightmode == true) {
                    // The running light task sees this on its next pass and cancels its timer.
                    trriger_flg = false;
                }
            }else{
                // On press, any earlier barcode text is discarded, so the next QR read replaces
                // the value.
                barcodetext = "";
                if (lightmode == true) {
                    // RFID読み取り
                    stopBarcodeScan();
                    // In light mode, a press reopens inventory and raises the trigger flag, so the
                    // next RFID event starts lighton.
                    startReadAction();
                    trriger_flg = true;
                }
            }
        }
    }

    //バーコードのスキャン start
    private void startSession()
    {
        // バーコードスキャナインスタンスの取得
        if (commScanner != null) {
            // The barcode scanner is fetched again on each start. If commScanner is null, any
            // earlier instance is kept.
            barcodeScanner = commScanner.getBarcodeScanner();

        }
    }

    private void startBarcodeScan(){
        startSession();
        // With no barcode scanner the method returns silently, and scanmode is left unchanged.
        if(barcodeScanner == null){return;}

        try{
            // The delegate is attached before the reader opens so the first read is delivered
            // here.
            barcodeScanner.setDataDelegate(this);
            barcodeScanner.openReader();
            // Set only when openReader does not throw.
            scanmode = Scanmode.qr;

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void stopBarcodeScan(){
        if(barcodeScanner == null){return;}

        try {


            // The reader is closed first and then the delegate is detached.
            barcodeScanner.closeReader();
            barcodeScanner.setDataDelegate(null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    //バーコードのスキャン end

    /**
     * Handler(menu_main)
     */
    public void MenuBack(View v) {
        // フラグ戻す
        stopReadAction();
        // Inventory is closed and light mode cleared before leaving the screen.
        lightmode = false;
        // Listeners are detached (if a scanner is held) before leaving. CLEAR_TOP finishes
        // activities above an existing MainActivity in the task.
        if (commScanner != null) {
            commScanner.removeKeyStatusListener(this);
            // Detaching the RFID delegate stops events from reaching this activity after it is
            // left.
            getCommScanner().getRFIDScanner().setDataDelegate(null);
        }
        // button click log
        String layoutIdName = getResources().getResourceEntryName(R.id.tagReadLayout);
        String buttonIdName = getResources().getResourceEntryName(v.getId());
        // Each navigation click is logged with the layout and button resource names.
        logManager.writeLog("Layout ID: " + layoutIdName + ", Button ID: " + buttonIdName, logFileName);

        // 画面遷移
        Intent intent = new Intent(TagReadActivity.this, MainActivity.class);
        // Intentにフラグを設定
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // インテントを開始
        startActivity(intent);
    }
}
