package net.cynelin.pagecurl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import net.cynelin.pagetoflip.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurlFragmentTest {

    /** Six portrait images; the loader keeps requests until deliver() answers them. */
    static class Provider extends AbstractBasicPageProvider {
        final List<Integer> filled = new ArrayList<>();
        final List<Object[]> requests = new ArrayList<>();
        final AbstractBitmapLoader loader = new AbstractBitmapLoader(null, this) {
            @Override
            public void getBitmap(int page, int w, int h, Object tag) {
                requests.add(new Object[]{page, tag, mListener});
            }

            @Override
            public void getBitmap(int page, int w, int h, Object tag, OnLoadBitmapListener l) {
                requests.add(new Object[]{page, tag, l});
            }

            @Override
            public void getBitmap(int page, int w, int h, Rect part, Object tag, OnLoadBitmapListener l) {
                requests.add(new Object[]{page, tag, l});
            }

            @Override
            public void onDestroy() {
            }
        };

        Provider(RequestRendererListener listener) {
            super(listener);
        }

        void deliver() {
            for (Object[] r : new ArrayList<>(requests)) {
                ((AbstractBitmapLoader.OnLoadBitmapListener) r[2]).onLoadBitmap((Integer) r[0],
                        Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888), r[1]);
            }
            requests.clear();
        }

        @Override
        public void updatePage(AbstractCurlPage page, int width, int height, int index) {
            filled.add(index);
            super.updatePage(page, width, height, index);
        }

        public int getImageCount() { return 6; }
        public int getWidth() { return 600; }
        public int getHeight() { return 800; }
        public AbstractBitmapLoader getBitmapLoader() { return loader; }
        public AbstractOverlay getOverlay() { return null; }
        public void resolveError(Activity activity) { }
        public void setOnLoadFinishedListener(OnLoadFinishedListener l) { l.onLoadFinished(this); }
        public int findPageNumberForId(long id) { return (int) id; }
    }

    private ActivityController<FragmentActivity> controller;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private CurlFragment start() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CurlFragment fragment = new CurlFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "curl").commitNow();
        idle();
        return fragment;
    }

    private static Provider open(CurlFragment fragment) {
        Provider provider = new Provider(fragment);
        fragment.initWithPageProvider(provider);
        idle();
        return provider;
    }

    /**
     * The live threads of this name.
     */
    public static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    private static void assertPages(CurlFragment fragment, int... pages) {
        assertArrayEquals(pages, fragment.getCurrentPages());
    }

    @Test
    public void onePageFillsSheetsReportsProgressTurnsAndStepsBack() {
        CurlFragment fragment = start();
        int[] finished = {0};
        fragment.setListener(() -> finished[0]++);
        Provider provider = open(fragment);
        assertEquals(Arrays.asList(0, 1), provider.filled);
        assertEquals(0, finished[0]);
        provider.deliver();
        idle();
        assertTrue(finished[0] > 0);

        fragment.onRightClick();
        assertPages(fragment, 1);
        fragment.onLastClick();
        assertPages(fragment, 5);
        fragment.onLeftClick();
        assertPages(fragment, 4);
        fragment.onFirstClick();
        assertPages(fragment, 0);
        fragment.setPage(2);
        fragment.setPage(4);
        idle();
        assertEquals(Arrays.asList(0, 1, 3, 4, 5), provider.filled);

        assertTrue(fragment.onBackPressed());
        assertPages(fragment, 2);
        fragment.setPage(5);
        assertTrue(fragment.onBackPressed());
        assertPages(fragment, 2);
        assertTrue(fragment.onBackPressed());
        assertPages(fragment, 0);
    }

    @Test
    public void landscapeShowsDoublePagesAndKeepsThePageAcrossRotation() throws Exception {
        CurlFragment fragment = start();
        open(fragment);
        fragment.setPage(3);
        long canvases = threads("NavigatorThread");
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        idle();
        fragment = (CurlFragment) controller.get().getSupportFragmentManager().findFragmentByTag("curl");
        Provider provider = open(fragment);
        // the zoom canvas of the destroyed fragment has ended its thread
        TestServer.waitFor(() -> threads("NavigatorThread") == canvases);
        assertPages(fragment, 3, 4);
        assertEquals(Arrays.asList(0, 1, 2), provider.filled);

        fragment.onRightClick();
        assertPages(fragment, 5);
        fragment.onFirstClick();
        assertPages(fragment, 0);
        fragment.onRightClick();
        assertPages(fragment, 1, 2);
    }

    @Test
    public void dragToTheLeftCurlsToTheNextPage() {
        CurlFragment fragment = start();
        open(fragment);
        int[] shown = {-1};
        fragment.setOnPageChangedListener((middle, right) -> shown[0] = right);
        View touch = fragment.getView().findViewById(R.id.touch_view);
        int w = touch.getWidth();
        int y = touch.getHeight() / 2;
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, w / 2 - 20, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, w / 2 - 20, y, 0));
        idle();
        assertPages(fragment, 1);
        assertEquals(1, shown[0]);
        assertTrue(fragment.onBackPressed());
        assertPages(fragment, 0);
        assertFalse(fragment.onBackPressed());
    }
}
