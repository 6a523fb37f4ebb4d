package com.mellerix.scannersdk.Listener;

import com.mellerix.scannersdk.Common.CommKeyStatusChangedEvent;
import com.mellerix.scannersdk.Common.CommScanner;

/**
 * スキャナのキーイベントのリスナ
 */
public interface ScannerKeyStatusListener {
    /**
     * キー状態が変化した
     * @param scanner スキャナ
     * @param e キー状態変化イベント
     */
    void onScannerKeyStatusChanged(CommScanner scanner, CommKeyStatusChangedEvent e);
}
