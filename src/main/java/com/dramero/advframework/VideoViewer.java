/*
 * Plays a video full screen: a VideoView created in code fills the activity, a MediaController
 * anchored to it supplies playback controls, and the intent's VIDEO_URL extra becomes the streamed
 * URI.
 */
package com.dramero.advframework;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video link given as the extra "VIDEO_URL".
 */
public class VideoViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("VIDEO_URL")));
		// start() may come before the video is prepared; VideoView begins playback once
		// preparation finishes.
		videoView.start();
	}
}
