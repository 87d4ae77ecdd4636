package net.cynelin.pagetoflip.hotspots;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import net.cynelin.pagetoflip.R;

/**
 * A video played on the page: a VideoView with the player's controls in the overlay, where the
 * hotspot lies (HOT_SPOT_TARGET_RECT_KEY holds its four margins), started at once with
 * HOT_SPOT_AUTO_PLAY_KEY. A video that cannot play is said and taken away.
 */
public class VideoHolder implements MediaPlayer.OnErrorListener {
    private final FragmentActivity mActivity;
    private final FrameLayout mParent;
    private final Bundle mArgs;
    private VideoView mVideoView;

    public VideoHolder(FragmentActivity activity, FrameLayout parent, Bundle args) {
        mActivity = activity;
        mParent = parent;
        mArgs = args;
    }

    /**
     * The view is added on the UI thread, also for a video found on another thread.
     */
    public VideoView show() {
        mVideoView = new VideoView(mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Rect margins = mArgs.getParcelable("HOT_SPOT_TARGET_RECT_KEY");
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(margins.left, margins.top, margins.right, margins.bottom);
                mParent.addView(mVideoView, params);
                mVideoView.setMediaController(new MediaController(mActivity));
                mVideoView.setOnErrorListener(VideoHolder.this);
                mVideoView.setVideoURI(Uri.parse(mArgs.getString("HOT_SPOT_URL_KEY")));
                if (mArgs.getBoolean(VideoHotSpot.HOT_SPOT_AUTO_PLAY_KEY)) {
                    mVideoView.start();
                }
            }
        });
        return mVideoView;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(mActivity, R.string.viewer_hotspots_video_error, Toast.LENGTH_LONG).show();
        mParent.removeView(mVideoView);
        return true;
    }
}
