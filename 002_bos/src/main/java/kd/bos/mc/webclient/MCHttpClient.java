/*
 * Sends one request per call over a fresh HttpURLConnection. Both get and post go through request,
 * which sets the timeouts and headers, writes any body as UTF-8, reads the reply and disconnects
 * on every path, including failure. Nothing is pooled or retried.
 */
package kd.bos.mc.webclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain HTTP client of the management centre (MC) over java.net: one request, the reply body as
 * UTF-8 text. A reply status outside 2xx is an IOException carrying the status and the body.
 */
public final class MCHttpClient {

    private MCHttpClient() {
    }

    public static String get(String url, Map<String, String> header, int timeoutMillis) throws IOException {
        return request("GET", url, null, header, null, timeoutMillis);
    }

    public static String post(String url, String contentType, Map<String, String> header, String body, int timeoutMillis) throws IOException {
        return request("POST", url, contentType, header, body, timeoutMillis);
    }

    private static String request(String method, String url, String contentType, Map<String, String> header, String body,
            int timeoutMillis) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            // The same value bounds connecting and each read separately, so a slow reply can take
            // longer than timeoutMillis in total.
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);
            // Accept is set before the caller's headers, so a map entry of the same name replaces
            // it.
            con.setRequestProperty("Accept", "application/json");
            if (contentType != null) {
                con.setRequestProperty("Content-Type", contentType);
            }
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    con.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                // Output is enabled only when there is a body; get passes null, so nothing is
                // written.
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = con.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which may be null, and then the
            // reply is empty. A 1xx or 3xx reply is read from the normal stream but still fails
            // the 2xx check below.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String reply = in == null ? "" : read(in);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url + ": " + reply);
            }
            return reply;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it. The bytes are decoded as UTF-8
     * whatever charset the reply declares.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
