package net.cynelin.pagetoflip.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's HTTP connections. Callers add their own timeouts and headers.
 */
public class HttpURLConnectionFactory {

    public static HttpURLConnection createConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
