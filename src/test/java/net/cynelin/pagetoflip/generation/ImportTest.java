/*
 * Opens PDFs as another app would, with a VIEW intent of type application/pdf that the manifest
 * resolves to the document generator. It then waits until the generator finishes or shows its
 * import error dialog. A good file is followed through the reader, a text search, the My issues
 * list and deletion. A password-protected file and an HTML page fetched over HTTP must each end in
 * the error dialog and leave no document behind.
 */
package net.cynelin.pagetoflip.generation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.CurlActivity;
import net.cynelin.pagetoflip.MainScreen;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.SearchTask;
import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * PDFs that another app opens with the app (made ones: three pages of text, one that needs a
 * password, and a web page): the manifest's VIEW filter starts the generator.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    private DocumentGeneratorActivity open(String uri) throws Exception {
        // Points HTTP at the local server, so the web-page URI is answered locally.
        TestServer.start();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/pdf");
        assertEquals(DocumentGeneratorActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        DocumentGeneratorActivity activity = Robolectric.buildActivity(DocumentGeneratorActivity.class, intent).setup().get();
        // Either outcome ends the wait: finishing on success, or the error dialog fragment on
        // failure.
        TestServer.waitFor(() -> activity.isFinishing()
                || activity.getSupportFragmentManager().findFragmentByTag("ImportErrorDialogFragment") != null);
        return activity;
    }

    private String file(String name) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        // Files.copy without a replace option throws if the name already exists in the folder; the
        // returned value is a file URI to the copy.
        Files.copy(new File("src/test/resources/pdf", name).toPath(), file.toPath());
        return Uri.fromFile(file).toString();
    }

    @Test
    public void pdfOpensInTheReaderIsSearchedListedInMyIssuesAndDeleted() throws Exception {
        DocumentGeneratorActivity activity = open(file("pages.pdf"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The new document's id comes back as the Document ID extra, with 0 as the default if it
        // is missing.
        long id = shadowOf(activity).getResultIntent().getLongExtra("Document ID", 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(id, ((Document) intent.getParcelableExtra("DOCUMENT_KEY")).getId());
        CurlActivity reader = Robolectric.buildActivity(CurlActivity.class, intent).setup().get();
        TestServer.waitFor(() -> reader.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        reader.findViewById(R.id.last_arrow).performClick();
        CurlFragment curl = (CurlFragment) reader.getSupportFragmentManager().findFragmentById(R.id.curl_fragment);
        // Pages count from zero, so the last arrow lands on index 2 of the three pages.
        assertArrayEquals(new int[]{2}, curl.getCurrentPages());

        SparseArray<ArrayList<String>> found = new SparseArray<>();
        int[] count = {-1};
        new SearchTask(c -> count[0] = c, 0, "beta", Document.get(mContext, id), found).run();
        // count starts at -1, so the wait ends only after the task reports; its single hit is on
        // page index 1.
        TestServer.waitFor(() -> count[0] == 1);
        assertEquals(1, found.keyAt(0));

        // My issues lists it and opens it; like a downloaded issue that no server holds, deleting it removes it
        MainScreen screen = MainScreen.start();
        screen.click("My issues");
        screen.waitFor(() -> screen.find("pages.pdf") != null);
        screen.cell("pages.pdf").performClick();
        Intent listed = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), listed.getComponent().getClassName());
        assertEquals(id, ((Document) listed.getParcelableExtra("DOCUMENT_KEY")).getId());
        screen.cell("pages.pdf").findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The imported issue's files are in a folder named by its id under the external files dir;
        // the wait needs both that folder and the document record to be gone.
        File folder = new File(mContext.getExternalFilesDir(""), String.valueOf(id));
        screen.waitFor(() -> Document.get(mContext, id) == null && !folder.exists());
    }

    @Test
    public void lockedPdfAndAPageThatIsNoPdfEndInTheErrorDialog() throws Exception {
        String[] uris = {file("locked.pdf"), "http://dist.example/issue/101/mobile.html"};
        for (String uri : uris) {
            DocumentGeneratorActivity activity = open(uri);
            AlertDialog dialog = (AlertDialog) ((ImportErrorDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("ImportErrorDialogFragment")).getDialog();
            // The message names the URI's last path segment, locked.pdf or mobile.html.
            assertEquals(mContext.getString(R.string.import_document_error, Uri.parse(uri).getLastPathSegment()),
                    shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the button click posted, so the activity is finishing before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // The URI's hash, masked to a non-negative number, gives the id to look up; no
            // document may exist under it after the failed import.
            assertNull(Document.get(mContext, uri.hashCode() & Integer.MAX_VALUE));
        }
    }
}
