/*
 * Builds and runs one request for an access token. Each task holds the request URL, formed from
 * the API key, and an optional Basic authorization value. That value is either read back from the
 * default shared preferences or built from an email and password and saved there first. execute
 * returns at once and does the request on a new thread, so the Callbacks methods run on that
 * thread. onSuccess gets the whole response body on status 200, and onError gets an
 * HttpResponseException for any other status or the IOException of a failed connection.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.squareup.tape.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import net.cynelin.pagetoflip.PageToFlip;

public class LoginTask implements Task<LoginTask.Callbacks> {
    public static final String PREF_KEY_LOGIN = "net.cynelin.pagetoflip.LOGIN";
    public static final String PREF_KEY_ACCESS_TOKEN = "net.cynelin.pagetoflip.ACCESS_TOKEN";
    private static final String LOGIN_URL = "http://content.publisher.example/rest/publication/accesstoken/%s";
    private final String mUrl;
    private final String mLoginEncoded;

    private LoginTask(String apiKey, String loginEncoded) {
        // The %s in LOGIN_URL is replaced by the API key, which becomes the last path segment.
        mUrl = String.format(LOGIN_URL, apiKey);
        mLoginEncoded = loginEncoded;
    }

    public static LoginTask newInstance(Context context) {
        // With no login saved, the value is null and the request goes out without an Authorization
        // header.
        String loginEncoded = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_LOGIN, null);
        return new LoginTask(PageToFlip.getApiKey(), loginEncoded);
    }

    public static LoginTask newInstance(Context context, String email, String password) {
        String loginEncoded = encode(email, password);
        // The value is saved under PREF_KEY_LOGIN so the one-argument factory can later rebuild
        // the same request, as the sync service does after a 401.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_LOGIN, loginEncoded)
                .commit();
        return new LoginTask(PageToFlip.getApiKey(), loginEncoded);
    }

    private static String encode(String email, String password) {
        String login = email + ":" + password;
        // Example: email "a" and password "b" give "a:b", Base64 "YTpi" and the header value
        // "Basic YTpi"; NO_WRAP keeps the result on one line, as a header value needs.
        return "Basic " + new String(Base64.encode(login.getBytes(), Base64.NO_WRAP));
    }

    @Override
    public void execute(final Callbacks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("LoginTask");
                HttpURLConnection con = null;
                try {
                    con = HttpURLConnectionFactory.createConnection(mUrl);
                    // Both timeouts are 10 seconds, and a timeout surfaces as an IOException that
                    // goes to onError.
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    if (mLoginEncoded != null)
                        con.addRequestProperty("Authorization", mLoginEncoded);
                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        // "\\A" makes the scanner return the whole stream as one token
                        Scanner scanner = new Scanner(in).useDelimiter("\\A");
                        String responseBody = scanner.hasNext() ? scanner.next() : "";
                        callback.onSuccess(responseBody);
                    } else {
                        callback.onError(new HttpResponseException(status));
                    }
                } catch (final IOException e) {
                    callback.onError(e);
                } finally {
                    // Runs on every path, and is skipped only when createConnection failed and con
                    // is still null.
                    if (con != null) con.disconnect();
                }

            }
        }).start();
    }

    interface Callbacks {
        void onSuccess(String accessToken);

        void onError(Throwable t);
    }
}
