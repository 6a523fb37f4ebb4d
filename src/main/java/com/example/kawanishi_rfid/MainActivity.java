/*
 * Runs the start screen. On creation it stores the server URL, asks for permission to write
 * external storage, builds the database helper and prepares the log file from saved preferences.
 * On every resume it starts accepting a scanner connection if none is held. It also sends two
 * chained background POSTs: first for the terminal identifier, then, if that reply is not empty,
 * for the manager data. Two Handlers carry the replies back to the main thread and write them into
 * the shared SystemData. Menu buttons need a connected scanner, log the pressed button, and open
 * the next screen with the log file name.
 */
package com.example.kawanishi_rfid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.mellerix.scannersdk.Common.CommException;
import com.mellerix.scannersdk.Common.CommManager;
import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Listener.ScannerAcceptStatusListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the accept-status listener so that CommManager calls OnScannerAppeared when a reader
 * connects during accepting.
 */
public class MainActivity extends BaseActivity implements ScannerAcceptStatusListener {

    /**
     * Holds the latest identifier reply. handler writes it on the main thread and
     * RFIDIdentiferCode reads it straight afterwards.
     */
    String response;
    /**
     * The Application object cast to SystemData. The two handlers write the identifier, the
     * manager data and the status into it.
     */
    private SystemData systemdata;
    public static final String serviceKey = "serviceParam";
    private static final String TAG = "DEMO_SP1";
    /**
     * Static, and replaced with a new DatabaseHelper on each onCreate.
     */
    public static DatabaseHelper dbHelper; // DatabaseHelperのインスタンス
    /**
     * Static so the worker threads in loadIdentifer and loadManager can read it. It is set in
     * onCreate, which runs before onResume starts any request.
     */
    private static String SystemUrl; //システムの接続先
    public static String viewMode = "IsSearch";
    public static int shortPowerLevel = 4;
    public static int longPowerLevel = 30;
    private String buttonType;

    private SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "LogSettings";
    private static final String LOG_FILE_NAME_KEY = "LogFileName";
    private static final String LOG_SETTING_KEY = "LogSettingState";
    private static final String DEFAULT_LOG_FILE_NAME = "logfile.txt";
    /**
     * Resolved in onCreate, passed to every writeLog call, and sent as the LogFileName extra to
     * each screen the buttons open.
     */
    public static String logFileName;
    public LogManager logManager; // LogManagerのインスタンス

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // グローバルなアプリケーションオブジェクトを取得
        systemdata = (SystemData) getApplication();
        SystemUrl = getString(R.string.system_url); // システムの接続先
        super.startService();

        // ストレージの許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so onCreate carries on and may try to create
            // the log file before the user answers. Any IOException from that attempt is only
            // printed.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // データベースの初期化と設定
        dbHelper = new DatabaseHelper(this); // DatabaseHelperのインスタンスを初期化
        File path = Environment.getExternalStorageDirectory();

        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        //保存された値があるなら
        logFileName = sharedPreferences.getString(LOG_FILE_NAME_KEY, null);
        //保存されたLogFileNameを呼び出すか初期値を設定する(本来は処理がいらないが念のため)
        if(logFileName != null){
            logFileName = sharedPreferences.getString(LOG_FILE_NAME_KEY, logFileName);
        } else{
            // When nothing is saved the key is absent, so this returns DEFAULT_LOG_FILE_NAME. A
            // name that was saved earlier is taken as is by the branch above.
            logFileName = sharedPreferences.getString(LOG_FILE_NAME_KEY, DEFAULT_LOG_FILE_NAME);
        }

        // LogManagerのインスタンスを取得
        logManager = LogManager.getInstance(this, sharedPreferences);

