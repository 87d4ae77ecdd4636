/*
 * Renders pages of issue 101 through the bitmap provider that PdfWrapperUtils picks for a
 * document, first for the issue read online and then after downloading it. Each getBitmap call
 * answers through mListener, which queues page, bitmap and tag. next() takes the oldest answer, so
 * the tests expect answers in the order they were requested. Pages are counted from 0 here, so
 * page 1 is the second page of the class comment.
 */
package net.cynelin.pagetoflip.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.cynelin.mupdf.MuPDFCoreWrapper;
import net.cynelin.pagetoflip.PdfWrapperUtils;
import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.BitmapProviderInterface;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Page bitmaps of the sample issue 101 (three A5 pages, 419.5 x 595.3 points): each page has a
 * band over its top 115 points, red 51, 89 and 128 on pages 1 to 3, and white below it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapProviderTest {
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();
    /**
     * The blocking queue lets next() wait up to 30 seconds for an answer that comes later.
     */
    private final OnBitmapProviderListener mListener = (page, bitmap, tag) -> mResults.add(new Object[]{page, bitmap, tag});

    /**
     * Issue 101 with its XML loaded, after the catalogue sync.
     */
    public static Document loadIssue(Context context) throws Exception {
        Document document = Document.get(context, 101);
        // The empty listener does nothing itself; the method relies on polling getPageCount until
        // it is above zero, not on the callback.
        document.addOnLoadCompleteListener(context, d -> { });
        TestServer.waitFor(() -> document.getPageCount() > 0);
        return document;
    }

    public static void download(Context context) throws Exception {
        TestServer.sync(context);
        Document.get(context, 101).download(context, null);
        // The tests take it as the end of the download when the download manager no longer finds
        // issue 101.
        TestServer.waitFor(() -> DocumentDownloadManager.find(101) == null);
    }

    private Bitmap next(int page, Object tag) throws InterruptedException {
        Object[] result = mResults.poll(30, TimeUnit.SECONDS);
        // On a timeout poll gives null, and comparing the page with "nothing" then fails with a
        // readable message instead of a NullPointerException on the next line.
        assertEquals(page, result == null ? "nothing" : result[0]);
        assertEquals(tag, result[2]);
        return (Bitmap) result[1];
    }

    @After
    public void tearDown() {
        // MuPDFCoreWrapper is shut down through a static call after each test, so what one test
        // opened is not left for the next.
        MuPDFCoreWrapper.destroy();
    }

    @Test
    public void drawsPagesOfOnlineIssueFromTheirOnePagePdfs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        Document document = loadIssue(context);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PdfWrapperUtils.initPdfWrapper(activity);
        BitmapProviderInterface provider = PdfWrapperUtils.findBitmapProvider(activity, document);
        assertTrue(provider instanceof BitmapProvider);

        provider.getBitmap(1, 210, 298, "whole", mListener);
        Bitmap bitmap = next(1, "whole");
        assertEquals(210, bitmap.getWidth());
        assertEquals(298, bitmap.getHeight());
        // At 210 px wide the scale is about 0.5, so the 115-point band is about 58 px high and row
        // 20 lies in it; red may be up to 4 away from 89, while row 250 below the band must be
        // exactly white.
        assertEquals(89, Color.red(bitmap.getPixel(5, 20)), 4);
        assertEquals(Color.WHITE, bitmap.getPixel(200, 250));

        // at twice the size, a part across the lower edge of the third page's band (230 px)
        provider.getBitmap(2, 840, 1190, new Rect(400, 200, 500, 260), "part", mListener);
        bitmap = next(2, "part");
        assertEquals(100, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        // The part starts at page row 200, so part row 20 is page row 220, inside the band, and
        // part row 50 is page row 250, below it; the bitmap is only the 100 x 60 part.
        assertEquals(128, Color.red(bitmap.getPixel(50, 20)), 4);
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
    }

    @Test
    public void drawsDownloadedIssueFromItsFullPdf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        download(context);
        Document document = loadIssue(context);
        assertTrue(document.isDownloaded());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BitmapProviderInterface provider = PdfWrapperUtils.findBitmapProvider(activity, document);
        // The integer tags 7 and 8 must come back unchanged; at 105 px the scale is about 0.25, so
        // the band is about 29 px high and row 10 is in it.
        provider.getBitmap(0, 105, 149, 7, mListener);
        provider.getBitmap(2, 105, 149, 8, mListener);
        assertEquals(51, Color.red(next(0, 7).getPixel(50, 10)), 4);
        assertEquals(128, Color.red(next(2, 8).getPixel(50, 10)), 4);
    }
}
