/*
 * Screen that edits the short-range and long-range read power levels kept in MainActivity's static
 * fields shortPowerLevel and longPowerLevel. onCreate shows the current values, and settingSave
 * parses both inputs and writes them back only when both are integers. MenuBack returns to
 * MainActivity. Each button handler first logs the layout and button resource names through
 * LogManager into MainActivity.logFileName.
 */
package com.example.kawanishi_rfid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * SP1設定画面。タグ読み取りの出力（近距離・遠距離）を設定する。
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String PREF_NAME = "LogSettings";
    private EditText shortPowerEditText;
    private EditText longPowerEditText;
    public LogManager logManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be set before any button handler runs, because writeLog uses it.
        logManager = LogManager.getInstance(this, getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));

        // 現在の設定値を表示
        shortPowerEditText = findViewById(R.id.shortPowerEditText);
        longPowerEditText = findViewById(R.id.longPowerEditText);
        shortPowerEditText.setText(String.valueOf(MainActivity.shortPowerLevel));
        longPowerEditText.setText(String.valueOf(MainActivity.longPowerLevel));
    }

    // 保存ボタン押下
    public void settingSave(View view) {
        writeLog(view);

        String shortText = shortPowerEditText.getText().toString().trim();
        String longText = longPowerEditText.getText().toString().trim();
        int shortLevel;
        int longLevel;
        // Both values are parsed before either is stored, so one bad field leaves both levels
        // unchanged: "20" with an empty second field saves nothing. A number beyond int range,
        // such as "3000000000", also fails parsing and is rejected the same way.
        try {
            shortLevel = Integer.parseInt(shortText);
            longLevel = Integer.parseInt(longText);
        } catch (NumberFormatException e) {
            // 未入力（数値でない）場合は保存しない
            Toast.makeText(this, "出力を入力してください", Toast.LENGTH_LONG).show();
            return;
        }
        MainActivity.shortPowerLevel = shortLevel;
        MainActivity.longPowerLevel = longLevel;
        Toast.makeText(this, "設定を保存しました", Toast.LENGTH_SHORT).show();
    }

    public void MenuBack(View view) {
        writeLog(view);

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP フラグを追加
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Because of CLEAR_TOP, the screens above an existing MainActivity in the task, this one
        // included, are finished instead of another copy being stacked on top.
        startActivity(intent);
    }

    // ログにボタン情報を書き出す
    private void writeLog(View view) {
        // The layout name is always settingsLayout. The button name comes from view.getId(), which
        // must be a resource id, or getResourceEntryName throws.
        logManager.writeLog("Layout ID: " + getResources().getResourceEntryName(R.id.settingsLayout)
                + ", Button ID: " + getResources().getResourceEntryName(view.getId()), MainActivity.logFileName);
    }
}
