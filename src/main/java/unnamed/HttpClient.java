/*
 * Sends the POST synchronously, so the caller blocks for as long as the connect and read timeouts
 * allow. An IOException from any step goes to onFailure. Otherwise onResponse gets the status code
 * and the body text. The connection is disconnected either way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body on the calling thread and hands the answer, or the failure, to a TaskWrapper.
 * The system property syvero.http.base (for example http://127.0.0.1:8080) replaces the URL's
 * scheme, host and port.
 */
public final class HttpClient {
    private HttpClient() {
    }

    public static void post(String url, String body, TaskWrapper callback) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String base = System.getProperty("syvero.http.base", "");
            if (!base.isEmpty()) {
                // getFile keeps only the path and query, so a URL with path /a/b?c=1 becomes the
                // base followed by /a/b?c=1; a base ending in a slash would give a double slash.
                target = new URL(base + target.getFile());
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            // Each timeout is 10 s, one for connecting and one for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream ends the body before getResponseCode sends the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes 400 and up read the error stream, which can be null; in that case an empty
            // body is passed on.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(answer);
                }
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            callback.onResponse(code, answer.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException e) {
            // getResponseCode and getInputStream also throw IOException, so a failed connect or a
            // timeout ends up here rather than in onResponse.
            callback.onFailure(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
