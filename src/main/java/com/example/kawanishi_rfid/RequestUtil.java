/*
 * Sends params as a form-encoded POST body to the given URL and returns the response body decoded
 * as UTF-8, turning every IOException into an empty string. The params are written exactly as
 * given, so they must already be URL-encoded.
 */
package com.example.kawanishi_rfid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// システムへのHTTP通信
public class RequestUtil {

    /**
     * paramsをフォーム形式でPOSTし、返ってきた本文を返す。
     * 接続できない場合は空文字を返す。
     */
    public static String sendPost(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // A connect wait over 5 s or a read gap over 10 s raises an IOException, so the caller
            // gets an empty string.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // パラメータ送信
            byte[] body = params.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: a one-character
            // Japanese value counts as three bytes.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }

            // 応答の本文を読み込む
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // On an HTTP error status HttpURLConnection throws here, so 4xx and 5xx replies also
            // end as an empty string.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    result.write(buffer, 0, length);
                }
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // 通信できない場合
            e.printStackTrace();
            // An empty reply from the server and a failed request both return "", so callers
            // cannot tell them apart.
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
