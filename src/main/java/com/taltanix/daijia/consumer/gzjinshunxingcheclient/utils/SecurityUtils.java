/*
 * Turns a parameter map into the request token; ApiServer recomputes it the same way, so any
 * change here must match there.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtils {
    /**
     * 签名: 参数按 key 排序, 以 key=value&... 拼接后取 MD5 (32 位小写)
     */
    public static String getToken(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders entries by key whatever the caller's map type; e.g.
        // {timestamp=5, appKey=k} gives appKey=k&timestamp=5. A null key throws here, and a null
        // value is written as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so %02x yields exactly
                // two digits; e.g. -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must support MD5 and UTF-8, so callers need not handle these
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
