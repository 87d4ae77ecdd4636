/*
 * Plays a page hotspot's video, either inline over the page or in a separate VideoActivity. A
 * click shows a progress dialog and, unless preparation is already running, calls prepareVideo.
 * That method builds the file path from the hotspot URL and the provider's base path. Plain
 * content goes straight to start; with pass bytes it registers with DecryptTask and waits for
 * onDecrypt to report the matching source file. start closes the dialog, ends preparation and
 * starts playback, unless the dialog was cancelled in the meantime.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.ProgressDialogFragment;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.util.DecryptTask;

public class VideoHotSpot extends BaseHotSpot 
						implements DialogInterface.OnCancelListener, DecryptTask.OnDecryptListener {

	
	public static final String 	HOT_SPOT_VIDEO_DIALOG_KEY = "HOT_SPOT_VIDEO_DIALOG_KEY";
	public static final String	HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY = "HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY";
	public static final String 	HOT_SPOT_AUTO_PLAY_KEY = "HOT_SPOT_AUTO_PLAY_KEY";
	/**
	 * Path suffix handed to the base class through getLastPathSegments.
	 */
	private static final String VIDEO_LAST_PATH_SEGMENT = "/style/images/video.png";
	
	/**
	 * Set when the progress dialog is cancelled; start reads and clears it, so a cancelled
	 * preparation finishes without playing.
	 */
	protected boolean 		mStopped;
	private ProgressDialogFragment 	mProgressDialogFragment;
	/**
	 * True from the click that begins preparation until start runs, so repeated clicks in between
	 * only show another dialog.
	 */
	protected boolean 		mIsPreparing;
	/**
	 * View created by the last inline start; it is reused only while it is still attached to a
	 * parent.
	 */
	private VideoView 	  	mVideoView;
	/**
	 * Source file this hotspot waits for; onDecrypt compares reported files against it.
	 */
	private File 	  		mOldFile;
	private File 	  		mNewFile;
	
	
	public VideoHotSpot(Context context, Hotspot hotspot) {
		super(context, hotspot);
	}
	
	
	@Override
	protected String getLastPathSegments() {
		return VIDEO_LAST_PATH_SEGMENT;
	}
	@Override
	public void onClick(View v) {
		
		mStopped = false;
		// Any missing link in the provider chain skips the dialog, but the video is still prepared
		// below.
		ActivityProvider ap = (mActivityProvider != null) ? mActivityProvider.get() : null;		
		FragmentActivity activity = (ap != null) ? ap.getActivity() : null;
		FragmentManager fragmentManager = (activity != null) ? activity.getSupportFragmentManager() : null;
		
		if (fragmentManager != null) {
			Bundle bundle = new Bundle();						
			bundle.putString("HOT_SPOT_TITLE_KEY", mHotspot.action.title);
			bundle.putString("HOT_SPOT_DESCRIPTION_KEY", mHotspot.action.description);
			
			mProgressDialogFragment = (ProgressDialogFragment) Fragment.instantiate(getContext(), 
																					ProgressDialogFragment.class.getName(), 
																					bundle);	
			// cancelling the progress dialog stops the video from being started
			mProgressDialogFragment.setOnCancelListener(this);
			mProgressDialogFragment.show(fragmentManager, HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY);
		}
		
		// Prevents a second preparation or decryption request while one is in progress.
		if (!mIsPreparing) {
			mIsPreparing = true;
			prepareVideo();
		}
	}
	
	protected void prepareVideo() {
		
		PageToFlipPageProvider ppp = (mPathProvider != null ) ? mPathProvider.get() : null;
		String basePath = (ppp != null) ? ppp.getPath() : null;
		byte[] passBytes = (ppp != null) ? ppp.getPassBytes() : null;
		// A valid URL is used unchanged; a relative url such as "clip.mp4" with base path "/book"
		// becomes "/book/clip.mp4", and without a base path it becomes "".
		String fullPath = URLUtil.isValidUrl(mHotspot.action.url) 
				? mHotspot.action.url
				: (basePath != null) ? basePath + "/" + mHotspot.action.url : "";
				
		// encrypted content needs to be decrypted before it can be played
		mOldFile = new File(fullPath);
		
		// No pass bytes means plain content, so start runs at once on this thread.
		if (passBytes == null) {
			mNewFile = mOldFile;
			start(fullPath);
		} else {
			// The result arrives later through onDecrypt.
			DecryptTask.addListener(this, new File(fullPath));
		}
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Preparation keeps running; the flag only stops start from playing the result.
		mStopped = true;
	}
	
	
	@Override
	public void onAllDecrypt() {
	}


	@Override
	public void onDecrypt(File oldFile, File newFile) {
		// onDecrypt can report other files, so only the file requested in prepareVideo leads to
		// playback.
		if (mOldFile.equals(oldFile)) {
			start(newFile.getPath());	
		}
	}
	
	
	protected void start(String newPath) {
		
		// Cleared first so the next click can prepare again.
		mIsPreparing = false;
		
		// dismiss the progress dialog, even if the activity state has already been saved
		if (mProgressDialogFragment != null) {
			mProgressDialogFragment.dismissAllowingStateLoss();
		}
		
		// A cancelled run is consumed here: the flag is reset and nothing is played.
		if (mStopped) {
			mStopped = false;
		}
		else {
			// File as URL - need a leading: file:///
			if (!URLUtil.isValidUrl(newPath)) {
				newPath = "file:///" + newPath;
			}
			// decide which method to be choosen
			if ("inline".equals(mHotspot.action.videotyp)) {
				startInline(newPath);
			} else {
				startExtern(newPath);
			}	
		}
	}
	
	
	private void startExtern(String newPath) {
		ActivityProvider ap = (mActivityProvider != null) ? mActivityProvider.get() : null;
		FragmentActivity activity = (ap != null) ? ap.getActivity() : null;
		// Without an activity nothing is started.
		if (activity != null) {
			// setup the intent
			Intent intent = new Intent(getContext(), VideoActivity.class);
			intent.putExtra("HOT_SPOT_URL_KEY", newPath);	
			// start via the activity
			activity.startActivity(intent);
		}
	}
	
	
	private void startInline(String newPath) {
		// get the layout params
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		// get the position
		Rect rect = new Rect(params.leftMargin, params.topMargin, 
				params.rightMargin, params.bottomMargin);
		ActivityProvider ap = (mActivityProvider != null) ? mActivityProvider.get() : null;
		FragmentActivity activity = (ap != null) ? ap.getActivity() : null;
		
		if (activity != null) {
			// if there is already an attached VideoView, only its layout params are updated
			if (mVideoView == null || mVideoView.getParent() == null) {
				Bundle args = new Bundle();
				args.putString("HOT_SPOT_URL_KEY", newPath);
				// Autoplay only when the hotspot value is exactly "true".
				args.putBoolean(HOT_SPOT_AUTO_PLAY_KEY, "true".equals(mHotspot.action.autoplay));
				args.putParcelable("HOT_SPOT_TARGET_RECT_KEY", rect);
				// use the parent
				VideoHolder videoHolder = new VideoHolder(activity, (FrameLayout)getParent(), args);
				mVideoView = videoHolder.show();
			}
			else {
				// we only need to take care about the position
				mVideoView.setLayoutParams(params);
			}
		}
	}
	
	
}