        if (logFileName != null) {
            // 指定されたディレクトリに対応してパスを設定
            File logFile = new File(Environment.getExternalStorageDirectory(), logFileName);

            //ログオン・ログオフの状態を確認
            boolean isLogEnabled = sharedPreferences.getBoolean(LOG_SETTING_KEY, true);
            if (isLogEnabled) {
                try {
                    if (!logFile.exists()) {
                        // The exists check leaves an existing log untouched. If creation fails the
                        // error is printed and startup continues without the file.
                        logFile.createNewFile(); // ログファイルの新規作成
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");

        // タイトルバーで左下に表示する用のCommScanner変数の設定を行う。
        if(!super.isCommScanner())
        {
            // The listener is added before accepting starts, so a connecting reader is reported to
            // OnScannerAppeared, which then ends accepting and removes the listener.
            CommManager.addAcceptStatusListener(this);
            CommManager.startAccept();
        }

        // Runs on every resume, so coming back to this screen repeats both requests and overwrites
        // the values in SystemData.
        loadIdentifer(); //端末識別コードを照合


    }

    /*********************************************************************
     * SP1関連の機能はここから
     ********************************************************************/

    //システム識別用コードを送信するURLにアクセス
    private void loadIdentifer() {
        // sendPost blocks on the network, so it runs off the main thread. Its result goes with
        // what = 1 to handler, which was created with the activity on the main thread and runs
        // there.
        new Thread() {
            @Override
            public void run() {
                // The reply travels in the message, so a later request's reply can't replace it.
                handler.obtainMessage(1, RequestUtil.sendPost(SystemUrl, "cmd=Identifer")).sendToTarget();
            }
        }.start();
    }


    //ユニークコードを読み込ませてシステムにメッセージを送信完了
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    response = (String) msg.obj;
                    RFIDIdentiferCode();
                    break;
            }
        }
    };

    //システムに送信したユニークコード重複チェックを行う
    private void RFIDIdentiferCode() {
        // Calling equals on the literal avoids a NullPointerException. A null reply therefore
        // takes the else branch, is stored as the identifier and still starts loadManager.
        if ("".equals(response)) {
            //取得コード重複の場合
            systemdata.clearManager();
        } else {
            //取得コード未存在の場合
            systemdata.setRFIDIdentifer(response);
            // SYSTEMSTATUS_LDIDNTF is set here and SYSTEMSTATUS_LDMANAG only when the manager
            // reply is handled, so in this file the second status always follows a non-empty
            // identifier reply.
            systemdata.setSystemStatus(SystemData.SYSTEMSTATUS_LDIDNTF);
            loadManager(); //管理者コードデータ読み込み
        }

    }

    //管理者コードを取得するURLにアクセス
    private void loadManager() {
        // 管理者データをクリア
        systemdata.clearManager();
        // Manager data is cleared before the request is sent, so SystemData holds no manager data
        // until the reply arrives rather than an old value.
        new Thread() {
            @Override
            public void run() {
                handlerManager.obtainMessage(2, RequestUtil.sendPost(SystemUrl, "cmd=manager")).sendToTarget();
            }
        }.start();
    }

