/*
 * Waits on a background thread for scanners to open Bluetooth RFCOMM connections under the SPP
 * UUID. It wraps each accepted socket in a new CommScanner and hands that scanner to every accept
 * listener. The constructor opens the listening socket and run loops on accept. close ends that
 * loop by closing the socket, which makes accept throw. The listener list belongs to the caller
 * and is not copied until a connection arrives.
 */
package com.mellerix.scannersdk.Common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.mellerix.scannersdk.Const.CommConst;
import com.mellerix.scannersdk.Listener.ScannerAcceptStatusListener;
import com.mellerix.scannersdk.Util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * スキャナからのSPP接続を受け付けるスレッド
 *
 * 接続ごとに CommScanner を生成し、ScannerAcceptStatusListener に通知する。<br>
 */
public class BluetoothServerThread extends Thread {
    private static final String TAG = "BluetoothServerThread";

    /** SDPに登録するサービス名 */
    private static final String SERVICE_NAME = "ScannerSPP";

    /** 待ち受けソケット */
    private BluetoothServerSocket serverSocket = null;

    /** 通知先リスナ (CommManager のリストをそのまま保持) */
    private final List<ScannerAcceptStatusListener> listeners;

    /**
     * コンストラクタ
     * @param adapter BluetoothAdapter
     * @param listeners 接続受付リスナのリスト
     */
    public BluetoothServerThread(BluetoothAdapter adapter, List<ScannerAcceptStatusListener> listeners) {
        this.listeners = listeners;
        try {
            // If listening fails, the socket stays null and run returns at once; the failure is
            // only logged.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, CommConst.SPP_UUID);
        } catch (IOException e) {
            LogUtil.e(TAG, "listen failed: " + e.getMessage());
        }
    }

    /**
     * 接続受付ループ。close() で待ち受けソケットが閉じられると終了する。
     */
    @Override
    public void run() {
        if (serverSocket == null) {
            return;
        }
        while (true) {
            BluetoothSocket socket;
            try {
                // Blocks until a device connects; any IOException, including the one close()
                // causes, ends the loop and the thread.
                socket = serverSocket.accept();
            } catch (IOException e) {
                LogUtil.d(TAG, "accept end: " + e.getMessage());
                break;
            }

            try {
                CommScanner scanner = new CommScanner();
                // The device and the connected socket are stored on the scanner before any
                // listener sees it.
                scanner.sdkCommon.device = socket.getRemoteDevice();
                scanner.sdkCommon.serverSocket = socket;

                // リスナは通知中に自身を削除することがあるため、コピーを走査する
                List<ScannerAcceptStatusListener> copy = new ArrayList<>(listeners);
                for (ScannerAcceptStatusListener listener : copy) {
                    listener.OnScannerAppeared(scanner);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "accept handling failed: " + e.getMessage());
            }
        }
    }

    /**
     * 接続受付の終了
     */
    public void close() {
        // Does nothing when the constructor could not open the socket.
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close failed: " + e.getMessage());
        }
    }
}
