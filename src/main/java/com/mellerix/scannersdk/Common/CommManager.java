/*
 * Holds process-wide static state for Bluetooth scanner communication: the adapter, one shared
 * list of accept listeners and at most one server thread. getScanners wraps each bonded device in
 * a CommScanner. startAccept hands the same listener list object to the BluetoothServerThread it
 * starts, and endAccept closes that thread and clears both the thread and adapter fields.
 */
package com.mellerix.scannersdk.Common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mellerix.scannersdk.Listener.ScannerAcceptStatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * スキャナの通信に関する処理を行う
 *
 */
public class CommManager
{

    /** BluetoothAdapter */
    private static BluetoothAdapter bluetoothAdapter = null;

    /** ScannerAcceptStatusListener */
    private static List<ScannerAcceptStatusListener> scannerAcceptStatusListener
            = new ArrayList<ScannerAcceptStatusListener>();

    /** BluetoothServerThread */
    private static BluetoothServerThread bluetoothServerThread = null;

    /**
     * スキャナの一覧取得
     *
     * @return ペアリング済のBluetoothスキャナ一覧 null : 無効
     */
    public static List<CommScanner> getScanners() {
        CommScanner scanner = null;
        List<CommScanner> list = new ArrayList<CommScanner>();

        // The adapter is fetched again on every call and stored in the shared field, which
        // startAccept and endAccept also overwrite.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == bluetoothAdapter) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        // Each bonded device gets its own CommScanner; only the device is set here and no
        // connection is opened.
        for (BluetoothDevice dev : bondedDevices) {
            scanner = new CommScanner();
            scanner.sdkCommon.device = dev;
            list.add(scanner);
        }

        // Any running discovery is cancelled before returning, even when no device is bonded,
        // because the empty check comes after.
        if (true == bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // An empty list is returned as null, the same as a missing adapter, so callers cannot tell
        // the two cases apart.
        if (list.size() == 0) {
            return null;
        }

        return list;
    }

    /**
     * リスナの登録
     * @param listener ScannerがAcceptした際のリスナ
     */
    public static void addAcceptStatusListener(ScannerAcceptStatusListener listener) {
        // Null is ignored; duplicates are not checked, so a listener added twice is stored twice
        // and one remove takes out only its first entry.
        if( null != listener) {
            scannerAcceptStatusListener.add(listener);
        }
    }

    /**
     * リスナの削除
     * @param listener ScannerがAcceptした際のリスナ
     */
    public static void removeAcceptStatusListener(ScannerAcceptStatusListener listener) {
        if ( null != listener) {
            scannerAcceptStatusListener.remove(listener);
        }
    }

    /**
     * スキャナ接続受付の開始
     */
    public static void startAccept() {
        // An accept thread still running from an earlier call is ended first, so its listening
        // socket is closed and not left running out of reach.
        endAccept();
        try
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is disabled no thread is started and bluetoothServerThread stays null
            // from the preceding endAccept.
            if( bluetoothAdapter.isEnabled() ) {
                bluetoothServerThread = new BluetoothServerThread(bluetoothAdapter, scannerAcceptStatusListener);
                bluetoothServerThread.start();
            }
        }
        catch (Exception e)
        {
            // Failures are only printed, so the caller gets no sign that accepting did not start.
            e.printStackTrace();
        }
    }

    /**
     * スキャナ接続受付の終了
     */
    public static void endAccept() {
        // Repeated calls do nothing once the thread is cleared; the adapter field is reset only
        // when a thread existed.
        if (bluetoothServerThread != null) {
            bluetoothServerThread.close();
            bluetoothServerThread = null;
            bluetoothAdapter = null;
        }
    }

}
