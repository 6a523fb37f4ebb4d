/*
 * Immutable event that pairs a scanner key with its new PRESS or RELEASE state; CommConst defines
 * only one key, TRIGGER. Both values are fixed in the constructor and read through the getters.
 */
package com.mellerix.scannersdk.Common;

import com.mellerix.scannersdk.Const.CommConst;

/**
 * スキャナのキー状態変化イベント
 */
public class CommKeyStatusChangedEvent {

    private final CommConst.ScannerKeyName keyName;
    private final CommConst.ScannerKeyStatus keyStatus;

    public CommKeyStatusChangedEvent(CommConst.ScannerKeyName keyName, CommConst.ScannerKeyStatus keyStatus) {
        this.keyName = keyName;
        this.keyStatus = keyStatus;
    }

    /**
     * キー名の取得
     * @return キー名
     */
    public CommConst.ScannerKeyName getKeyName() {
        return keyName;
    }

    /**
     * キー状態の取得
     * @return キー状態
     */
    public CommConst.ScannerKeyStatus getKeyStatus() {
        return keyStatus;
    }
}
