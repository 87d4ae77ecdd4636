package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared links, the reader's Share text, opened as a browser opens them: the manifest's filter
 * starts the activity, which syncs, finds the issue and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MainScreen mDevice = new MainScreen();
    /**
     * Whether the link's activity is paused, as by a call, before its sync runs.
     */
    private boolean mPaused;

    /**
     * The activity the link's activity started before it finished, or null.
     */
    private Intent open(String name) throws Exception {
        TestServer.start();
        // The app's own start sync ends first; the link's activity runs its own.
        mDevice.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.sharing_url, name)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ShareIntentActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<ShareIntentActivity> controller = Robolectric.buildActivity(ShareIntentActivity.class, intent).setup();
        if (mPaused)
            controller.pause();
        ShareIntentActivity activity = controller.get();
        mDevice.waitFor(activity::isFinishing);
        (mPaused ? controller : controller.pause()).stop().destroy();
        mDevice.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksByEntityNameAndByIdOpenTheirIssuesAndOneToNothingFinishes() throws Exception {
        Intent reader = open("issue-102");
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(102, ((Document) reader.getParcelableExtra("DOCUMENT_KEY")).getId());
        assertEquals(101, ((Document) open("101").getParcelableExtra("DOCUMENT_KEY")).getId());
        assertNull(open("issue-999"));
    }

    @Test
    public void linkOpensItsIssueThoughTheSyncEndedWhileItWasPaused() throws Exception {
        mPaused = true;
        assertEquals(102, ((Document) open("issue-102").getParcelableExtra("DOCUMENT_KEY")).getId());
    }
}
