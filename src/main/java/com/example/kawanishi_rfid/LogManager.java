/*
 * Appends log lines to a text file under the external storage root, but only while logging is
 * switched on in the SharedPreferences handed in. One shared instance is created on the first
 * getInstance call and reused after that. Its preferences supply the on/off flag, which defaults
 * to on, and an optional stored file name. Each writeLog call opens the file in append mode,
 * writes one line and closes it again.
 */
package com.example.kawanishi_rfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogManager {
    private static LogManager instance;
    private static final String LOG_FILE_NAME_KEY = "LogFileName";
    private static final String DEFAULT_LOG_FILE_NAME = "app_log.txt";
    private static final String LOG_SETTING_KEY = "LogSettingState";
    private Context context;
    private SharedPreferences sharedPreferences;

    public LogManager(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Arguments of later calls are ignored: the context and preferences from the first call stay
     * in use for the life of the process.
     */
    public static LogManager getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) {
            instance = new LogManager(context, sharedPreferences);
        }
        return instance;
    }

    private boolean isLogEnabled() {
        // ロギングが有効かどうかを確認
        return sharedPreferences.getBoolean(LOG_SETTING_KEY, true);
    }

    /**
     * Gives the stored file name when one exists, otherwise DEFAULT_LOG_FILE_NAME. Both return
     * paths read the same key, so a stored value always wins.
     */
    private String getLogFileName() {
        // SharedPreferencesから保存された logFileName を取得
        String savedLogFileName = sharedPreferences.getString(LOG_FILE_NAME_KEY, null);

        // savedLogFileNameがnullでない場合、その値を返す
        if (savedLogFileName != null) {
            return sharedPreferences.getString(LOG_FILE_NAME_KEY, savedLogFileName);
        }

        // 保存された logFileName が存在しない場合はデフォルト値を返す
        return sharedPreferences.getString(LOG_FILE_NAME_KEY, DEFAULT_LOG_FILE_NAME);
    }

    public void writeLog(String logMessage, String logfilename) {
        if (!isLogEnabled()) {
            // ログ機能が無効な場合は何もしない
            return;
        }

        // The caller's file name is used as given, relative to the external storage root; without
        // one, the stored name (or the default) is used.
        String logFileName = logfilename != null ? logfilename : getLogFileName();
        File logFile = new File(Environment.getExternalStorageDirectory(), logFileName);

        // FileWriter in append mode creates the file if it is missing and adds to its end. An
        // IOException, such as no access to external storage, is printed and that line is lost.
        try (FileWriter writer = new FileWriter(logFile, true)) { // 追記モード
            writer.append(logMessage).append("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
