/*
 * Tests the loader that AbstractPageToFlipBitmapLoader.createBitmapLoader picks for the platform
 * level, over a sample issue. The listener puts each preview or bitmap it is handed into a
 * blocking queue, labelled with its kind, page index and tag. next() takes one entry and checks
 * its label, and advance() runs the main looper's clock so the preload timer can fire. loader()
 * keeps the loader it builds so that tearDown can destroy it and restore the platform level saved
 * at construction.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagecurl.CurlFragmentTest;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.mupdf.BitmapProviderTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page loaders over issue 101 (see BitmapProviderTest for what its pages show), with the
 * page's thumbnail as preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapLoaderTest {
    /**
     * Read when the test object is built, before the no-cache test sets the level to 14, so
     * tearDown can put it back.
     */
    private final int mSdk = Build.VERSION.SDK_INT;
    private AbstractPageToFlipBitmapLoader mLoader;
    /**
     * Each entry is {label, bitmap}. For example, page index 1 with tag "a" gives "bitmap 1 a",
     * and a preload comes with a null tag, as "bitmap 2 null".
     */
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();
    private final AbstractBitmapLoader.OnLoadBitmapListener mListener = new AbstractBitmapLoader.OnLoadBitmapListener() {
        @Override
        public void onLoadBitmap(int index, Bitmap bitmap, Object tag) {
            mResults.add(new Object[]{"bitmap " + index + " " + tag, bitmap});
        }

        @Override
        public void onLoadPreview(int index, Bitmap bitmap, Object tag) {
            mResults.add(new Object[]{"preview " + index + " " + tag, bitmap});
        }
    };

    private Bitmap next(String expected) throws InterruptedException {
        Object[] result = mResults.poll(30, TimeUnit.SECONDS);
        // A poll that times out gives null, so the check fails naming the expected label against
        // "nothing" instead of throwing on result[0].
        assertEquals(expected, result == null ? "nothing" : result[0]);
        return (Bitmap) result[1];
    }

    /**
     * Advances Robolectric's clock, which the preload timer runs on, a second at a time until
     * something comes or the seconds are over.
     */
    private Object[] advance(int seconds) throws InterruptedException {
        Object[] result = null;
        // Stops at the first result. When the seconds run out it returns null, which the tests
        // assert to show nothing more came.
        for (int i = 0; i < seconds && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            result = mResults.poll(300, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    private AbstractPageToFlipBitmapLoader loader(Context context) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Stored in the field so tearDown reaches this loader even when the test fails after this
        // point.
        mLoader = AbstractPageToFlipBitmapLoader.createBitmapLoader(activity, BitmapProviderTest.loadIssue(context), mListener);
        return mLoader;
    }

    /**
     * Stops the preload timer and closes the pdfs, as the reader does; the platform level stays
     * for the next tests.
     */
    @After
    public void tearDown() {
        mLoader.onDestroy();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cacheLoaderPreviewsCachesAndPreloadsNeighbours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        AbstractPageToFlipBitmapLoader loader = loader(context);
        assertTrue(loader instanceof CacheBitmapLoader);
        // Index 3 lies beyond the pages 0 to 2 used here and throws.
        assertThrows(IndexOutOfBoundsException.class, () -> loader.getBitmap(3, 210, 298, "a"));

        loader.getBitmap(1, 210, 298, "a");
        Bitmap preview = next("preview 1 a");
        // The preview comes before the drawn page and is scaled to the requested height. Its
        // colour is checked with a wider tolerance, 8, than the drawn page's 4.
        assertEquals(298, preview.getHeight());
        assertEquals(89, Color.red(preview.getPixel(5, 20)), 8);
        Bitmap bitmap = next("bitmap 1 a");
        assertEquals(89, Color.red(bitmap.getPixel(5, 20)), 4);
        loader.getBitmap(1, 210, 298, "b");
        // A second request for the same page, with another tag, gets the very same Bitmap and no
        // preview first.
        assertSame(bitmap, next("bitmap 1 b"));

        // once idle, the next page comes; the first page is never preloaded
        Object[] preloaded = advance(30);
        assertEquals("bitmap 2 null", preloaded[0]);
        assertEquals(128, Color.red(((Bitmap) preloaded[1]).getPixel(5, 20)), 4);
        // After page 2 is preloaded, five more seconds bring nothing.
        assertNull(advance(5));
        loader.getBitmap(2, 210, 298, "c");
        next("bitmap 2 c");

        // a preview asked at its thumbnail's own size
        loader.getBitmap(0, 104, 148, "d");
        // The preview handed out at the thumbnail's own size must not be recycled.
        assertFalse(next("preview 0 d").isRecycled());
        next("bitmap 0 d");
        // Destroying the loader must end one PreLoadHandlerThread, so the count is taken first and
        // the test waits until it has dropped by one.
        long preloaders = CurlFragmentTest.threads("PreLoadHandlerThread");
        loader.onDestroy();
        TestServer.waitFor(() -> CurlFragmentTest.threads("PreLoadHandlerThread") == preloaders - 1);
    }

    @Test
    public void noCacheLoaderBelowApi15LoadsEachTimeAndWholePageForPart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        // Level 14 makes the factory return the uncached loader.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 14);
        AbstractPageToFlipBitmapLoader loader = loader(context);
        assertTrue(loader instanceof NoCacheBitmapLoader);
        // Nothing is cached, so each round, with either tag, brings a preview and then a freshly
        // drawn page.
        for (String tag : new String[]{"a", "b"}) {
            loader.getBitmap(0, 105, 149, tag);
            next("preview 0 " + tag);
            assertEquals(51, Color.red(next("bitmap 0 " + tag).getPixel(50, 10)), 4);
        }
        // A request for a small part still yields the whole page at the requested size, 149 high.
        loader.getBitmap(2, 105, 149, new Rect(0, 100, 10, 110), "part", mListener);
        Bitmap bitmap = next("bitmap 2 part");
        assertEquals(149, bitmap.getHeight());
        assertEquals(128, Color.red(bitmap.getPixel(50, 10)), 4);
    }

    @Test
    public void pageThatCannotBeDrawnIsNotCachedAndStopsPreload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BitmapProviderTest.download(context);
        AbstractPageToFlipBitmapLoader loader = loader(context);
        Document document = Document.get(context, 101);
        // Without its pdf the page cannot be drawn. The assert makes sure the file really existed
        // and was removed.
        assertTrue(new File(document.getBaseUri(context), "issue.pdf").delete());
        for (String tag : new String[]{"a", "b"}) {
            loader.getBitmap(1, 105, 149, tag);
            next("preview 1 " + tag);
            // The page comes back null and no preload follows. The second round gets a preview and
            // a null page again, so the failure was not cached.
            assertNull(next("bitmap 1 " + tag));
            assertNull(advance(3));
        }
    }
}
