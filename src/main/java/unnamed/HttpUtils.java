/*
 * Sends blocking one-shot HTTP requests with HttpURLConnection and turns each reply into a
 * Response of status, headers and body bytes. request is the core: post wraps it for form posts
 * and reduces the reply to text or null, and fetchBitmap wraps it for GETs and hands a decoded
 * Bitmap or a failure code to the callback on the calling thread. download streams a GET straight
 * into a file instead of memory, and readAll drains a body stream into an array. Every request
 * uses the same connect and read timeouts and disconnects its connection before returning.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Plain HTTP(S) calls straight to the server, for what cannot go through the push connection.
 * HTTPS uses the platform's default trust.
 */
public final class HttpUtils {

    /**
     * Milliseconds: 10 s to connect and 30 s between reads, used by both request and download.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private HttpUtils() {
    }

    /**
     * Adds nothing to ApiClient.FetchCallback, so any implementation of that interface's methods
     * serves here.
     */
    public interface FetchCallback extends ApiClient.FetchCallback {
    }

    /** Status, headers and body of one reply. */
    static final class Response {
        final int code;
        final Map<String, List<String>> headers;
        final byte[] body;

        Response(int code, Map<String, List<String>> headers, byte[] body) {
            this.code = code;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Matches the name case-insensitively and returns only the first value. Null keys are
         * skipped because getHeaderFields lists the status line under a null key.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /**
         * Always decodes as UTF-8, whatever charset the reply declares.
         */
        String text() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Posts the pairs form-encoded and returns the reply text for a 2xx status, otherwise null.
     */
    public static String post(List<NameValuePair> params, String url) {
        try {
            // Pairs become a "k=v&k2=v2" body with percent-encoded UTF-8, sent as bytes of the
            // same charset.
            byte[] form = URLEncodedUtils.format(params, "UTF-8").getBytes(StandardCharsets.UTF_8);
            Response response = request("POST", url, null, form, "application/x-www-form-urlencoded");
            // Any 2xx counts as success, e.g. 201 or 204; a 204 gives the empty string, since
            // request never returns a null body.
            if (response.code >= 200 && response.code < 300) {
                return response.text();
            }
            FileLogger.warn("post " + url + " status " + response.code);
        } catch (IOException e) {
            FileLogger.warn("post " + url + " failed: " + e);
        }
        return null;
    }

    /**
     * Loads and decodes an image on the calling thread. A status other than 200 is reported with
     * that status; an I/O error or undecodable data with -1.
     */
    public static void fetchBitmap(String url, FetchCallback callback) {
        Response response;
        try {
            response = request("GET", url, null, null, null);
        } catch (IOException e) {
            FileLogger.warn("fetchBitmap " + url + " failed: " + e);
            callback.onFailure(-1, null);
            return;
        }
        // Only exactly 200 is decoded. A 304 or 206 reaches the callback as a failure carrying
        // that code.
        if (response.code != 200) {
            callback.onFailure(response.code, null);
            return;
        }
        // The body is never null here, because request substitutes an empty array. Empty or
        // non-image bytes make decodeByteArray return null, which is reported as -1.
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
        if (bitmap == null) {
            callback.onFailure(-1, null);
        } else {
            callback.onSuccess(bitmap);
        }
    }

    /**
     * One request. headers may be null; body is sent when not null, with contentType. Any status
     * is returned; only a failed connection throws.
     */
    static Response request(String method, String url, Map<String, String> headers, byte[] body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // Output is enabled only when there is a body. setFixedLengthStreamingMode sends a
            // Content-Length of body.length and streams the bytes rather than buffering them.
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // Sends the request if it was not sent yet, and blocks until the status line arrives.
            int code = conn.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so those bodies are read from
            // the error stream. That stream can be null, which becomes an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            return new Response(code, conn.getHeaderFields(), data);
        } finally {
            // Runs after the body has been fully read, on success or on exception.
            conn.disconnect();
        }
    }

    /**
     * GETs url into file. Returns the status; the file is written only for 200, and removed again
     * when the copy fails.
     */
    static int download(String url, File file) throws IOException {
        // No method is set, so this is a GET. The status is read before any file is touched.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Any status but 200 returns without creating the directory or the file.
            if (code != 200) {
                return code;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                out.close();
                file.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }
            return code;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream, and closes the stream even when a read throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
