/*
 * Shows a full-screen VideoView, points it at the path from the KEY_LINK_VIDEO extra and starts
 * playback at once.
 */
package com.elnerio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the saved audio or video named by KEY_LINK_VIDEO.
 */
public class SaveActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra("KEY_LINK_VIDEO"));
        videoView.start();
    }
}
