/*
 * Fetches the publication data for the API key in one background request. execute starts a thread
 * that first checks reachability with ping. It then opens a connection carrying the headers from
 * HeaderProvider and hands the whole body, plus the extras given to the factory, to onSuccess. A
 * failed ping becomes a SocketTimeoutException and a non-200 status an HttpResponseException, so
 * the service can tell network trouble from a server answer.
 */
package net.cynelin.pagetoflip.network;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.squareup.tape.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Scanner;

import net.cynelin.pagetoflip.PageToFlip;

public class SyncTask implements Task<SyncTask.Callbacks> {
    private static final String SYNC_URL = "http://content.publisher.example/rest/publication/load/%s";
    private final String mUrl;
    /**
     * Extras play no part in the request. They are handed to onSuccess as given, and are null from
     * the no-argument factory.
     */
    private final Bundle mExtras;

    public static SyncTask newInstance() {
        return new SyncTask(PageToFlip.getApiKey(), null);
    }

    public static SyncTask newInstance(Bundle extras) {
        return new SyncTask(PageToFlip.getApiKey(), extras);
    }

    private SyncTask(String apiKey, Bundle extras) {
        mUrl = String.format(SYNC_URL, apiKey);
        mExtras = extras;
    }

    @Override
    public void execute(final Callbacks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("SyncTask", "Synchronizing documents");
                Thread.currentThread().setName("SyncTask");
                HttpURLConnection con = null;
                try {
                    // The check runs before any connection is opened, so an unreachable network
                    // fails early and takes the same onError path as other IOExceptions.
                    if (!ping())
                        throw new SocketTimeoutException("can not ping google dns");

                    con = HttpURLConnectionFactory.createConnection(mUrl);
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    HeaderProvider.addPropertiesToConnection(con);
                    int status = con.getResponseCode();
                    // Any status other than 200, such as 401, ends here without reading the body.
                    if (status != HttpURLConnection.HTTP_OK)
                        throw new HttpResponseException(status);

                    InputStream in = con.getInputStream();
                    // "\\A" makes the scanner return the whole stream as one token
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    String responseBody = scanner.hasNext() ? scanner.next() : "";
                    callback.onSuccess(responseBody, mExtras);
                } catch (final IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                } finally {
                    if (con != null) con.disconnect();
                }

            }
        }).start();
    }

    // Checks connectivity with a single ping; most Samsung devices skip the check and count as online.
    private boolean ping() throws IOException {
        if ("samsung".equals(Build.MANUFACTURER)
                && !"GT-I8190N".equals(Build.MODEL)
                && !"Nexus 10".equals(Build.MODEL))
            return true;

        // Runtime.exec splits the command on whitespace. The system property pagetoflip.ping
        // replaces the default command, whose single packet makes ping exit with 0 only when a
        // reply arrives.
        Runtime runtime = Runtime.getRuntime();
        try {

            Process mIpAddrProcess = runtime.exec(System.getProperty("pagetoflip.ping", "/system/bin/ping -c 1 8.8.8.8"));
            // waitFor blocks this worker thread until ping ends.
            int mExitValue = mIpAddrProcess.waitFor();
            // Releases the ended process's pipes.
            mIpAddrProcess.destroy();
            return mExitValue == 0;
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            return false;
        }
    }

    public interface Callbacks {
        void onSuccess(String responseJson, Bundle extras);

        void onError(Throwable t);
    }
}
