/*
 * Carries the HTTP status code of a failed answer next to the usual IOException message and cause,
 * so code that catches IOException can read getResponseCode; the one-argument form builds its
 * message from the code, as "response code 403".
 */
package net.cynelin.pagetoflip.network;

import java.io.IOException;

/**
 * A server answer with an error status, such as 401 or 403.
 */
public class HttpResponseException extends IOException {
    private final int mResponseCode;

    public HttpResponseException(int responseCode) {
        this("response code " + responseCode, responseCode);
    }

    public HttpResponseException(String message, int responseCode) {
        super(message);
        mResponseCode = responseCode;
    }

    public HttpResponseException(String message, int responseCode, Throwable cause) {
        super(message, cause);
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
