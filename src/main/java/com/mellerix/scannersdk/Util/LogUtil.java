/*
 * Thin wrappers over android.util.Log plus a private flag that enableLog reports; d, e and i log
 * whatever that flag holds.
 */
package com.mellerix.scannersdk.Util;

import android.util.Log;

/**
 * ログ出力 (android.util.Log への転送)
 */
public class LogUtil {

    /** 詳細ログ (ダンプ等) の出力有無 */
    private static boolean enabled = false;

    /**
     * 詳細ログを出力するかどうか
     * @return true : 出力する
     */
    public static boolean enableLog() {
        return enabled;
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
