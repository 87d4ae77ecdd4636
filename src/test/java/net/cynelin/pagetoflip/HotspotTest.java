/*
 * Tests the hotspots of issue 106 in the reader. open() starts the main screen and, if asked,
 * downloads the issue through its dialog. It then taps the cover and builds the reader from the
 * intent the main screen started, waiting until the overlay holds page 1's two hotspot views. Taps
 * go through the reader's touch view at a hotspot's centre. A VideoView playing in place is the
 * overlay's last child, and the progress dialog is found by its fragment tag. A latch shared with
 * the third test's decrypt handler holds the decrypt thread, and tearDown releases it before
 * destroying the reader and settling the main screen.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.DecryptHandler;
import net.cynelin.pagetoflip.hotspots.VideoActivity;
import net.cynelin.pagetoflip.hotspots.VideoHotSpot;
import net.cynelin.pagetoflip.hotspots.YoutubeHotSpot;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The hotspots of sample issue 106, in a reader opened from its cover on the main screen: page 1
 * has an inline clip that plays at once and a full-screen one, page 2 a clip from the video
 * site's stand-in and one whose watch page lists no streams.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    /**
     * Count of one: the decrypt handler blocks on it on the DecryptTask thread until the test or
     * tearDown counts it down.
     */
    private final CountDownLatch mDecryption = new CountDownLatch(1);
    private MainScreen mScreen;
    private ActivityController<CurlActivity> mReader;

    @After
    public void tearDown() throws Exception {
        // Released first, so a decryption still blocked on the latch can end before the reader is
        // destroyed.
        mDecryption.countDown();
        mReader.pause().stop().destroy();
        MainScreen.settle();
    }

    /**
     * Until issue 106 shows in the home's lower pane, Culture, without the view of this id; the
     * home builds its panes anew whenever the catalogue changes.
     */
    private void culture(int without) throws Exception {
        // The id passed is the buy button before a download and the download button after one, so
        // each wait ends only once the cell has its new state.
        mScreen.waitFor(() -> mScreen.find("Video Special") != null && !mScreen.shows("Video Special", without));
    }

    private CurlActivity open(boolean download) throws Exception {
        mScreen = MainScreen.start();
        culture(R.id.buy_button);
        if (download) {
            mScreen.cell("Video Special").findViewById(R.id.download_button).performClick();
            MainScreenTest.dialogButton(mScreen, "DIALOG_DOWNLOAD", AlertDialog.BUTTON_POSITIVE);
            // Waits for both the stored document flag and an empty download manager, so no
            // download task is still running when the cover is tapped.
            mScreen.waitFor(() -> Document.get(mScreen.activity, 106).isDownloaded() && DocumentDownloadManager.getIds().isEmpty());
            culture(R.id.download_button);
        }
        mScreen.cell("Video Special").findViewById(R.id.logo).performClick();
        // Under Robolectric the cover's tap only records the intent, so the reader is built here
        // from that intent.
        mReader = Robolectric.buildActivity(CurlActivity.class, shadowOf(mScreen.activity).getNextStartedActivity()).setup();
        CurlActivity reader = mReader.get();
        // Page 1 carries two hotspots; fewer children means the page's hotspots are not laid out
        // yet.
        mScreen.waitFor(() -> overlay(reader).getChildCount() == 2);
        return reader;
    }

    static ViewGroup overlay(CurlActivity reader) {
        // The overlay container's first child is the view group that holds the hotspot views of
        // the current page.
        return (ViewGroup) ((ViewGroup) reader.findViewById(net.cynelin.pagecurl.R.id.overlay_container)).getChildAt(0);
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * A finger down and up on the view, through the reader's touch layer.
     */
    static void tap(MainScreen screen, CurlActivity reader, View view) throws Exception {
        // Events go to the touch view rather than the hotspot, so the reader's own hit test picks
        // the hotspot; down at time 0 and up at 1 ms at the same point make a tap.
        View touch = reader.findViewById(net.cynelin.pagecurl.R.id.touch_view);
        Rect at = bounds(view);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        // Idling runs the main looper and any service the tap started, so the tap's effects are
        // visible on return.
        screen.idle();
    }

    private static VideoView video(CurlActivity reader) {
        // Any view last in the overlay other than a VideoView means nothing is playing in place,
        // and null is returned.
        View last = overlay(reader).getChildAt(overlay(reader).getChildCount() - 1);
        return last instanceof VideoView ? (VideoView) last : null;
    }

    private DialogFragment progress(CurlActivity reader) {
        FragmentManager fm = reader.getSupportFragmentManager();
        // Pending transactions run first, so a dialog just shown or dismissed is found or missed
        // accordingly.
        fm.executePendingTransactions();
        return (DialogFragment) fm.findFragmentByTag(VideoHotSpot.HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY);
    }

    @Test
    public void downloadedClipsPlayInPlaceAndFullScreenAndTheHotspotsFollowZoomAndPages() throws Exception {
        CurlActivity reader = open(true);
        ViewGroup overlay = overlay(reader);
        View inline = overlay.getChildAt(0);
        // the page fills the 320 px width and is 454 px high, centred in the 470 px of the reader
        assertEquals(new Rect(32, 99, 288, 235), bounds(inline));
        // The second hotspot spans the same 256 px width below the first; it is the full-screen
        // clip.
        assertEquals(new Rect(32, 280, 288, 349), bounds(overlay.getChildAt(1)));

        // Cleared so that the analytics check below sees only hits logged by this tap.
        ShadowLog.clear();
        tap(mScreen, reader, inline);
        VideoView video = video(reader);
        // A downloaded clip is played as a file URI under the issue's base folder.
        String clip = "file:///" + Document.get(reader, 106).getBaseUri(reader) + "/clip.mp4";
        assertEquals(clip, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // The inline player takes exactly the bounds of its hotspot.
        assertEquals(bounds(inline), bounds(video));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(hit -> hit.msg.contains("Inline clip")));
        // A simulated player error must show the error toast and remove the video view from the
        // overlay.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(reader.getString(R.string.viewer_hotspots_video_error), ShadowToast.getTextOfLatestToast());
        assertNull(video.getParent());

        // This hotspot does not play in place: it starts VideoActivity with the clip's URL as an
        // extra.
        tap(mScreen, reader, overlay.getChildAt(1));
        Intent player = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip, player.getStringExtra("HOT_SPOT_URL_KEY"));
        VideoActivity full = Robolectric.buildActivity(VideoActivity.class, player).setup().get();
        VideoView fullVideo = (VideoView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(clip, shadowOf(fullVideo).getVideoURIString());
        assertTrue(fullVideo.isPlaying());
        // Reset so that the toast checked below comes from the full-screen player and not from the
        // inline one.
        ShadowToast.reset();
        shadowOf(fullVideo).getOnErrorListener().onError(null, 1, 0);
        assertEquals(reader.getString(R.string.viewer_hotspots_video_error), ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());

        // fingers apart, the first one beside the hotspots, zoom in: the hotspots grow with the page
        View touch = reader.findViewById(net.cynelin.pagecurl.R.id.touch_view);
        touch.dispatchTouchEvent(ReaderTest.touch(MotionEvent.ACTION_DOWN, 10));
        // ACTION_POINTER_DOWN with index 1 shifted into the action's pointer-index bits marks the
        // second finger coming down.
        touch.dispatchTouchEvent(ReaderTest.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 60));
        touch.dispatchTouchEvent(ReaderTest.touch(MotionEvent.ACTION_MOVE, 10, 160));
        touch.dispatchTouchEvent(ReaderTest.touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 160));
        touch.dispatchTouchEvent(ReaderTest.touch(MotionEvent.ACTION_UP, 10));
        mScreen.idle();
        // Zooming re-lays out the same hotspot view; it is still the overlay's first child.
        assertEquals(0, overlay.indexOfChild(inline));
        assertTrue(bounds(inline).width() > 256);
        // Before the zoom the hotspot was 288 − 32 = 256 px wide and 235 − 99 = 136 px high, and
        // the zoom must keep that ratio within 0.05.
        assertEquals(256f / 136, (float) bounds(inline).width() / bounds(inline).height(), 0.05f);

        // Turning the page replaces the overlay's children with page 2's two hotspots, the first
        // for the video site.
        reader.findViewById(R.id.right_arrow).performClick();
        mScreen.waitFor(() -> overlay.getChildAt(0) instanceof YoutubeHotSpot);
        assertEquals(2, overlay.getChildCount());
    }

    @Test
    public void videoSiteClipPlaysItsBestStreamAndAPageWithoutStreamsEndsTheProgress() throws Exception {
        // Without a download, the clip must come through the network from the video site's watch
        // page.
        CurlActivity reader = open(false);
        reader.findViewById(R.id.right_arrow).performClick();
        mScreen.waitFor(() -> overlay(reader).getChildAt(0) instanceof YoutubeHotSpot);
        View site = overlay(reader).getChildAt(0);
        View gone = overlay(reader).getChildAt(1);

        tap(mScreen, reader, site);
        mScreen.waitFor(() -> video(reader) != null);
        // Of the streams the server lists for this clip, the player must get the medium one.
        assertEquals("http://videos.example/videoplayback/clip/medium", shadowOf(video(reader)).getVideoURIString());
        assertTrue(video(reader).isPlaying());
        assertEquals(bounds(site), bounds(video(reader)));
        // The progress dialog shown while the page was fetched must be gone once playback starts.
        mScreen.waitFor(() -> progress(reader) == null);

        tap(mScreen, reader, gone);
        mScreen.waitFor(() -> progress(reader) == null);
        assertNull(shadowOf(reader).getNextStartedActivity());
        // Three children are the two hotspots and the video view still there from the first tap;
        // the failed lookup added nothing.
        assertEquals(3, overlay(reader).getChildCount());
    }

    @Test
    public void encryptedClipWaitsForItsDecryptionAndACancelledOneDoesNotPlay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The clip's extension is mapped to its video type for this test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Every document gets a non-empty pass, and decrypt hands the stream back unchanged.
        CryptUtils.setDecryptHandler(new DecryptHandler() {
            @Override
            public byte[] getDocumentPassBytes(Context c, Document document) {
                return new byte[]{1};
            }

            // the files are plain; the reader's decryption of media waits for the test
            @Override
            public InputStream decrypt(InputStream in, byte[] passBytes) {
                try {
                    // Only the reader's DecryptTask thread blocks; other reads of the document
                    // pass straight through.
                    if (Thread.currentThread().getName().equals("DecryptTask"))
                        mDecryption.await();
                } catch (InterruptedException e) {
                    // decrypt declares no checked exception, so an interruption is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                return in;
            }
        });
        CurlActivity reader = open(true);
        View inline = overlay(reader).getChildAt(0);
        tap(mScreen, reader, inline);
        // The first tap starts the decryption, and its progress dialog carries the hotspot's title
        // and description.
        ProgressDialog dialog = (ProgressDialog) progress(reader).getDialog();
        assertEquals("Inline clip", shadowOf(dialog).getTitle());
        assertEquals("A short clip on the page", shadowOf(dialog).getMessage());
        // Cancelled while the decryption is still held; the latch is released only after that, so
        // the cancel is seen before the task ends.
        dialog.cancel();
        mScreen.idle();
        mDecryption.countDown();
        mScreen.waitFor(() -> progress(reader) == null);
        // A cancelled decryption must not start playback once it finishes.
        assertNull(video(reader));

        // The second tap plays the decrypted copy from the cache directory's decrypted folder and
        // leaves no progress dialog.
        tap(mScreen, reader, inline);
        assertEquals("file:///" + new File(context.getCacheDir(), "decrypted/clip.mp4"),
                shadowOf(video(reader)).getVideoURIString());
        assertNull(progress(reader));
    }
}
