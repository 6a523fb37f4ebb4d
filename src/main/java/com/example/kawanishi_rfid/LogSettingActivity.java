/*
 * Provides the logging settings screen. A button flips the on/off flag in the LogSettings
 * preferences, a text field saves the log file name under the same preferences, and a second field
 * names a file under the external storage root to delete. The same preferences object is handed to
 * the shared LogManager, so the flag flipped here decides whether LogManager writes. That holds
 * when this screen makes the first getInstance call, since later calls keep the first preferences.
 * Button presses are logged as layout and button resource names, and MenuBack returns to
 * MainActivity.
 */
package com.example.kawanishi_rfid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogSettingActivity extends AppCompatActivity {

    private static final String PREF_NAME = "LogSettings";
    /**
     * The key strings match LogManager's, which is what lets LogManager read the file name and
     * flag written here. DEFAULT_LOG_FILE_NAME here is only shown in the field; LogManager falls
     * back to its own default.
     */
    private static final String LOG_FILE_NAME_KEY = "LogFileName";
    private static final String LOG_SETTING_KEY = "LogSettingState";
    private static final String DEFAULT_LOG_FILE_NAME = "logfile.txt";
    private Button logSettingButton;
    private EditText logFileNameEditText;
    private SharedPreferences sharedPreferences;
    private String logFileName;
    private MainActivity mainActivity;
    private Button logDeleteButton;
    private EditText logDeleteEditText;
    public LogManager logManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_setting);


        // インテントからログファイル名を取得
        logFileName = getIntent().getStringExtra(LOG_FILE_NAME_KEY);

        logSettingButton = findViewById(R.id.logSettingChange);
        logFileNameEditText = findViewById(R.id.logfiletext);

        // SharedPreferencesからtrueまたはfalseの状態を保存するインスタンスを初期化
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        logManager = LogManager.getInstance(this, sharedPreferences);

        // もしEditTextを表示する場合は、インテントからログファイル名を取得してセットする
        if (logFileName != null && !logFileName.isEmpty()) {
            logFileNameEditText.setText(logFileName);
        } else {
            // ログファイル名が null の場合、デフォルト値を設定
            logFileNameEditText.setText(DEFAULT_LOG_FILE_NAME);
        }
        // SharedPreferencesから前回の状態を読み込む
        boolean isLogEnabled = sharedPreferences.getBoolean(LOG_SETTING_KEY, true);

        // ボタンの表示を最初に行う
        updateButtonState(isLogEnabled);

        // A non-empty trimmed name is saved before the flag flips. Example: flag true becomes
        // false, the button shows OFF, and the writeLog call below does nothing, because apply()
        // updates the in-memory preferences at once and LogManager reads the new false. Going from
        // false to true, the press is logged.
        logSettingButton.setOnClickListener(view -> {
            // EditText から入力されたログファイル名を取得して保存
            String inputText = logFileNameEditText.getText().toString().trim();
            if (!inputText.isEmpty()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(LOG_FILE_NAME_KEY, inputText);
                editor.apply();
            }

            // SharedPreferencesの状態を反転
            boolean isLogEnabledNew = !sharedPreferences.getBoolean(LOG_SETTING_KEY, true);

            // 新しい状態をSharedPreferencesに保存
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(LOG_SETTING_KEY, isLogEnabledNew);
            editor.apply();

            // ボタンの表示を更新
            updateButtonState(isLogEnabledNew);

            // ログを書き込むメソッドの呼び出し
            logManager.writeLog(
                            "Layout ID: " + getResources().getResourceEntryName(R.id.logSettingLayout) +
                            ", Button ID: " + getResources().getResourceEntryName(view.getId())
                            , MainActivity.logFileName);
                });

        EditText fileNameEditText = findViewById(R.id.logfiletext);
        // Done saves a non-empty name without touching the flag. Returning false for other actions
        // leaves them to the default handling.
        fileNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            // エンターキーが押された場合
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // EditText から入力されたログファイル名を取得して保存
                String inputText = fileNameEditText.getText().toString().trim();
                if (!inputText.isEmpty()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(LOG_FILE_NAME_KEY, inputText);
                    editor.apply();
                }
                return true; // イベントを消費
            }
            return false; // イベントを未処理のまま返す
        });

        logDeleteEditText = findViewById(R.id.logdeletetext);
        logDeleteButton = findViewById(R.id.logdeletebutton);
        // The press is logged before the deletion, so naming the current log file writes the line
        // and then removes the file. An empty name only shows an error dialog.
        logDeleteButton.setOnClickListener(view -> {
            // ログを書き込むメソッドの呼び出し
            logManager.writeLog(
                    "Layout ID: " + getResources().getResourceEntryName(R.id.logSettingLayout) +
                            ", Button ID: " + getResources().getResourceEntryName(view.getId())
                    , logFileName);
            String fileName = logDeleteEditText.getText().toString().trim();
            if (!fileName.isEmpty()) {
                // ログファイルを削除するメソッド呼び出し
                deleteLogFile(fileName);
            } else {
                showDialog("削除失敗", "ファイル名を入力してください");
            }
        });
    }

    /**
     * Resolves the name against the same external storage root as LogManager, so the file name
     * used for logging deletes that log. Each of the three outcomes shows its own dialog.
     */
    private void deleteLogFile(String fileName) {
        // ログファイルのパスを取得
        File logFile = new File(Environment.getExternalStorageDirectory(), fileName);

        if (logFile.exists()) {
            // ログファイルを削除
            boolean deleted = logFile.delete();
            if (deleted) {
                showDialog("削除完了", fileName + " を削除しました");
            } else {
                showDialog("削除失敗", "ファイル削除に失敗しました");
            }
        } else {
            // ファイルが存在しない場合
            showDialog("エラー", "ファイルが存在しません");
        }
    }

    /**
     * Reads from the app's internal files directory and ends every line with a newline. On an
     * IOException, such as a missing file, it returns whatever was read before the failure, which
     * may be empty.
     */
    private String readLogFile(String fileName) {
        // ログファイルを読み取るためのファイルオブジェクトを作成
        File logFile = new File(getFilesDir(), fileName);
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // ファイルを開き、1行ずつ読み込む
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            reader.close(); // ファイルを閉じる
        } catch (IOException e) {
            e.printStackTrace();
            //read失敗。
        }

        // ファイルの内容を返す
        return stringBuilder.toString();
    }

    /**
     * A null button listener still dismisses the dialog when OK is tapped.
     */
    private void showLogDialog(String logContent) {
        // ログファイルの内容を表示するダイアログを作成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ログファイルの内容");
        builder.setMessage(logContent);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDialog(String title, String message) {
        // ダイアログを表示するメソッド
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    // OKボタンが押されたときの処理
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the task,
     * this one included, rather than stacking a new copy.
     */
    public void MenuBack(View view) {
        logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.logSettingLayout) +
                ", Button ID: " + getResources().getResourceEntryName(view.getId())
                , logFileName);

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP フラグを追加
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // ボタンの表示を更新するメソッド
    private void updateButtonState(boolean isLogEnabled) {
        if (isLogEnabled) {
            // trueの場合の表示
            logSettingButton.setText("ON");
            logSettingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.log_on));
        } else {
            // falseの場合の表示
            logSettingButton.setText("OFF");
            logSettingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.log_off));
        }
    }

    /**
     * Only records the press; nothing is deleted here.
     */
    public void logDelete(View view) {
        logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.logSettingLayout) +
                ", Button ID: " + getResources().getResourceEntryName(view.getId())
                , logFileName);
    }

    /**
     * Only records the press; the flag is flipped by the listener set in onCreate.
     */
    public void logOnOFF(View view) {
        logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.logSettingLayout) +
                ", Button ID: " + getResources().getResourceEntryName(view.getId())
                , logFileName);
    }
}
