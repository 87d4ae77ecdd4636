/*
 * Tests the main screen's start, its catalogue panes and issue downloads, run against the test
 * server. Most tests start through MainScreen.start(), then find views by their text, click them
 * and poll with waitFor while the main looper runs. After each test, settle() drains the sync and
 * login queues and destroys the browser so nothing carries over. Before the class runs, the stub
 * catalogue is copied to a folder, a generated PDF over 1 MB is added to Local, and the server is
 * started on it. dialogButton, which HotspotTest also calls, and startDownload are shared helpers.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start and its catalogue grid, as the launcher opens them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Runs after every test so that a sync, login or browser from this test cannot act during the
     * next one.
     */
    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    /**
     * Taps a button of the dialog fragment shown under this tag, once the dialog is up.
     */
    static void dialogButton(MainScreen screen, String tag, int button) throws Exception {
        // Waits until the fragment is added, then idles once so its dialog is created and shown
        // before the button is looked up.
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        screen.waitFor(() -> fm.findFragmentByTag(tag) != null);
        screen.idle();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(button).performClick();
        // The second idle lets the click's effects run before the caller continues.
        screen.idle();
    }

    @Test
    public void startShowsMenuAndTheFirstTwoRootCategories() throws Exception {
        MainScreen screen = MainScreen.start();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        assertTrue(screen.overlay() instanceof SplitBrowserFragment);
        // The home overlay is tagged with the string "0".
        assertEquals("0", screen.overlay().getTag());
        // News above, Culture below, with their issues.
        assertEquals(1, ((BrowserFragment) fm.findFragmentById(R.id.first)).mCategoryId);
        BrowserFragment second = (BrowserFragment) fm.findFragmentById(R.id.second);
        assertTrue(second instanceof SecondFragment);
        assertEquals(2, second.mCategoryId);
        assertNotNull(MainScreen.find(second.getView(), "Video Special"));
        // Each menu entry must be found among the views that are actually shown.
        for (String item : new String[] {"Home", "My issues", "Bookmark", "Settings", "Imprint", "Help", "Share"})
            assertNotNull(item, screen.find(item));
        assertNull("the shop shows only with a filled cart", screen.find("Cart"));

        // English issues and the sub-category; the German issue is filtered out.
        assertNotNull(screen.find("Local"));
        assertNull(screen.find("Abendausgabe"));
        View cell = screen.cell("Morning Edition");
        // The cell's container turns visible only once the cell has loaded, so the checks below
        // are not made on a blank cell.
        screen.waitFor(() -> cell.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // The cover image's tag is its URL: the cover path with issue id 101 and two numeric
        // parts.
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
        // A category cover replaces the overlay with that category's browser; back must bring the
        // split home back.
        screen.cell("Local").findViewById(R.id.logo).performClick();
        screen.waitFor(() -> screen.find("City Notes") != null);
        assertEquals(3, ((BrowserFragment) screen.overlay()).mCategoryId);
        screen.activity.onBackPressed();
        screen.waitFor(() -> screen.overlay() instanceof SplitBrowserFragment && screen.find("Local") != null);

        screen.cell("Morning Edition").findViewById(R.id.logo).performClick();
        // An issue cover starts the reader with the issue's Document as a parcelable extra.
        Intent reader = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, ((Document) reader.getParcelableExtra("DOCUMENT_KEY")).getId());
    }

    /**
     * The lower pane's one issue fills a single page, which has no indicators: laying it out
     * again asks for no further layout.
     */
    @Test
    public void homeWithASinglePageSettlesOnceTheMenuOpens() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.waitFor(() -> screen.find("Video Special") != null);
        View window = screen.activity.getWindow().getDecorView();
        // The whole window is drawn once so that layout and drawing have run before the menu
        // opens.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        screen.activity.findViewById(R.id.menu_button).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 tasks: a layout that kept asking for another would leave the looper busy
        // past the cap and fail the assertion.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++)
            looper.runOneTask();
        assertTrue(looper.isIdle());
    }

    /**
     * The sample catalogue with a Local issue of more than 1 MB: a page of noise.
     */
    @BeforeClass
    public static void catalogueWithALargeIssue() throws Exception {
        File catalogue = new File("target/large");
        // Files.walk lists each folder before its contents, so copying a folder creates it empty
        // before its files arrive.
        for (Path from : Files.walk(Paths.get("stubs/catalogue")).toArray(Path[]::new)) {
            Path to = catalogue.toPath().resolve(Paths.get("stubs/catalogue").relativize(from));
            // A folder already there from an earlier run is skipped; everything else is copied
            // over what exists.
            if (!Files.isDirectory(to))
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        // 600 × 600 = 360,000 pixels of 3 bytes each is 1,080,000 bytes of colour data, above 1
        // MB.
        BufferedImage noise = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the same noise, and so the same file, on every run.
        Random random = new Random(1);
        // i % 600 is the column and i / 600 the row; i = 601, for example, sets pixel (1, 1).
        for (int i = 0; i < 600 * 600; i++)
            noise.setRGB(i % 600, i / 600, random.nextInt());
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.drawImage(LosslessFactory.createFromImage(pdf, noise), 0, 0, 600, 600);
            }
            // The file name places the issue in Local under id 107, the id the download test
            // checks.
            pdf.save(new File(catalogue, "1 News/3 Local/107 Large Edition.pdf"));
        }
        // Started here once for the whole class, on the copied catalogue.
        TestServer.start(catalogue);
    }

    /**
     * Yes, once the size shows in the download dialog of the issue with this title.
     */
    private static void download(MainScreen screen, String title) throws Exception {
        screen.cell(title).findViewById(R.id.download_button).performClick();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        // The message is checked for a digit, so Yes is tapped only after the size has been filled
        // in.
        screen.waitFor(() -> fm.findFragmentByTag("DIALOG_DOWNLOAD") != null && shadowOf((AlertDialog) ((DialogFragment) fm
                .findFragmentByTag("DIALOG_DOWNLOAD")).getDialog()).getMessage().toString().matches(".*\\d.*"));
        dialogButton(screen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void downloadAsksASecondTimeOffWifiOnlyForAnIssueAboveTheSizeLimit() throws Exception {
        MainScreen screen = MainScreen.start();
        // A small issue needs only one confirmation before it downloads.
        download(screen, "Morning Edition");
        screen.waitFor(() -> Document.get(screen.activity, 101).isDownloaded() && DocumentDownloadManager.getIds().isEmpty());
        screen.waitFor(() -> screen.find("Morning Edition") != null && !screen.shows("Morning Edition", R.id.download_button));

        screen.cell("Local").findViewById(R.id.logo).performClick();
        screen.waitFor(() -> screen.find("Large Edition") != null);
        download(screen, "Large Edition");
        DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("DIALOG_DOWNLOAD");
        // After the first Yes on the large issue, the same tag now shows a second question holding
        // the size limit, formatted with 1.
        assertEquals(screen.activity.getString(R.string.browser_download_filesize_confirm_message_s, 1),
                shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
        // Nothing is queued until that second question is answered.
        assertTrue(DocumentDownloadManager.getIds().isEmpty());
        dialogButton(screen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
        screen.waitFor(() -> Document.get(screen.activity, 107).isDownloaded() && DocumentDownloadManager.getIds().isEmpty());
    }

    /**
     * A download of issue 101 that has not read anything yet, and the cell that shows its progress.
     */
    static DocumentDownloadTask startDownload(MainScreen screen) throws Exception {
        return startDownload(screen, 101, "Morning Edition");
    }

    /**
     * The same for the issue with this id and title, without a login.
     */
    static DocumentDownloadTask startDownload(MainScreen screen, long id, String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built directly rather than through the dialog; adding it to the manager is what switches
        // the cell to its progress view.
        DocumentDownloadTask task = new DocumentDownloadTask(context, id, Document.get(context, id).getZipUrl(),
                context.getContentResolver(), context.getPackageName() + ".documents", null, null, "", 1);
        // The task is not run here, so the caller decides when it reads and on which thread.
        DocumentDownloadManager.add(id, task);
        screen.waitFor(() -> screen.shows(title, R.id.progressView));
        return task;
    }

    @Test
    public void downloadShowsProgressInTheCell() throws Exception {
        MainScreen screen = MainScreen.start();
        DocumentDownloadTask task = startDownload(screen);
        TextView percentage = (TextView) screen.cell("Morning Edition").findViewById(R.id.perc);
        // The task runs on its own thread while waitFor keeps the main looper going, so each
        // progress update reaches the cell.
        new Thread(task).start();
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty());
        assertEquals("100%", percentage.getText().toString());
        // After finishing, the cell drops its progress view.
        screen.waitFor(() -> screen.find("Morning Edition") != null && !screen.shows("Morning Edition", R.id.progressView));
        assertTrue(Document.get(screen.activity, 101).isDownloaded());
    }

    @Test
    public void refusedDownloadIsToldOnceThoughAnotherDownloadLaidTheGridOutAgain() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.waitFor(() -> screen.find("Art Quarterly") != null);
        // Art Quarterly is paid: without a login or a purchase the server refuses its zip.
        DocumentDownloadTask paid = startDownload(screen, 104, "Art Quarterly");
        DocumentDownloadTask other = startDownload(screen);
        // Both tasks run on the test thread: the paid one is refused, and the other is cancelled
        // first and then run.
        paid.run();
        other.cancel();
        other.run();
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty());
        // The refusal must be shown as exactly one toast, although the other download also ended
        // while it was pending.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(screen.activity.getString(R.string.downloader_subscription_download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coverDropsTheDescriptionTheServerCleared() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.waitFor(() -> screen.find("Local") != null);
        screen.cell("Local").findViewById(R.id.logo).performClick();
        screen.waitFor(() -> screen.find("City Notes") != null);
        TextView description = (TextView) screen.cell("City Notes").findViewById(R.id.description);
        assertTrue(description.length() > 0);
        ContentValues cleared = new ContentValues();
        cleared.put("description", "");
        // An empty description is written for document 103 through the app's content provider, as
        // a sync clearing it would write it.
        screen.activity.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/103"),
                cleared, null, null);
        // The cell already shown must empty its description without being opened again.
        screen.waitFor(() -> description.length() == 0);
    }

    /**
     * My issues chosen before the home's categories have loaded.
     */
    @Test
    public void homeLeftBeforeItsCategoriesLoad() throws Exception {
        TestServer.start();
        MainScreen screen = new MainScreen();
        // Only create and start run, so the home's categories have not loaded yet.
        screen.controller = Robolectric.buildActivity(CategoryBrowser.class).create().start();
        screen.activity = screen.controller.get();
        FragmentManager fm = screen.activity.getSupportFragmentManager();
        // Executes the pending fragment transactions at once, so the split home is in place before
        // My issues is chosen.
        fm.executePendingTransactions();
        assertTrue(screen.overlay() instanceof SplitBrowserFragment);
        // My issues is chosen through the menu handler before the activity resumes.
        screen.activity.menuItemHandler.handleOnClick(screen.activity.getResources().getInteger(R.integer.id_documents));
        fm.executePendingTransactions();
        screen.controller.resume().visible();
        screen.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
        // Once the sync drains, My issues must still be the overlay; the late catalogue must not
        // put the home back.
        assertTrue(screen.overlay() instanceof MyDocumentsFragment);
        screen.activity.onBackPressed();
        // Back returns to the home, which then shows its issues.
        screen.waitFor(() -> screen.find("Morning Edition") != null);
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
        // The sync error dialog fragment is tagged with its class name; the wait ends once it is
        // added.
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
