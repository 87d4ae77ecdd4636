/*
 * Runs MuPdfToXmlParseRequest on pdf files copied from src/test/resources/pdf into a temporary
 * folder, then checks the cover, thumbnails, page data and search text it reports. The test class
 * is itself the OnPdfToXmlParseListener: both callbacks push their arguments as an array into a
 * blocking queue, and parse waits up to sixty seconds for one entry, so delivery may come from
 * MuPDFCoreWrapper's own thread. The callback passed into the request must come back as the last
 * element of that array. tearDown destroys the wrapper after each test.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.cynelin.mupdf.MuPDFCoreWrapper;
import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPages;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PDF import parsing through MuPdfToXmlParseRequest on made pdfs: three pages of three sizes with
 * a line of text each (the first with a black box), and one that needs a password.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfImportTest implements OnPdfToXmlParseListener {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();
    /**
     * An empty implementation used only as an identity to compare with the callback handed back.
     */
    private final PdfImportCallback mCallback = new PdfImportCallback() {
    };

    @Override
    public void onPdfToXmlParseSuccess(String coverUri, SearchPages searchPages, Data data, PdfImportCallback callback) {
        // Success arrays hold cover URI, search pages, data and callback. Error arrays hold the
        // throwable and callback, so index 0 is the error and the last index is the callback in
        // both.
        mResults.add(new Object[]{coverUri, searchPages, data, callback});
    }

    @Override
    public void onPdfToXmlParseError(Throwable t, PdfImportCallback callback) {
        mResults.add(new Object[]{t, callback});
    }

    private Object[] parse(String name) throws Exception {
        File folder = mFolder.getRoot();
        // The request works in the temporary folder, so the source pdf is copied in and outputs
        // such as img/ land beside it.
        Files.copy(new File("src/test/resources/pdf", name).toPath(), new File(folder, name).toPath());
        MuPDFCoreWrapper.addRequest(new MuPdfToXmlParseRequest(RuntimeEnvironment.getApplication(), folder, name, this, mCallback));
        Object[] result = mResults.poll(60, TimeUnit.SECONDS);
        assertEquals(mCallback, result[result.length - 1]);
        return result;
    }

    @After
    public void tearDown() {
        MuPDFCoreWrapper.destroy();
    }

    @Test
    public void writesThumbnailsAndCoverAndHandsOnPagesAndText() throws Exception {
        Object[] result = parse("pages.pdf");
        File img = new File(mFolder.getRoot(), "img");
        // The cover is written as img/cover.png under the folder and reported as a file URI.
        assertEquals("file://" + img + "/cover.png", result[0]);
        Data data = (Data) result[2];
        // The pdf URI is stored as the bare file name, relative to the folder.
        assertEquals("pages.pdf", data.getFullPdfUri());
        String[] sizes = {"595.0x842.0", "842.0x595.0", "300.0x400.0"};
        // The search text of each page starts with a space.
        String[] texts = {" Alpha first page", " Beta second page", " Gamma third page"};
        SearchPages searchPages = (SearchPages) result[1];
        for (int i = 0; i < 3; i++) {
            Page page = data.getPage(i);
            assertEquals(i, page.id);
            assertEquals(sizes[i], page.org_width + "x" + page.org_height);
            assertEquals("img/" + i + ".png", page.thumbnail);
            assertEquals(i, searchPages.mSearchPage.get(i).id);
            assertEquals(texts[i], searchPages.mSearchPage.get(i).value);
            // Every thumbnail is 120 pixels high, whatever the page's size or orientation.
            assertEquals(120, ImageIO.read(new File(img, i + ".png")).getHeight());
        }
        BufferedImage thumbnail = ImageIO.read(new File(img, "0.png"));
        // The width follows the page's aspect ratio: 595 × 120 / 842 = 84.8, which becomes 84.
        assertEquals(84, thumbnail.getWidth());
        // the box, at 120/842 of the page's size
        assertEquals(0xff000000, thumbnail.getRGB(28, 24));
        // The pixel at (70, 70) falls outside the box on the white page.
        assertEquals(0xffffffff, thumbnail.getRGB(70, 70));
        BufferedImage cover = ImageIO.read(new File(img, "cover.png"));
        // The cover is 512 pixels high: 595 × 512 / 842 = 361.8, which becomes 361 wide.
        assertEquals(361, cover.getWidth());
        assertEquals(512, cover.getHeight());
        assertEquals(0xff000000, cover.getRGB(120, 100));
        // An empty queue shows that only one callback was delivered for the parse.
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void pdfThatNeedsAPasswordReportsPasswordException() throws Exception {
        // A locked pdf goes to the error callback with a PasswordException in place of the
        // results.
        assertTrue(parse("locked.pdf")[0] instanceof PasswordException);
    }
}