    /**
     * A separate handler keyed on what = 2. Its switch ignores any other what value.
     */
    Handler handlerManager = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // 管理者データを保存
                    systemdata.setManager((String) msg.obj);
                    systemdata.setSystemStatus(SystemData.SYSTEMSTATUS_LDMANAG);
                    break;
            }
        }
    };

    /**
     * All three list buttons follow the same steps. They refuse when no scanner is connected, log
     * the layout and button resource names, and open ListViewActivity with a BUTTON_TYPE naming
     * the button plus the log file name.
     */
    public void IsTagLink(View view) {
        if(super.isCommScanner()) {
            // ボタンタイプを設定
            buttonType = "IsTagLink";
            // ログを記録
            logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.mainLayout) + ", Button ID: " + getResources().getResourceEntryName(view.getId()), logFileName);

            // ListViewActivityクラスのインスタンス生成
            Intent intent = new Intent(this,ListViewActivity.class);
            // 選択されたボタンタイプを設定して新しいAcitivityを起動
            intent.putExtra("BUTTON_TYPE", buttonType);
            // ログファイル名を設定して新しいAcitivityを起動
            intent.putExtra("LogFileName", logFileName);

            startActivity(intent);
        }else {
            super.showMessage("SP1を接続してから押下してください");
        }
    }

    /**
     * Same steps as IsTagLink, with BUTTON_TYPE set to "IsCsvScan".
     */
    public void IsCsvScan(View view) {
        if(super.isCommScanner()) {
            // ボタンタイプを設定
            buttonType = "IsCsvScan";
            // ログを記録
            logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.mainLayout) + ", Button ID: " + getResources().getResourceEntryName(view.getId()), logFileName);

            // ListViewActivityクラスのインスタンス生成
            Intent intent = new Intent(this,ListViewActivity.class);
            // 選択されたボタンタイプを設定して新しいAcitivityを起動
            intent.putExtra("BUTTON_TYPE",buttonType);
            // ログファイル名を設定して新しいAcitivityを起動
            intent.putExtra("LogFileName", logFileName);

            startActivity(intent);
        }else {
            super.showMessage("SP1を接続してから押下してください");
        }
    }

    /**
     * Same steps as IsTagLink, with BUTTON_TYPE set to "IsSearch".
     */
    public void IsSearch(View view) {
        if(super.isCommScanner()) {
            // ボタンタイプを設定
            buttonType = "IsSearch";
            // ログを記録
            logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.mainLayout) + ", Button ID: " + getResources().getResourceEntryName(view.getId()), logFileName);

            // ListViewActivityクラスのインスタンス生成
            Intent intent = new Intent(this, ListViewActivity.class);
            // 選択されたボタンタイプを設定して新しいAcitivityを起動
            intent.putExtra("BUTTON_TYPE",buttonType);
            // ログファイル名を設定して新しいAcitivityを起動
            intent.putExtra("LogFileName", logFileName);

            startActivity(intent);
        }else {
            super.showMessage("SP1を接続してから押下してください");
        }
    }

    /**
     * Opens LogSettingActivity with only the log file name. buttonType is not touched, so it keeps
     * the value from the last list button pressed.
     */
    public void IsLogSetting(View view) {
        if(super.isCommScanner()) {
            // ログを記録
            logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.mainLayout) + ", Button ID: " + getResources().getResourceEntryName(view.getId()), logFileName);

            Intent intent = new Intent(this, LogSettingActivity.class);
            intent.putExtra("LogFileName", logFileName);

            startActivity(intent);

        }else {
            super.showMessage("SP1を接続してから押下してください");
        }

    }

    /**
     * Unlike the other buttons this one does not return after the message, so the button is logged
     * and SettingsActivity opens whether or not a scanner is connected.
     */
    public void sp1setting(View view) {
        if(!super.isCommScanner())
        {
            super.showMessage("SP1と接続してから実行してください");
        }
        // ログを記録
        logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.mainLayout) + ", Button ID: " + getResources().getResourceEntryName(view.getId()), logFileName);

        // SettingsActivityを起動するIntentを生成
        Intent intent = new Intent(this, SettingsActivity.class);

        // 新しいAcitivityを起動
        startActivity(intent);
    }

    /*********************************************************************
     * 3. ペアリング関連の機能はここから
     *********************************************************************/
    @Override
    public void OnScannerAppeared(CommScanner scanner)
    {
        // Claim the reader first, then stop accepting and unregister. If claim throws, the accept
        // step and listener stay active for the next scanner, and this one is not kept.
        try
        {
            // 接続したリーダを確保する
            scanner.claim();

            // 接続確立待ち状態の終了
            CommManager.endAccept();
            CommManager.removeAcceptStatusListener(this);
        }
        catch (CommException e)
        {
            e.printStackTrace();
            return;
        }
        try {
            // Reached only after a successful claim. Exceptions from here on, such as from
            // getVersion, are only logged, and accepting is not restarted.
            super.setConnectedCommScanner(scanner);
            commScanner = getCommScanner();

            commScanner.getBTLocalName();
        runOnUiThread(()->
        {
        });
			/*
				SP1ファームウェアチェック
			 */
            // SP1バージョンのチェック
            if(commScanner.getVersion().contains("Ver. ")) {
                // Strips the prefix, so "Ver. 1.01" becomes "1.01".
                String verSP1 = commScanner.getVersion().replaceAll("Ver. ", "");

                Thread t = new Thread(()-> {
                    final String text = String.format(getString(R.string.E_MSG_VERSION_SP1), verSP1);
                    // Compares the strings character by character, not as numbers. Against "1.01"
                    // the result is 1 and against "1.02" it is 0, so the message shows; against
                    // "1.03" it is negative and nothing shows.
                    if ("1.02".compareTo(verSP1) >= 0) {
                        runOnUiThread(() -> {
                            // t is a worker thread, so showMessage is posted back to the UI
                            // thread.
                            super.showMessage(text);
                        });
                    }
                });
                t.start();
            }
        }
        catch(Exception e)
        {
            // ネットワークから切断された場合などに例外が発生。
            Log.d(TAG, "Exception " + e.getMessage());
        }
    }
}
