package net.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Results of an {@link HttpRequest}, all delivered on the main thread. A request ends in exactly
 * one of: onResponse (after onBytes), onResponseError, onServerError, onConnectionError,
 * onIoError or onError.
 */
public interface HttpCallback {

    /** The body of a response with a status below 400, as text (UTF-8). */
    void onResponse(int responseCode, String response);

    /** The same body as raw bytes, just before onResponse. */
    void onBytes(int responseCode, ByteArrayOutputStream bytes);

    /** Percent of the body read so far, when the server gives its length. */
    void onProgress(int progress);

    /** A status from 400 to 499, with the server's reason phrase. */
    void onResponseError(int responseCode, String message);

    /** A status of 500 or more. */
    void onServerError();

    /** The server could not be reached. */
    void onConnectionError(String message);

    /** The connection broke while the body was read. */
    void onIoError(IOException e);

    /** Anything else, e.g. a malformed URL. */
    void onError(Exception e);
}
