package com.letv.api.http;

import com.letv.recorder.util.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One HTTP exchange with the cloud API, whose address is the system property cloud.api.url (no
 * host is built in): the answer's HTTP code and body.
 */
public final class CloudApi {
    public static final String URL_PROPERTY = "cloud.api.url";

    public final int code;
    public final String body;

    private CloudApi(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * The API's address without a trailing slash, or null (logged) when the property is unset.
     */
    public static String address() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            LeLog.w("CloudApi", URL_PROPERTY + " is not set, the cloud API is not called");
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A GET when body is null, else a POST of body with the given content type.
     */
    public static CloudApi call(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) > 0; )
                        answer.write(buffer, 0, n);
                }
            }
            return new CloudApi(code, answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
