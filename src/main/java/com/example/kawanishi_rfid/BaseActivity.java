/*
 * Holds one connected scanner in a static field shared by every screen that extends this Activity,
 * and mirrors it into ServiceParam.commScanner so a recreated screen can recover it.
 * setConnectedCommScanner stores a scanner and registers the screen for its status events.
 * startService refills an empty field from ServiceParam, and onScannerStatusChanged clears both
 * references when that same scanner reports CLOSE_WAIT or CLOSED.
 */
package com.example.kawanishi_rfid;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Common.CommStatusChangedEvent;
import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Listener.ScannerStatusListener;

/**
 * 各画面の親クラス。接続したSP1（CommScanner）を全画面で共有する。
 */
public class BaseActivity extends AppCompatActivity implements ScannerStatusListener {

    // 接続中のSP1（全画面共通）
    protected static CommScanner commScanner;

    // 接続したSP1を保持し、接続状態の変化を受け取る
    public void setConnectedCommScanner(CommScanner connectedCommScanner) {
        commScanner = connectedCommScanner;
        ServiceParam.commScanner = connectedCommScanner;
        // Passing null clears both references and registers no listener.
        if (connectedCommScanner != null) {
            connectedCommScanner.addStatusListener(this);
        }
    }

    public CommScanner getCommScanner() {
        return commScanner;
    }

    // SP1を保持しているか
    public boolean isCommScanner() {
        return commScanner != null;
    }

    // 画面にメッセージを表示
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // 画面が作り直されても、保持済みのSP1を引き継ぐ
    protected void startService() {
        if (commScanner == null) {
            commScanner = ServiceParam.commScanner;
        }
    }

    // 切断されたらSP1を手放す（スタート画面が次の接続を待つ）
    @Override
    public void onScannerStatusChanged(CommScanner scanner, CommStatusChangedEvent event) {
        CommConst.ScannerStatus status = event.getStatus();
        if (status == CommConst.ScannerStatus.CLOSE_WAIT || status == CommConst.ScannerStatus.CLOSED) {
            // Only the scanner currently held is released, so a late event from an earlier scanner
            // cannot drop a newer connection.
            if (scanner == commScanner) {
                commScanner = null;
                ServiceParam.commScanner = null;
            }
        }
    }
}
