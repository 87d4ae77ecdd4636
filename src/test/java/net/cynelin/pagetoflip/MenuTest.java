/*
 * Drives the started app's main menu through MainScreen, clicking entries by their visible text
 * and asserting what each one brings up: overlay fragments, started intents, list contents and
 * stored rows. Each test starts its own MainScreen, and the @After hook calls MainScreen.settle so
 * work left running by one test does not reach the next. The tests feed data through the bookmarks
 * and documents content providers, using BookmarkInsertTask, Document.download or direct update
 * calls. Lists refresh asynchronously through loaders, so every check on them polls with waitFor.
 * The download and titles helpers are shared by the My documents tests.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.cynelin.pagetoflip.bookmark.BookmarkFragment;
import net.cynelin.pagetoflip.bookmark.BookmarkInsertTask;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main menu's items, each from the started app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    @After
    public void settle() throws Exception {
        // JUnit runs this after every test, including failed ones.
        MainScreen.settle();
    }

    @Test
    public void imprintTutorialAndHome() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.click("Imprint");
        ImprintFragment imprint = (ImprintFragment) screen.overlay();
        // The imprint overlay carries the tag "4", and the test pins that tag.
        assertEquals("4", imprint.getTag());
        WebView web = (WebView) imprint.getView().findViewById(R.id.web_view);
        // The shadow records the URL handed to loadUrl, so this checks the page points at the
        // impressum_url resource without rendering anything.
        assertEquals(screen.activity.getString(R.string.impressum_url), shadowOf(web).getLastLoadedUrl());

        screen.click("Help");
        // Help puts the tutorial into the hideHeaderOverlay container rather than the overlay that
        // the other entries use.
        assertTrue(screen.activity.getSupportFragmentManager().findFragmentById(R.id.hideHeaderOverlay) instanceof TutorialFragment);

        screen.click("Home");
        // Home swaps SplitBrowserFragment back in asynchronously. The zero back stack count
        // afterwards shows that Home cleared the Imprint and Help entries instead of stacking on
        // top of them.
        screen.waitFor(() -> screen.overlay() instanceof SplitBrowserFragment);
        assertEquals(0, screen.activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void shareSendsTheAppText() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.click("Share");
        // getNextStartedActivity pops the earliest recorded intent, so the share entry must start
        // the send intent before anything else.
        Intent send = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.activity.getString(R.string.app_sharing_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkOpensItsIssueAtItsPage() throws Exception {
        MainScreen screen = MainScreen.start();
        // The arguments are page index 3, document 101 and label "Front", inserted synchronously
        // on the test thread before the list opens.
        new BookmarkInsertTask(screen.activity, 3, 101, "Front").run();
        screen.click("Bookmark");
        assertTrue(screen.overlay() instanceof BookmarkFragment);
        // The row is found by the title of document 101, Morning Edition, not by the bookmark's
        // label.
        screen.waitFor(() -> screen.find("Morning Edition") != null);
        // the stored page index 3 is the fourth page
        View row = (View) screen.find("Morning Edition").getParent();
        // A stored index of 3 is shown as "4", one more than the index.
        assertEquals("4", ((TextView) row.findViewById(R.id.page)).getText().toString());
        // a second bookmark reloads the list, whose loader stays registered once
        new BookmarkInsertTask(screen.activity, 5, 101, "Back").run();
        // The list must reach two rows without another click, which shows that the insert's change
        // notification reloaded it.
        screen.waitFor(() -> ((ListView) screen.overlay().getView().findViewById(R.id.list)).getAdapter().getCount() == 2);
        // If the loader were registered again on each reload, more than one
        // ForceLoadContentObserver would be watching the bookmarks URI.
        assertEquals(1, shadowOf(screen.activity.getContentResolver()).getContentObservers(Uri.parse("content://net.cynelin.pagetoflip.commag.bookmarks"))
                .stream().filter(o -> o instanceof Loader.ForceLoadContentObserver).count());
        // The intent passes the page index unchanged (3, not the shown 4) along with the Document
        // for id 101.
        screen.click("Morning Edition");
        Intent reader = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, reader.getIntExtra("DOCUMENT_PAGE", -1));
        assertEquals(101, ((Document) reader.getParcelableExtra("DOCUMENT_KEY")).getId());
    }

    /**
     * Downloaded while My documents shows: the home's panes would be laid out again by each change.
     */
    private static void download(MainScreen screen, long id) throws Exception {
        // Document.get reads the row again on each call, so the polling condition sees the
        // downloaded flag change. The listener passed to download is null.
        Context context = screen.activity;
        Document.get(context, id).download(context, null);
        screen.waitFor(() -> Document.get(context, id).isDownloaded());
    }

    private static String titles(MainScreen screen) {
        // The list lives in the current overlay's view, so this only works while a list fragment
        // is on top.
        ListView list = (ListView) screen.overlay().getView().findViewById(R.id.list);
        StringBuilder titles = new StringBuilder();
        // Each title is followed by ';', so two rows give "A;B;" and an empty list gives "", which
        // the tests compare as whole strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.append(((Document) list.getAdapter().getItem(i)).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void myDocumentsListsDownloadedIssuesInTheChosenOrder() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.click("My issues");
        assertTrue(screen.overlay() instanceof MyDocumentsFragment);
        download(screen, 101);
        download(screen, 102);
        // Abendausgabe (102) comes first even though 101 was downloaded first, so the starting
        // order is not the download order.
        screen.waitFor(() -> titles(screen).equals("Abendausgabe;Morning Edition;"));
        // The first Title click reverses the order and the second click restores it, so Title
        // toggles between two orders.
        screen.click("Title");
        screen.waitFor(() -> titles(screen).equals("Morning Edition;Abendausgabe;"));
        screen.click("Title");
        screen.waitFor(() -> titles(screen).equals("Abendausgabe;Morning Edition;"));
    }

    @Test
    public void myDocumentsRowShowsTheNewerVersionOnTheServer() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.click("My issues");
        download(screen, 102);
        // cell returns null until the row's view exists.
        screen.waitFor(() -> screen.cell("Abendausgabe") != null);
        ContentValues newer = new ContentValues();
        newer.put("version_server", 2);
        // Raising version_server to 2 for row 102 through the provider must make the row's status
        // view show, with no further action.
        screen.activity.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/102"), newer, null, null);
        screen.waitFor(() -> screen.shows("Abendausgabe", R.id.status));
    }

    @Test
    public void myDocumentsDownloadProgressStaysInItsOwnRow() throws Exception {
        MainScreen screen = MainScreen.start();
        // The returned task has not run yet. Starting it later, at a moment the test picks, lets
        // the row layout settle before progress for issue 101 arrives.
        DocumentDownloadTask task = MainScreenTest.startDownload(screen);
        screen.click("My issues");
        // Abendausgabe comes first, in the row that showed the download.
        download(screen, 102);
        // Both rows must exist before the percentage view is captured, so the view belongs to the
        // bound Abendausgabe row.
        screen.waitFor(() -> titles(screen).equals("Abendausgabe;Morning Edition;") && screen.cell("Morning Edition") != null);
        // The view is held across the download. If progress for 101 landed in the row reused for
        // 102, this text would not stay empty.
        TextView percentage = (TextView) screen.cell("Abendausgabe").findViewById(R.id.perc);
        new Thread(task).start();
        // An empty id set and a downloaded 101 mean the task has finished. idle then drains any
        // progress updates still posted to the main thread.
        screen.waitFor(() -> DocumentDownloadManager.getIds().isEmpty() && Document.get(screen.activity, 101).isDownloaded());
        screen.idle();
        assertEquals("", percentage.getText().toString());
    }

    @Test
    public void deleteResetsTheIssueOrRemovesOneTheServerDropped() throws Exception {
        MainScreen screen = MainScreen.start();
        Context context = screen.activity;
        screen.click("My issues");
        download(screen, 101);
        download(screen, 102);
        ContentValues dropped = new ContentValues();
        // Only 102 is marked server_deleted, so the two deletes below take different paths.
        dropped.put("server_deleted", true);
        context.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/102"), dropped, null, null);
        screen.waitFor(() -> titles(screen).equals("Abendausgabe;Morning Edition;"));

        // Deleting an issue the server still has asks with the plain confirm message, formatted
        // with its title.
        screen.cell("Morning Edition").findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.mydocuments_delete_confirm_message_s, "Morning Edition"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The issue's files sit in a folder named after its id under the external files directory.
        File folder = new File(context.getExternalFilesDir(""), "101");
        screen.waitFor(() -> titles(screen).equals("Abendausgabe;") && !folder.exists());
        // The row for 101 survives with its downloaded flag cleared, so it leaves My documents but
        // stays known.
        assertTrue(Document.get(context, 101) != null && !Document.get(context, 101).isDownloaded());

        screen.cell("Abendausgabe").findViewById(R.id.delete).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        // An issue the server dropped gets its own confirm message.
        assertEquals(context.getString(R.string.mydocuments_delete_on_server_deleted_confirm_dialog_message_s, "Abendausgabe"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the row entirely, and the empty list shows the no-content message.
        screen.waitFor(() -> titles(screen).isEmpty() && screen.find(context.getString(R.string.mydocuments_nocontent_message)) != null);
        assertNull(Document.get(context, 102));
    }
}
