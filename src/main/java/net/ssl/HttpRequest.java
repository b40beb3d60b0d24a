/*
 * Runs a GET on its own thread and reports the outcome through the HttpCallback set beforehand.
 * execute starts the thread, and get opens the connection and sorts the status code into one
 * outcome. For a success it then reads the body in 8 KB chunks while posting progress. Every
 * callback call is wrapped in a Runnable and posted to the main looper's Handler, so callers touch
 * their UI only from the main thread. The callback must be set before execute, because results are
 * dropped while it is null.
 */
package net.ssl;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP GET, run on a background thread; the callback is called on the main thread.
 */
public class HttpRequest {

    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 15 s.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Handler mainHandler;
    /**
     * Not final, and read only when a result is posted, so it must be set before execute.
     */
    private HttpCallback callback;

    public HttpRequest(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call starts a new thread; several calls share one callback and may finish in any order.
     */
    public void execute(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                get(url);
            }
        }, "HttpRequest").start();
    }

    private void get(String url) {
        final HttpURLConnection connection;
        final int responseCode;
        try {
            // openConnection does not connect yet; getResponseCode below connects, sends the
            // request and waits for the status.
            connection = (HttpURLConnection) new URL(encodeIllegalCharacters(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            responseCode = connection.getResponseCode();
        } catch (final IOException e) {
            // MalformedURLException is itself an IOException, so it has to be singled out here or
            // a bad URL would be reported as a connection failure.
            if (e instanceof MalformedURLException) {
                post(new Runnable() { public void run() { callback.onError(e); } });
            } else {
                post(new Runnable() { public void run() { callback.onConnectionError(e.getMessage()); } });
            }
            return;
        } catch (final Exception e) {
            post(new Runnable() { public void run() { callback.onError(e); } });
            return;
        }

        try {
            // Tested before the 4xx branch because a 503 would also pass the >= 400 test.
            if (responseCode >= 500) {
                post(new Runnable() { public void run() { callback.onServerError(); } });
                return;
            }
            if (responseCode >= 400) {
                // Read on this thread because the finally block disconnects before the posted
                // Runnable runs.
                final String message = connection.getResponseMessage();
                post(new Runnable() { public void run() { callback.onResponseError(responseCode, message); } });
                return;
            }

            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The length is -1 when the server does not send one, and then no progress is posted.
            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    if (length > 0) {
                        // 100L keeps the product in long range: with int, 100 * size overflows
                        // once about 21 MB have been read. For example, 4096 of 8192 bytes gives
                        // 50.
                        final int percent = (int) (100L * body.size() / length);
                        // Posts only when the whole percent changes, so a large body gives about
                        // 101 posts instead of one per chunk.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            post(new Runnable() { public void run() { callback.onProgress(percent); } });
                        }
                    }
                }
            } finally {
                input.close();
            }
            final String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // Both calls run in one Runnable, so onBytes always comes directly before onResponse
            // and gets the same buffer.
            post(new Runnable() {
                public void run() {
                    callback.onBytes(responseCode, body);
                    callback.onResponse(responseCode, text);
                }
            });
        } catch (final IOException e) {
            post(new Runnable() { public void run() { callback.onIoError(e); } });
        } finally {
            // Also runs after the 4xx and 5xx returns, because finally runs on return.
            connection.disconnect();
        }
    }

    /**
     * Percent-encodes the characters that may not stand as they are in a URL (such as the '|'
     * between locations), as Android's HTTP stack does before sending.
     */
    private static String encodeIllegalCharacters(String url) {
        // Works on the UTF-8 bytes, so a non-ASCII character becomes one %XX per byte; a space
        // becomes %20 and '|' becomes %7C. '%' itself is not encoded, so existing escapes pass
        // through unchanged.
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // <= 0x20 covers control characters and the space; >= 0x7f covers DEL and every byte
            // of a multi-byte character.
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.append('%').append(String.format("%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    /**
     * Nothing is queued while no callback is set, which is why setCallback must come first.
     */
    private void post(Runnable runnable) {
        if (callback != null) {
            mainHandler.post(runnable);
        }
    }
}
