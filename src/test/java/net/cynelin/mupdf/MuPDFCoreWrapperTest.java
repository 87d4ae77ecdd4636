package net.cynelin.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page count, page sizes and page bitmaps through the request queue, on a made pdf whose first
 * page (595 x 842 points) has a black box at x 100..300, y 92..242 from its top left corner.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFCoreWrapperTest {
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();

    static PdfFileToBytesRequest pdf(String name) {
        return new PdfFileToBytesRequest(RuntimeEnvironment.getApplication(), new File("src/test/resources/pdf", name).getAbsolutePath());
    }

    private Object next() throws InterruptedException {
        Object result = mResults.poll(30, TimeUnit.SECONDS);
        return result == null ? "timeout" : result;
    }

    @After
    public void tearDown() {
        MuPDFCoreWrapper.destroy();
    }

    @Test
    public void countsAndMeasuresPagesInTurn() throws Exception {
        // the reader's bitmap provider sets the newest first
        MuPDFCoreWrapper.setLoadOrder(0);
        MuPDFCoreWrapper.addRequest(new PdfRequest(1, pdf("pages.pdf"),
                new PageCountRequest((count, tag) -> mResults.add(tag + " " + count), "count")));
        for (int i = 0; i < 3; i++) {
            MuPDFCoreWrapper.addRequest(new PdfRequest(1, pdf("pages.pdf"),
                    new PageSizeRequest(i, (w, h, tag) -> mResults.add(tag + " " + w + "x" + h), i)));
        }
        assertEquals("count 3", next());
        assertEquals("0 595.0x842.0", next());
        assertEquals("1 842.0x595.0", next());
        assertEquals("2 300.0x400.0", next());
    }

    @Test
    public void drawsPageAndPatchWhereThePdfDraws() throws Exception {
        CoreToBitmapRequest.OnBitmapListener listener = (bitmap, index, rect, tag) -> mResults.add(new Object[]{bitmap, index, tag});
        MuPDFCoreWrapper.getBitmap(2, pdf("pages.pdf"), 0, new PdfSizeRect(119, 168, 0, 0, 119, 168), listener, "page");
        // at twice the size, a patch whose top left quarter-ish overlaps the box's lower right end
        MuPDFCoreWrapper.getBitmap(2, pdf("pages.pdf"), 0, new PdfSizeRect(1190, 1684, 500, 400, 200, 200), listener, "patch");

        Object[] page = (Object[]) next();
        Bitmap bitmap = (Bitmap) page[0];
        assertEquals("page", page[2]);
        assertEquals(0, page[1]);
        assertEquals(119, bitmap.getWidth());
        assertEquals(168, bitmap.getHeight());
        assertEquals(Color.BLACK, bitmap.getPixel(40, 33));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 100));

        Object[] patch = (Object[]) next();
        bitmap = (Bitmap) patch[0];
        assertEquals("patch", patch[2]);
        assertEquals(200, bitmap.getWidth());
        assertEquals(Color.BLACK, bitmap.getPixel(50, 40));
        assertEquals(Color.WHITE, bitmap.getPixel(150, 150));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 120));
    }

    @Test
    public void unreadablePdfGivesNullBitmapAndQueueGoesOn() throws Exception {
        CoreToBitmapRequest.OnBitmapListener listener = (bitmap, index, rect, tag) -> mResults.add(tag + " " + bitmap);
        PdfSizeRect rect = new PdfSizeRect(30, 40, 0, 0, 30, 40);
        MuPDFCoreWrapper.getBitmap(3, pdf("missing.pdf"), 0, rect, listener, "missing");
        MuPDFCoreWrapper.getBitmap(4, pdf("pages.pdf"), 2, rect, listener, "third");
        assertEquals("missing null", next());
        assertEquals("third ", ((String) next()).substring(0, 6));
        assertNull(mResults.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void similarWaitingRequestsAreAllAnswered() throws Exception {
        PdfSizeRect rect = new PdfSizeRect(30, 40, 0, 0, 30, 40);
        for (String tag : new String[]{"a", "b", "c"}) {
            MuPDFCoreWrapper.getBitmap(5, pdf("pages.pdf"), 1, rect, (bitmap, index, r, t) -> mResults.add(t), tag);
        }
        // b waits while a runs, and c joins b
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList(next(), next(), next())));
    }
}
