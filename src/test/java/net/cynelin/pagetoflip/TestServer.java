package net.cynelin.pagetoflip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import distserver.DistServer;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.PageToFlipDecryptHandler;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.SyncTaskService;

import org.robolectric.Robolectric;

/**
 * Starts the distribution-server stand-in with the sample catalogue once and points the app at
 * it: the HTTP proxy and the ping setting. Also plays the device for the tests.
 */
public class TestServer {
    private static DistServer sServer;

    public static synchronized DistServer start() throws IOException {
        return start(new File("stubs/catalogue"));
    }

    /**
     * As start(), with this catalogue when the stand-in is not running yet.
     */
    public static synchronized DistServer start(File catalogue) throws IOException {
        if (sServer == null)
            sServer = DistServer.start(catalogue, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        System.setProperty("pagetoflip.ping", "ping -c 1 127.0.0.1");
        System.setProperty("pagetoflip.merge", "http://127.0.0.1:" + sServer.getPort() + "/rest");
        return sServer;
    }

    /**
     * Does what the application does at start (the decrypt handler and PageToFlip.init), runs the
     * queued sync as the device would, and waits for its SYNC_FINISHED broadcast.
     */
    public static void sync(Context context) throws Exception {
        start();
        final int[] finished = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished[0]++;
            }
        };
        context.registerReceiver(receiver, new IntentFilter(SyncTaskService.ACTION_SYNC_FINISHED));
        CryptUtils.setDecryptHandler(new PageToFlipDecryptHandler());
        // The queue outlives a test: drop syncs an earlier test's app start queued and never ran.
        while (SyncTaskQueue.getInstance().size() > 0)
            SyncTaskQueue.getInstance().remove();
        PageToFlip.init(context);
        runService(SyncTaskService.class);
        waitFor(() -> finished[0] > 0);
        context.unregisterReceiver(receiver);
    }

    public static void runService(Class<? extends Service> service) {
        Robolectric.buildService(service).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
