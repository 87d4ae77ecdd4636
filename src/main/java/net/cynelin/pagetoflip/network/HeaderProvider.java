/*
 * Keeps one static map of header names to values; addPropertiesToConnection copies every current
 * entry onto a connection.
 */
package net.cynelin.pagetoflip.network;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request headers that every server request carries, such as the access code X-AccessCode.
 */
public class HeaderProvider {
    /**
     * A concurrent map lets any thread change headers while others copy them; a null name or value
     * throws NullPointerException, and adding a name again replaces its value.
     */
    private static final Map<String, String> sHeaders = new ConcurrentHashMap<>();

    public static void addHeaderField(String name, String value) {
        sHeaders.put(name, value);
    }

    public static void removeHeaderField(String name) {
        sHeaders.remove(name);
    }

    public static String getHeaderField(String name) {
        return sHeaders.get(name);
    }

    public static void addPropertiesToConnection(HttpURLConnection connection) {
        // addRequestProperty adds to a header the connection already has rather than replacing it.
        for (Map.Entry<String, String> header : sHeaders.entrySet())
            connection.addRequestProperty(header.getKey(), header.getValue());
    }

    /**
     * The headers as "name: value" lines, for error messages.
     */
    public static String toText() {
        StringBuilder text = new StringBuilder("headers:");
        for (Map.Entry<String, String> header : sHeaders.entrySet())
            text.append('\n').append(header.getKey()).append(": ").append(header.getValue());
        return text.toString();
    }
}
