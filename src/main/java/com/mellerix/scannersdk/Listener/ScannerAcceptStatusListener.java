package com.mellerix.scannersdk.Listener;

import com.mellerix.scannersdk.Common.CommScanner;

/**
 * スキャナ接続受付のリスナ
 */
public interface ScannerAcceptStatusListener {
    /**
     * スキャナからの接続を受け付けた
     * @param scanner 接続したスキャナ
     */
    void OnScannerAppeared(CommScanner scanner);
}
