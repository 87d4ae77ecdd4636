/*
 * Drives each item of the reader's menu through Robolectric. A test syncs the sample catalogue
 * with TestServer, lets ReaderTest's click handlers build the reader's intent for an issue, starts
 * CurlActivity, taps a menu caption and then checks the overlay fragment, the current pages,
 * started intents, bookmark rows or download requests. The ReaderTest instance holds the one
 * reader controller and the browser host, and MainScreen supplies waitFor and lookup by caption.
 * Export tests go through three helpers in order: export selects pages and presses download,
 * finish ends a request with a status and broadcasts it, and offered reads the chooser that
 * follows.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.AllDocumentsTextSearchHelper;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's menu items, in a reader opened from the browser's click on the sample catalogue
 * (101: three pages, contents on page 2; 104: private).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
    /**
     * Application context used to read the catalogue, the bookmarks provider and the download
     * service.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Used as a helper, not run as a test here: its click and start fill mHost and mReader, which
     * this class reads and tears down.
     */
    private final ReaderTest mReaders = new ReaderTest();
    private final MainScreen mDevice = new MainScreen();

    @After
    public void tearDown() {
        // The all-documents search test never starts a reader, so mReader stays null there and
        // ReaderTest's tearDown must not run.
        if (mReaders.mReader != null)
            mReaders.tearDown();
    }

    /**
     * Syncs the catalogue first so Document.get finds the id, then opens the issue at this
     * zero-based page as the browser would; start returns only once the progress view is gone.
     */
    private CurlActivity open(long id, int page) throws Exception {
        TestServer.sync(mContext);
        return mReaders.start(mReaders.click(Document.get(mContext, id), page));
    }

    /**
     * The menu's item with this caption, the menu shown; null when it has none.
     */
    private static View item(CurlActivity reader, String caption) {
        // The menu button is pressed only while the menu table is hidden, so looking up several
        // items in a row does not press it again.
        if (reader.findViewById(R.id.custom_menu_table).getVisibility() != View.VISIBLE)
            reader.findViewById(R.id.menu_button).performClick();
        // Returns the caption's parent rather than the TextView, because that row is what gets
        // clicked and it also holds the item's counter view.
        TextView title = MainScreen.find(reader.findViewById(R.id.menuView), caption);
        return title == null ? null : (View) title.getParent();
    }

    private static void tap(CurlActivity reader, String caption) {
        item(reader, caption).performClick();
        // Runs what the click posted on the main looper before the caller inspects the overlay or
        // the pages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when the overlay container holds no fragment, which is how the tests see that an
     * overlay has closed.
     */
    private static View overlay(CurlActivity reader) {
        return reader.getSupportFragmentManager().findFragmentById(R.id.overlay) == null ? null
                : reader.getSupportFragmentManager().findFragmentById(R.id.overlay).getView();
    }

    /**
     * Zero-based indices of the visible pages: one entry in portrait, two for a landscape spread.
     */
    private static int[] pages(CurlActivity reader) {
        return ReaderTest.fragment(reader).getCurrentPages();
    }

    @Test
    public void thumbnailsShowSpreadsAndTurnToTheTappedPage() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Pages");
        GridView grid = overlay(reader).findViewById(R.id.grid);
        // Three pages give two rows: page 1 stands alone on the right with an invisible left slot,
        // and row two pairs pages 2 and 3.
        assertEquals(2, grid.getChildCount());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.left).getVisibility());
        assertEquals("3", ((TextView) grid.getChildAt(1).findViewById(R.id.tSeitenNummerRight)).getText().toString());
        ImageView third = grid.getChildAt(1).findViewById(R.id.ticon_imageRight);
        // The thumbnail image is set later than the row, so the click waits until it has a
        // drawable.
        mDevice.waitFor(() -> third.getDrawable() != null);
        third.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Labels count from one and current pages from zero, so the thumbnail labelled 3 turns to
        // index 2, and the overlay closes.
        assertArrayEquals(new int[]{2}, pages(reader));
        assertNull(overlay(reader));
    }

    @Test
    public void contentsTurnsToTheContentsPage() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Contents");
        // Index 1 is the second page.
        assertArrayEquals(new int[]{1}, pages(reader));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void searchShowsHitsWithSnippetsTurnsToATappedResultAndFindsNoMissingWord() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Search");
        ((EditText) overlay(reader).findViewById(R.id.search_text)).setText("MORNING");
        GridView grid = overlay(reader).findViewById(R.id.grid);
        // Results arrive asynchronously, one row per page with a hit: three rows for the three
        // pages.
        mDevice.waitFor(() -> grid.getChildCount() == 3);
        // The counter on the menu item shows the total number of hits, 7, not the number of rows.
        assertEquals("7", ((TextView) item(reader, "Search").findViewById(R.id.counter)).getText().toString());
        View second = grid.getChildAt(1);
        assertEquals("2", ((TextView) second.findViewById(R.id.tSeitenNummer)).getText().toString());
        // The snippet is the first TextView in the result's text layout; it starts with an
        // ellipsis and ends in the matched text's surroundings.
        Spanned snippet = (Spanned) ((TextView) ((LinearLayout) second.findViewById(R.id.tText)).getChildAt(0)).getText();
        assertEquals("...storm Morning Edition - 2 / 3 The news of the morning", snippet.toString());
        ForegroundColorSpan highlight = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
        // The single colour span covers exactly the hit as it appears on the page, in its original
        // case.
        assertEquals("Morning", snippet.subSequence(snippet.getSpanStart(highlight), snippet.getSpanEnd(highlight)).toString());
        assertEquals(mContext.getResources().getColor(R.color.default_highlight), highlight.getForegroundColor());
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second row is page 2, so tapping it turns to index 1 and closes the search overlay.
        assertArrayEquals(new int[]{1}, pages(reader));
        assertNull(overlay(reader));

        tap(reader, "Search");
        ((EditText) overlay(reader).findViewById(R.id.search_text)).setText("zebra");
        // A word with no hits hides the counter (GONE) rather than showing zero, and leaves the
        // result grid empty.
        mDevice.waitFor(() -> item(reader, "Search").findViewById(R.id.counter).getVisibility() == View.GONE);
        assertEquals(0, ((GridView) overlay(reader).findViewById(R.id.grid)).getChildCount());
    }

    @Test
    public void allDocumentsSearchFindsThePagesOfSeveralIssues() throws Exception {
        TestServer.sync(mContext);
        List<String> found = new ArrayList<>();
        // The callback records each hit as "documentId:page"; the search runs over the three
        // listed issues.
        new AllDocumentsTextSearchHelper(mContext, (text, document, page, searchPage) -> found.add(document.getId() + ":" + page))
                .search("2 / ", Arrays.asList((Item) Document.get(mContext, 101), Document.get(mContext, 102), Document.get(mContext, 105)));
        // Hits come from asynchronous work in no fixed order, hence the wait for all three and the
        // sort before comparing.
        mDevice.waitFor(() -> found.size() == 3);
        Collections.sort(found);
        // Each issue's second page, index 1, holds the text "2 / " in its footer.
        assertEquals("[101:1, 102:1, 105:1]", found.toString());
    }

    @Test
    public void bookmarkStoresTheVisiblePages() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        // In landscape, page index 1 opens as the spread [1, 2], and the bookmark stores one row
        // for each visible page.
        CurlActivity reader = open(101, 1);
        tap(reader, "Bookmark");
        mDevice.waitFor(() -> bookmarks().equals("101:1 101:2 "));
    }

    /**
     * Lists the bookmark rows ordered by page as "documentId:page ", each followed by a space; an
     * empty string when there are none.
     */
    private String bookmarks() {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.bookmarks"),
                new String[]{"documentId", "pageNumber"}, null, null, "pageNumber");
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext())
            rows.append(cursor.getLong(0)).append(':').append(cursor.getInt(1)).append(' ');
        cursor.close();
        return rows.toString();
    }

    @Test
    public void shareSendsTheIssueLinkButNotForAPrivateIssue() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Share");
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the issue's public link, built from its id.
        assertEquals("http://content.publisher.example/share/issue-101", send.getStringExtra(Intent.EXTRA_TEXT));
        // mReaders holds a single controller, so the first reader is torn down before a second one
        // is opened.
        mReaders.tearDown();

        // A private issue starts no activity from the click; it shows the purchase dialog, whose
        // preview button then starts the reader.
        assertNull(mReaders.click(Document.get(mContext, 104), 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) mReaders.mHost.getSupportFragmentManager().findFragmentByTag(OnDocumentPurchaseClickHandler.DIALOG_PURCHASE))
                .getDialog().findViewById(R.id.preview).performClick();
        reader = mReaders.start(shadowOf(mReaders.mHost).getNextStartedActivity());
        assertNotNull(item(reader, "Pages"));
        // The previewed private issue still has the Pages item but no Share item.
        assertNull(item(reader, "Share"));
    }

    @Test
    public void tutorialOpensInTheOverlayAndHomeGoesBackToTheBrowser() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Help");
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof TutorialFragment);
        // Back leaves the tutorial overlay before Home is tapped from the menu.
        reader.onBackPressed();
        tap(reader, "Home");
        Intent home = shadowOf(reader).getNextStartedActivity();
        assertEquals(CategoryBrowser.class.getName(), home.getComponent().getClassName());
        // Home starts the browser with CLEAR_TOP and finishes the reader.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(reader.isFinishing());
    }

    /**
     * The download manager as it is once each download has ended in the file it was asked for, with
     * the status that finish gave it.
     */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Answers a query with one row for the first requested id only: the request's title, its
         * destination path, a fixed size of 1000 bytes and the status that finish set.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The query's ids are readable only through its shadow; the matching request is then
            // fetched from this shadow manager.
            ShadowRequest request = Shadow.extract(getRequest(((ShadowQuery) Shadow.extract(query)).getIds()[0]));
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS});
            cursor.addRow(new Object[]{request.getTitle(), request.getDestination().getPath(), 1000, request.getStatus()});
            return cursor;
        }
    }

    /**
     * Shadow of the request with the highest id, count minus one, or null before anything has been
     * enqueued.
     */
    private ShadowRequest lastDownload() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        return manager.getRequestCount() == 0 ? null : shadowOf(manager.getRequest(manager.getRequestCount() - 1));
    }

    /**
     * Ends this download with this status and tells the app, as the download manager does.
     */
    private void finish(ShadowRequest download, int status) {
        // The status is set before the broadcast so the app's query, answered by
        // FinishedDownloads, already sees it.
        download.setStatus(status);
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
        // Lets the app's completion receiver run before the caller checks what it did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects these pages in Export (none: all of them) and downloads them.
     */
    private void export(CurlActivity reader, int... pages) throws Exception {
        // Export opens a PageDownloadFragment in the overlay with the same spread grid as the
        // thumbnails.
        tap(reader, "Export");
        PageDownloadFragment export = (PageDownloadFragment) reader.getSupportFragmentManager().findFragmentById(R.id.overlay);
        GridView grid = export.getView().findViewById(R.id.grid);
        // Maps a zero-based page to its cell: row (page + 1) / 2, odd pages on the left, even ones
        // on the right; page 0 is row 0 right, page 1 row 1 left, page 2 row 1 right.
        for (int page : pages)
            grid.getChildAt((page + 1) / 2).findViewById(page % 2 == 1 ? R.id.ticon_imageLeft : R.id.ticon_imageRight).performClick();
        // With no pages given, the fragment's private select-all button is pressed through
        // reflection.
        if (pages.length == 0)
            ((View) ReaderTest.field(export, "selectAllButton")).performClick();
        ((View) ReaderTest.field(export, "downloadButton")).performClick();
        // The overlay closes once the download has been handed off, which may happen
        // asynchronously.
        mDevice.waitFor(() -> overlay(reader) == null);
    }

    /**
     * The chooser that offers to open the downloaded file.
     */
    private Uri offered() {
        // The chooser is started from the application, not the reader; its title is the download
        // chooser message and it wraps a view intent for a PDF.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mContext.getString(R.string.downloadmanager_download_chooser_message), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        return view.getData();
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void exportSendsOnePageOrTheWholeIssueToTheDownloadsAndOffersToOpenIt() throws Exception {
        CurlActivity reader = open(101, 0);
        export(reader, 1);
        // Page index 1 is requested as the second page's own PDF.
        assertEquals("http://dist.example/issue/101/pages/2.pdf", lastDownload().getUri().toString());
        assertEquals(mContext.getString(R.string.downloadmanager_download_start_message), ShadowToast.getTextOfLatestToast());
        finish(lastDownload(), DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.pdf");
        // Once the download succeeds, the file offered is the one the request wrote to, 2.pdf in
        // the public Downloads folder.
        assertEquals(Uri.fromFile(file), offered());
        assertEquals(Uri.fromFile(file), lastDownload().getDestination());

        export(reader);
        // Exporting with everything selected requests the whole issue's PDF instead of single
        // pages.
        assertEquals("http://dist.example/issue/101/issue.pdf", lastDownload().getUri().toString());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void eachExportHearsOnlyTheEndOfItsOwnDownloadAndOffersNoFailedOne() throws Exception {
        CurlActivity reader = open(101, 0);
        export(reader, 1);
        // The name "second" holds the earlier export's request (page index 1, file 2.pdf).
        ShadowRequest second = lastDownload();
        export(reader, 2);
        // The later export ends first, while the earlier one still runs; then the earlier one fails.
        finish(lastDownload(), DownloadManager.STATUS_SUCCESSFUL);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The later export, page index 2, is offered as 3.pdf.
        assertEquals(Uri.fromFile(new File(downloads, "3.pdf")), offered());
        finish(second, DownloadManager.STATUS_FAILED);
        // The failed earlier download starts no chooser.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Only the successful download was registered as completed with the download manager.
        assertEquals(1, shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount());
    }

    @Test
    public void severalPagesAreMergedByTheMergeService() throws Exception {
        CurlActivity reader = open(101, 0);
        // Two pages rather than one or all of them go through the merge service, without the
        // FinishedDownloads shadow.
        export(reader, 0, 2);
        // The merge request is enqueued asynchronously, so the test waits for it.
        mDevice.waitFor(() -> lastDownload() != null);
        String merged = lastDownload().getUri().toString();
        // The URL must be the merge service's base, from a system property, followed by a numeric
        // id and "/download".
        assertTrue(merged, merged.matches(System.getProperty("pagetoflip.merge") + "/\\d+/download"));
        // The title lists the selected zero-based indices, here 0,2.
        assertEquals("Commag issue_0,2.pdf", lastDownload().getTitle().toString());
        PDDocument pdf = Loader.loadPDF(IOUtils.toByteArray(new URL(merged).openStream()));
        PDFTextStripper text = new PDFTextStripper();
        // Newlines are replaced because "." in the pattern does not match them; the footers of
        // pages 1 and 3 must appear in that order.
        assertTrue(text.getText(pdf).replace("\n", "|").matches(".*- 1 / 3.*- 3 / 3.*"));
        assertEquals(2, pdf.getNumberOfPages());
        pdf.close();
    }

    @Test
    public void exportOfADownloadedIssueCopiesItsPdf() throws Exception {
        TestServer.sync(mContext);
        // The issue is downloaded before the reader starts, so its PDF is a local file whose
        // length the copy is compared with.
        File pdf = new File(mReaders.downloaded().getBaseUri(mContext), "issue.pdf");
        CurlActivity reader = mReaders.start(mReaders.click(Document.get(mContext, 101), 0));
        export(reader);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "issue.pdf");
        // A downloaded issue is copied into Downloads instead of requested, yet it is still
        // registered as one completed download and offered to open.
        assertEquals(pdf.length(), copy.length());
        assertEquals(1, shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount());
        assertEquals(Uri.fromFile(copy), offered());
    }
}
