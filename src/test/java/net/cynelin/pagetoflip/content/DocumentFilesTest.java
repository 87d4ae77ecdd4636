/*
 * Syncs the sample catalogue, then loads document 101 and checks what its description yields: page
 * count, full PDF name, merge flag, width, and one page's search text and thumbnail. It then
 * fetches that page's PDF and the complete file, and compares them.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import net.cynelin.pagetoflip.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class DocumentFilesTest {

    @Test
    public void documentLoadsItsXmlAndPdfsOnline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The sync puts document 101 into the app's content before it is looked up.
        TestServer.sync(context);
        Document document = Document.get(context, 101);
        final Document[] loaded = {null};
        document.addOnLoadCompleteListener(context, d -> loaded[0] = d);
        TestServer.waitFor(() -> loaded[0] != null && loaded[0].getPageCount() > 0);

        assertEquals(3, document.getPageCount());
        assertEquals("issue.pdf", document.getFullPdfUri());
        assertTrue(document.isPdfMergeEnabled());
        assertEquals(419, document.getWidth());
        assertTrue(document.getPage(1).getSearchPage().value.contains("Harbour reopens"));
        assertEquals("img/2.png", document.getPage(1).getThumbnailUri());

        final byte[][] files = new byte[2][];
        document.loadPage(context, 1, (bytes, tag) -> files[0] = bytes, null);
        document.loadComplete(context, (bytes, tag) -> files[1] = bytes, null);
        TestServer.waitFor(() -> files[0] != null && files[1] != null);
        // ISO-8859-1 maps each byte to one character, so the page's raw bytes can be checked for
        // the %PDF header.
        assertTrue(new String(files[0], StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // The complete file, holding all three pages, must be larger than the single page.
        assertTrue(files[1].length > files[0].length);
    }
}
