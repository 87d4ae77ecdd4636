package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start and its catalogue grid, as the launcher opens them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    /**
     * Taps a button of the dialog fragment shown under this tag, once the dialog is up.
     */
    static void dialogButton(MainScreen screen, String tag, int button) throws Exception {
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        screen.waitFor(() -> fm.findFragmentByTag(tag) != null);
        screen.idle();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(button).performClick();
        screen.idle();
    }

    @Test
    public void startShowsMenuAndTheFirstTwoRootCategories() throws Exception {
        MainScreen screen = MainScreen.start();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        assertTrue(screen.overlay() instanceof SplitBrowserFragment);
        assertEquals("0", screen.overlay().getTag());
        // The import category (sort key -1) comes first, then News.
        assertEquals(-1, ((BrowserFragment) fm.findFragmentById(R.id.first)).mCategoryId);
        BrowserFragment second = (BrowserFragment) fm.findFragmentById(R.id.second);
        assertTrue(second instanceof SecondFragment);
        assertEquals(1, second.mCategoryId);
        for (String item : new String[] {"Home", "My issues", "Bookmark", "Settings", "Imprint", "Help", "Share"})
            assertNotNull(item, screen.find(item));
        assertNull("the shop shows only with a filled cart", screen.find("Cart"));

        // English issues and the sub-category; the German issue is filtered out.
        assertNotNull(screen.find("Local"));
        assertNull(screen.find("Abendausgabe"));
        View cell = screen.cell("Morning Edition");
        screen.waitFor(() -> cell.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertTrue(((String) cell.findViewById(R.id.logo).getTag()).matches("http://dist.example/rest/cover/101/\\d+/\\d+"));
        assertTrue(cell.findViewById(R.id.download_button).isShown());
        assertFalse(cell.findViewById(R.id.buy_button).isShown());

        // A paid issue offers Buy instead.
        screen.waitFor(() -> screen.find("Art Quarterly") != null);
        View paid = screen.cell("Art Quarterly");
        screen.waitFor(() -> paid.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertTrue(paid.findViewById(R.id.buy_button).isShown());
        assertFalse(paid.findViewById(R.id.download_button).isShown());
    }

    @Test
    public void coversOpenTheirCategoryOnTheBackStackOrTheirIssue() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.cell("Local").findViewById(R.id.logo).performClick();
        screen.waitFor(() -> screen.find("City Notes") != null);
        assertEquals(3, ((BrowserFragment) screen.overlay()).mCategoryId);
        screen.activity.onBackPressed();
        screen.waitFor(() -> screen.overlay() instanceof SplitBrowserFragment && screen.find("Local") != null);

        screen.cell("Morning Edition").findViewById(R.id.logo).performClick();
        Intent reader = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, ((Document) reader.getParcelableExtra("DOCUMENT_KEY")).getId());
    }

    @Test
    public void downloadButtonAsksAndDownloads() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.cell("Morning Edition").findViewById(R.id.download_button).performClick();
        // Off Wi-Fi the dialog warns about the size first, and the second Yes downloads.
        dialogButton(screen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
        dialogButton(screen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
        screen.waitFor(() -> Document.get(screen.activity, 101).isDownloaded() && DocumentDownloadManager.getIds().isEmpty());
        screen.waitFor(() -> screen.find("Morning Edition") != null && !screen.shows("Morning Edition", R.id.download_button));
    }

    /**
     * A download of issue 101 that has not read anything yet, and the cell that shows its progress.
     */
    private static DocumentDownloadTask startDownload(MainScreen screen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DocumentDownloadTask task = new DocumentDownloadTask(context, 101, Document.get(context, 101).getZipUrl(),
                context.getContentResolver(), context.getPackageName() + ".documents", null, null, "", 1);
        DocumentDownloadManager.add(101, task);
        screen.waitFor(() -> screen.shows("Morning Edition", R.id.progressView));
        return task;
    }

    @Test
    public void downloadShowsProgressInTheCell() throws Exception {
        MainScreen screen = MainScreen.start();
        DocumentDownloadTask task = startDownload(screen);
        TextView percentage = (TextView) screen.cell("Morning Edition").findViewById(R.id.perc);
        new Thread(task).start();
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty());
        assertEquals("100%", percentage.getText().toString());
        screen.waitFor(() -> screen.find("Morning Edition") != null && !screen.shows("Morning Edition", R.id.progressView));
        assertTrue(Document.get(screen.activity, 101).isDownloaded());
    }

    @Test
    public void runningDownloadCanBeStopped() throws Exception {
        MainScreen screen = MainScreen.start();
        DocumentDownloadTask task = startDownload(screen);
        screen.cell("Morning Edition").findViewById(R.id.progressView).performClick();
        dialogButton(screen, "DIALOG_STOP_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
        task.run();
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty());
        screen.waitFor(() -> screen.shows("Morning Edition", R.id.download_button));
        assertFalse(Document.get(screen.activity, 101).isDownloaded());
    }

    @Test
    public void failedFirstSyncShowsTheSyncError() throws Exception {
        TestServer.start();
        // A proxy port where nothing listens: the catalogue cannot be loaded.
        System.setProperty("http.proxyPort", "1");
        MainScreen screen = new MainScreen();
        screen.activity = Robolectric.buildActivity(CategoryBrowser.class).setup().get();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        screen.waitFor(() -> fm.findFragmentByTag(SyncErrorDialogFragment.class.getName()) != null);
        fm.executePendingTransactions();
        TextView message = (TextView) ((DialogFragment) fm.findFragmentByTag(SyncErrorDialogFragment.class.getName()))
                .getDialog().findViewById(android.R.id.message);
        assertEquals(screen.activity.getString(R.string.common_sync_error), message.getText().toString());
        // The sync that failed for want of a connection waits for the connection, and its error
        // for the next sync; neither outlives the test.
        SyncTaskQueue.getInstance().remove();
        SyncTaskQueue.getInstance().onSuccess();
        TestServer.start();
    }
}
