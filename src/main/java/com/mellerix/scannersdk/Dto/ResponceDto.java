package com.mellerix.scannersdk.Dto;

/**
 * スキャナからのコマンド応答
 */
public class ResponceDto {

    /** 応答文字列 (種別の後ろからCRCの手前まで)。タイムアウト時は空文字のまま */
    public String responce = "";

    /** エラーコード (8文字) */
    public String errorCode = null;

    /** バイナリ応答 (RFUPNLU の成功時のみ) */
    public byte[] responseBinary = null;
}
