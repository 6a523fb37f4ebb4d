package com.mellerix.scannersdk.Listener;

import com.mellerix.scannersdk.Common.CommScanner;
import com.mellerix.scannersdk.Common.CommStatusChangedEvent;

/**
 * スキャナ接続状態変化のリスナ
 */
public interface ScannerStatusListener {
    /**
     * 接続状態が変化した
     * @param scanner スキャナ
     * @param e 接続状態変化イベント
     */
    void onScannerStatusChanged(CommScanner scanner, CommStatusChangedEvent e);
}
