/*
 * Small blocking HTTP helpers built on HttpURLConnection that return whole response bodies as byte
 * arrays. get and post apply optional headers, read the body through readStream, and disconnect in
 * a finally block. Any IOException propagates to the caller, including the one getInputStream
 * throws for an error status. A shared CookieManager that accepts cookies only from the original
 * server can be installed as the process-wide default handler.
 */
package com.ralverio.video.player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
    private static final CookieManager cookieManager = new CookieManager();
    static {
        // ACCEPT_ORIGINAL_SERVER rejects cookies whose domain does not match the host that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream and then closes it, so the whole
     * body is held in memory.
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = stream.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        bos.flush();
        bos.close();
        stream.close();
        return bos.toByteArray();
    }

    static public byte[] get(String urlStr, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // getInputStream throws an IOException for HTTP error statuses, so error bodies are
            // never returned.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            return readStream(in);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static public byte[] post(String urlStr, byte[] data, Map<String, String> headers) throws IOException{
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Output is enabled only when there is a body; with null data the POST is sent without
            // one.
            conn.setDoOutput(data != null);
            conn.setDoInput(true);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (data != null) {
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(data);
                // Closing the stream finishes the request body before the response is read.
                out.close();
            }
            InputStream in = new BufferedInputStream(conn.getInputStream());
            return readStream(in);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void installCookieManager() {
        CookieHandler currentHandler = CookieHandler.getDefault();
        // The reference comparison skips the call when this manager is already installed; any
        // other default handler is replaced.
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }
}
