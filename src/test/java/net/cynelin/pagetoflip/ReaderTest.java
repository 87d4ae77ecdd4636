/*
 * Exercises CurlActivity as the browser launches it. click builds a bare FragmentActivity host,
 * runs OnDocumentOpenClickHandler with purchase and download handlers that show their dialogs on
 * that host, and returns the intent the host started, or null when only a dialog was shown. start
 * builds the reader from that intent and waits until its progress view is gone, and mReader keeps
 * the controller for rotation, recreation and tearDown. The static helpers fragment, touch and
 * field are also used by ReaderMenuTest. The tests cover page turning and tracking, back
 * navigation, landscape spreads, offline zoom, switching documents by broadcast, a missing PDF and
 * buying from a preview.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The reader as the browser opens it: a click on an issue of the sample catalogue (101: three
 * pages, tabs on pages 2 and 3, tracking on) starts CurlActivity with the handler's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Package-private so ReaderMenuTest can reach the host's dialogs and started intents.
     */
    FragmentActivity mHost;
    /**
     * Set by start or directly by a test; tearDown needs it to be set.
     */
    ActivityController<CurlActivity> mReader;

    @After
    public void tearDown() {
        // Requires a reader built during the test; ReaderMenuTest checks for null before calling
        // this.
        mReader.pause().stop().destroy();
    }

    Intent click(Document document, int page) {
        // Each click gets a fresh host, so mHost always belongs to the latest click.
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Dialogs are shown on the host's fragment manager, where the purchase tests look them up
        // by tag.
        DialogFragmentStarter starter = (f, tag) -> f.show(mHost.getSupportFragmentManager(), tag);
        new OnDocumentOpenClickHandler(mContext, document, () -> mHost,
                new OnDocumentPurchaseClickHandler(mContext, starter, document),
                new OnDocumentDownloadClickHandler(mContext, starter, document), starter, page).onClick(null);
        // Null when the handler showed a dialog instead of starting the reader.
        return shadowOf(mHost).getNextStartedActivity();
    }

    CurlActivity start(Intent intent) throws Exception {
        mReader = Robolectric.buildActivity(CurlActivity.class, intent).setup();
        CurlActivity reader = mReader.get();
        // Waits until loading is over so callers see the document's pages in place.
        TestServer.waitFor(() -> reader.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        return reader;
    }

    /**
     * The page-curl fragment hosted in the reader's curl_fragment container.
     */
    static CurlFragment fragment(CurlActivity reader) {
        return (CurlFragment) reader.getSupportFragmentManager().findFragmentById(R.id.curl_fragment);
    }

    private static void click(CurlActivity reader, int id) {
        reader.findViewById(id).performClick();
    }

    /**
     * One event of fingers at these x, all at y 200.
     */
    static MotionEvent touch(int action, float... xs) {
        // One pointer per x, with ids 0, 1, ... in the order given.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Down and event time 0, no meta or button state, precision 1 in both axes, device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Follows a chain of field names by reflection: each name is looked up from the current
     * object's class up through its superclasses, and its value becomes the next object;
     * field(fragment, "mZoomCanvas", "mQuad") returns fragment.mZoomCanvas.mQuad.
     */
    static Object field(Object object, String... names) throws Exception {
        for (String name : names) {
            Field field = null;
            for (Class<?> type = object.getClass(); field == null; type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // declared further up
                }
            }
            field.setAccessible(true);
            object = field.get(object);
        }
        return object;
    }

    /**
     * Downloads issue 101 and waits until DocumentDownloadManager no longer lists it as running.
     */
    Document downloaded() throws Exception {
        Document.get(mContext, 101).download(mContext, null);
        TestServer.waitFor(() -> DocumentDownloadManager.find(101) == null);
        // The document is read again after the download; the offline test checks that its base uri
        // then no longer starts with http.
        return Document.get(mContext, 101);
    }

    @Test
    public void onlineIssueOpensAtItsPageReportsPageViewsAndItsState() throws Exception {
        TestServer.sync(mContext);
        List<Integer> states = new ArrayList<>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that carried no state.
                states.add(intent.getIntExtra(BaseActivityLifeCycleReceiver.EXTRA_STATE, -1));
            }
        }, new IntentFilter(BaseActivityLifeCycleReceiver.ACTION));
        // Cleared so only the analytics hits of this run are counted.
        ShadowLog.clear();
        Intent intent = click(Document.get(mContext, 101), 1);
        assertTrue(intent.getParcelableExtra("TrackingListener") instanceof PageToFlipTracking);
        CurlActivity reader = start(intent);

        assertArrayEquals(new int[]{1}, fragment(reader).getCurrentPages());
        // Opening the issue stores 2 as its client version.
        assertEquals(2, Document.get(mContext, 101).getVersionClient());
        click(reader, R.id.right_arrow);
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.append(item.msg);
        }
        // The hits for the opening page and for the page the arrow turned to must both be logged,
        // as action=2 and action=3.
        assertTrue(hits.toString(), hits.toString().contains("action=2") && hits.toString().contains("action=3"));
        assertTrue(hits.toString().contains("Page View"));
        mReader.pause().stop();
        // Lets the lifecycle broadcasts be delivered before the states are read: 0, 1 and 2 in
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 1, 2]", states.toString());
        // Started and resumed again so tearDown's pause, stop and destroy run from the resumed
        // state.
        mReader.start().resume();
    }

    @Test
    public void navigatorTabsAndBackTurnPagesThenCloseOverlayMenuComparisonHistoryAndReader() throws Exception {
        TestServer.sync(mContext);
        CurlActivity reader = start(click(Document.get(mContext, 101), 0));
        CurlFragment fragment = fragment(reader);
        click(reader, R.id.right_arrow);
        assertArrayEquals(new int[]{1}, fragment.getCurrentPages());
        click(reader, R.id.last_arrow);
        assertArrayEquals(new int[]{2}, fragment.getCurrentPages());
        click(reader, R.id.left_arrow);
        click(reader, R.id.first_arrow);
        assertArrayEquals(new int[]{0}, fragment.getCurrentPages());
        ViewGroup tabs = reader.findViewById(R.id.tabView);
        // Issue 101 has two tabs; the second one turns to index 2.
        assertEquals(2, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        assertArrayEquals(new int[]{2}, fragment.getCurrentPages());

        click(reader, R.id.menu_button);
        ((ViewGroup) reader.findViewById(R.id.custom_menu_table)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof ThumbnailsFragment);
        // Back first closes an open overlay, then an open menu, then a comparison, before it turns
        // pages.
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, reader.getSupportFragmentManager().findFragmentById(R.id.overlay));
        click(reader, R.id.menu_button);
        reader.onBackPressed();
        assertEquals(View.GONE, reader.findViewById(R.id.custom_menu_table).getVisibility());
        fragment.startCompare(new int[]{0, 1});
        reader.onBackPressed();
        assertArrayEquals(new int[]{2}, fragment.getCurrentPages());
        // Back then walks the page history in reverse: the turns visited 0, 1, 2, 1, 0 and then 2,
        // so from 2 it goes to 0, 1, 2, 1, 0.
        for (int page : new int[]{0, 1, 2, 1, 0}) {
            reader.onBackPressed();
            assertArrayEquals(new int[]{page}, fragment.getCurrentPages());
        }
        assertFalse(reader.isFinishing());
        // With no history left, back finishes the reader.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void landscapeShowsSpreadsUpToTheLastAndRotationKeepsThePage() throws Exception {
        TestServer.sync(mContext);
        RuntimeEnvironment.setQualifiers("+land");
        CurlActivity reader = start(click(Document.get(mContext, 101), 1));
        // In landscape, index 1 opens as the spread [1, 2], while page 0 stands alone.
        assertArrayEquals(new int[]{1, 2}, fragment(reader).getCurrentPages());
        click(reader, R.id.first_arrow);
        assertArrayEquals(new int[]{0}, fragment(reader).getCurrentPages());
        click(reader, R.id.last_arrow);
        assertArrayEquals(new int[]{1, 2}, fragment(reader).getCurrentPages());
        click(reader, R.id.right_arrow);
        // At the last spread the right arrow does not move.
        assertArrayEquals(new int[]{1, 2}, fragment(reader).getCurrentPages());

        RuntimeEnvironment.setQualifiers("+port");
        mReader.recreate();
        CurlActivity rotated = mReader.get();
        TestServer.waitFor(() -> rotated.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        // Recreated in portrait, the reader shows index 2, the later page of the spread it left.
        assertArrayEquals(new int[]{2}, fragment(rotated).getCurrentPages());
    }

    @Test
    public void downloadedIssueOpensOfflineZoomsAndSwitchesOnRequest() throws Exception {
        TestServer.sync(mContext);
        Intent intent = click(downloaded(), 0);
        // The downloaded issue's intent carries a local base uri, so it opens without the network.
        assertFalse(((Document) intent.getParcelableExtra("DOCUMENT_KEY")).getBaseUri(mContext).startsWith("http"));
        CurlActivity reader = start(intent);

        View touch = fragment(reader).getView().findViewById(net.cynelin.pagecurl.R.id.touch_view);
        // A pinch: two fingers at x 150 and 200, 50 apart, move to 100 and 300, 200 apart, then
        // lift; this four-fold spread leaves the view zoomed.
        touch.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        touch.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 200));
        touch.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        touch.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300));
        touch.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        assertTrue(((net.cynelin.pagecurl.TouchView) touch).isZoomed());
        // the sharp tile of the page's visible part arrives half a second after the fingers lift
        Object[] tiles = (Object[]) field(field(fragment(reader), "mZoomCanvas", "mQuad"), "mTileRects");
        // The main looper is advanced 100 ms at a time until the first tile of the zoomed page is
        // set.
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return tiles[0] != null;
        });

        int[] browser = {0};
        // A receiver at priority 0 stands in for the browser and counts the switch requests that
        // reach it.
        DocumentControlReceiver lower = new DocumentControlReceiver((d, p) -> browser[0]++, 0);
        lower.register(mContext);
        mContext.sendOrderedBroadcast(new Intent(DocumentControlReceiver.ACTION)
                .putExtra("DOCUMENT_KEY", Document.get(mContext, 102)).putExtra("DOCUMENT_PAGE", 1), null);
        // Issue 102 has no tabs, so an empty tab view shows the switch has happened.
        TestServer.waitFor(() -> ((ViewGroup) reader.findViewById(R.id.tabView)).getChildCount() == 0);
        assertArrayEquals(new int[]{1}, fragment(reader).getCurrentPages());
        assertEquals(0, browser[0]);

        // recreated, it shows the document it switched to
        mReader.recreate();
        CurlActivity recreated = mReader.get();
        TestServer.waitFor(() -> recreated.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) recreated.findViewById(R.id.tabView)).getChildCount());
    }

    @Test
    public void issueWhosePdfIsMissingEndsInTheErrorDialog() throws Exception {
        TestServer.sync(mContext);
        Document document = downloaded();
        assertTrue(new File(document.getBaseUri(mContext), "issue.pdf").delete());
        // Built directly rather than through start, which waits for the progress view; here the
        // test waits for the error dialog instead.
        mReader = Robolectric.buildActivity(CurlActivity.class, click(document, 0)).setup();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.viewer_offline_error), shadowOf(dialog).getMessage());
        // Confirming the error finishes the reader.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mReader.get().isFinishing());
    }

    @Test
    public void previewOffersToBuyAtItsLastPage() throws Exception {
        TestServer.sync(mContext);
        // A private issue starts nothing from the click; the purchase dialog's preview button
        // starts the reader.
        assertEquals(null, click(Document.get(mContext, 104), 0));
        shadowOf(Looper.getMainLooper()).idle();
        BrowserPurchaseDialogFragment purchase = (BrowserPurchaseDialogFragment) mHost.getSupportFragmentManager()
                .findFragmentByTag(OnDocumentPurchaseClickHandler.DIALOG_PURCHASE);
        purchase.getDialog().findViewById(R.id.preview).performClick();
        CurlActivity reader = start(shadowOf(mHost).getNextStartedActivity());
        // Reaching the last page of the preview shows the purchase offer.
        click(reader, R.id.last_arrow);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.purchase_dialog_viewer_title), shadowOf(offer).getTitle());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent buy = shadowOf(reader).getNextStartedActivity();
        // Accepting sends the purchase request to the browser together with the issue being
        // previewed.
        assertEquals("ACTION_START_PURCHASE", buy.getAction());
        assertEquals(CategoryBrowser.class.getName(), buy.getComponent().getClassName());
        assertEquals(104, ((Document) buy.getParcelableExtra("DOCUMENT_KEY")).getId());
    }
}
