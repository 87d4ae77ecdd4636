package net.cynelin.pagetoflip.hotspots;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import net.cynelin.pagetoflip.R;

/**
 * Plays the video of HOT_SPOT_URL_KEY full screen with the player's controls. A video that
 * cannot play is said, and the screen closes.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("HOT_SPOT_URL_KEY")));
        videoView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, R.string.viewer_hotspots_video_error, Toast.LENGTH_LONG).show();
        finish();
        return true;
    }
}
