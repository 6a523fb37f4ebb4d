/*
 * Immutable event carrying one connection status; BaseActivity releases its scanner when this
 * status is CLOSE_WAIT or CLOSED.
 */
package com.mellerix.scannersdk.Common;

import com.mellerix.scannersdk.Const.CommConst;

/**
 * スキャナの接続状態変化イベント
 */
public class CommStatusChangedEvent {

    private final CommConst.ScannerStatus status;

    public CommStatusChangedEvent(CommConst.ScannerStatus status) {
        this.status = status;
    }

    /**
     * 接続状態の取得
     * @return 接続状態
     */
    public CommConst.ScannerStatus getStatus() {
        return status;
    }
}
