/*
 * Plays a video with ads around it: preroll ads, then the main playlist video, then postroll ads,
 * then the screen closes. The ads alternate between two video views, so the next ad is prepared on
 * the idle view while the current one plays. The main video is prepared at the same time as the
 * prerolls. The flags mainVideoPrepared and prerollsFinished let it start from whichever event
 * comes last. mHandler drives a once-a-second countdown and skip hint for the running ad, and
 * actualMediaPlayer tracks the player whose time that countdown reads.
 */
package com.dramero.advframework.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.dramero.advframework.R;
import com.dramero.advframework.datamodel.model.FanVideo;
import com.dramero.advframework.datamodel.model.VideoUrl;
import com.dramero.advframework.util.Tools;

import java.util.List;

public class VideoActivity extends Activity {

	private FanVideo fanVideo;
	protected MediaPlayer actualMediaPlayer;
	protected MediaPlayer postMediaPlayer;
	private MyVideoView mainVideo;
	private boolean mainVideoPrepared = false;
	private boolean prerollsFinished = false;
	private boolean postrollsFinished = false;
	private View adInfoArea;
	private View skipArea;
	private TextView skipBtn;
	private TextView shareBtn;
	private TextView adSeconds;
	private TextView adSkipInfo;
	Handler mHandler = new Handler();
	private ProgressDialog pDialog;
	private MyVideoView videoView1;
	private MyVideoView videoView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fan_video);

		fanVideo = (FanVideo) getIntent().getExtras().getSerializable(
				"fan_video");

		videoView1 = (MyVideoView) findViewById(R.id.videoView1);
		videoView2 = (MyVideoView) findViewById(R.id.videoView2);

		mainVideo = (MyVideoView) findViewById(R.id.mainVideo);
		adInfoArea = findViewById(R.id.ad_info_area);
		skipArea = findViewById(R.id.skip_area);
		skipBtn = (TextView) findViewById(R.id.skip_btn);
		shareBtn = (TextView) findViewById(R.id.share_btn);
		adSeconds = (TextView) findViewById(R.id.ad_seconds);
		adSkipInfo = (TextView) findViewById(R.id.ad_skip_info);
		pDialog = Tools.createProgressDialog(this);

		// Preroll playback and main-video preparation start together; playMainVideo only runs once
		// both have happened, in either order.
		playAdRolls(videoView1, fanVideo.getAds().getPrerolls(), true);

		initMainVideo();
	}

	/**
	 * Each call takes the head of the shared list, so the ad lists in fanVideo are consumed.
	 * preRoll picks what happens when the list runs out: true hands over to the main video, and
	 * false closes the activity.
	 */
	private void playAdRolls(final MyVideoView videoView, final List<VideoUrl> list, final boolean preRoll) {
		if (list.size() == 0) {
			if (preRoll) {
				prerollsFinished = true;
				if (mainVideoPrepared)
					playMainVideo();
			} else {
				finish();
			}
			return;
		}

		final VideoUrl preVideo = list.remove(0);
		Uri video = Uri.parse(preVideo.getUrl());
		videoView.setVideoURI(video);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.isPrepared = true;
				MyVideoView otherVideoView = getOtherVideoView(videoView);
				// If the other view is still playing, this ad was prepared ahead of time. Its
				// player is kept in postMediaPlayer for the completion handler to swap in.
				if (!otherVideoView.isPlaying()) {
					pDialog.dismiss();
					actualMediaPlayer = mp;
					if (preRoll)
						updateSecondsUI(preVideo);

					videoView.setVisibility(View.VISIBLE);
					videoView.start();

					if (list.size() != 0) {
						// Ads remain and the other view has no URI, so the next ad is queued
						// there. For example, with ads [A,B], A starts on one view and B begins
						// preparing on the other.
						if (getOtherVideoView(videoView).uri == null)
							playAdRolls(getOtherVideoView(videoView), list, preRoll);
					}
				}else {
					postMediaPlayer = mp;
				}
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				videoView.setVisibility(View.GONE);
				videoView.setVideoURI(null);
				videoView.isPrepared = false;
				pDialog.show();
				MyVideoView otherVideoView = getOtherVideoView(videoView);
				// On completion the other view takes over if it holds a queued ad that is not yet
				// playing, and the freed view then receives the next ad, if any. Otherwise this ad
				// sequence has ended.
				if (otherVideoView.uri != null && ! otherVideoView.isPlaying() ) {
					if(otherVideoView.isPrepared){
						pDialog.dismiss();
					}
					actualMediaPlayer = postMediaPlayer;
					if (preRoll)
						updateSecondsUI(preVideo);
					otherVideoView.setVisibility(View.VISIBLE);
					otherVideoView.start();
					if (list.size() != 0)
						playAdRolls(getOtherVideoView(otherVideoView), list, preRoll);
				} else {
					if (preRoll) {						
						prerollsFinished = true;
						if (mainVideoPrepared)
							playMainVideo();
					} else {
						finish();
					}
				}
			}
		});
	}

	/**
	 * Setting the URI here starts preparation alongside the prerolls. If parsing fails, the error
	 * is only printed and mainVideoPrepared stays false.
	 */
	private void initMainVideo() {

		try {
			Uri video = Uri.parse(fanVideo.getPlaylisturl());
			mainVideo.setVideoURI(video);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mainVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mainVideoPrepared = true;
				if (prerollsFinished) {
					playMainVideo();
				}
			}
		});
	}

	protected void playMainVideo() {
		// Stops the preroll countdown so it no longer updates the ad labels.
		mHandler.removeCallbacksAndMessages(null);

		mainVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mainVideo.setVisibility(View.GONE);
				shareBtn.setVisibility(View.GONE);
				pDialog.show();
				videoView1.isPrepared = false;
				videoView1.setVideoURI(null);
				videoView1.setVisibility(View.VISIBLE);

				videoView2.isPrepared = false;
				videoView2.setVideoURI(null);
				videoView2.setVisibility(View.VISIBLE);

				// Both ad views were reset above, so postrolls start fresh. preRoll=false makes an
				// empty postroll list close the activity at once.
				playAdRolls(videoView1, fanVideo.getAds().getPostrolls(), false);
			}
		});

		pDialog.dismiss();
		MediaController mediacontroller = new MediaController(this);
		mediacontroller.setAnchorView(mainVideo);
		mainVideo.setMediaController(mediacontroller);
		adInfoArea.setVisibility(View.GONE);
		shareBtn.setVisibility(View.VISIBLE);
		mainVideo.start();
	}

	private MyVideoView getOtherVideoView(MyVideoView videoView) {
		// Any view other than videoView1 maps to videoView1, so the two ad views simply alternate.
		return (videoView.getId() == R.id.videoView1) ? videoView2 : videoView1;
	}

	public void updateSecondsUI(final VideoUrl video) {
		final boolean skipVisible = fanVideo.isSkipad();
		Runnable updateUI = new Runnable() {

			@Override
			public void run() {
				try {
					// Integer division in seconds: with a duration of 30000 ms and a position of
					// 12500 ms, remainSeconds is 17 and diff is 13. With skipadtimer set to 15,
					// the hint reads "in 2 Sekunden".
					int remainSeconds = (actualMediaPlayer.getDuration()
							- actualMediaPlayer.getCurrentPosition()) / 1000;
					final int diff = (actualMediaPlayer.getDuration() / 1000 - remainSeconds);

					if (remainSeconds != 0)
						adSeconds.setText("Werbung (" + remainSeconds + ")");
					else {
						adSeconds.setText("");
						skipBtn.setVisibility(View.GONE);
					}

					if (skipVisible) {
						if (diff < fanVideo.getSkipadtimer()) {
							adSkipInfo
									.setText("Sie können in "
											+ (fanVideo.getSkipadtimer() - diff)
											+ " Sekunden zum Video wechseln");
						} else {
							adSkipInfo.setText("");
							skipBtn.setVisibility(View.VISIBLE);
						}
					} else {
						adSkipInfo.setVisibility(View.GONE);
						skipBtn.setVisibility(View.GONE);
					}

					// This reschedules itself every second until the next ad, the main video or
					// the end of the screen removes it, or an exception is thrown.
					mHandler.postDelayed(this, 1000);
				} catch (Exception e) {
					adSeconds.setText("");
				}
			}
		};
		// Removing pending callbacks first keeps one countdown running, even when a new ad starts
		// while the old one is still scheduled.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(updateUI);
	}

	/**
	 * Skipping ends all prerolls, not just the current one. The main video starts now if it is
	 * prepared; otherwise its onPrepared listener starts it.
	 */
	public void skipVideo(View view) {
		view.setVisibility(View.GONE);
		videoView1.setVisibility(View.GONE);
		videoView2.setVisibility(View.GONE);
		prerollsFinished = true;
		try{
			actualMediaPlayer.stop();
		}catch(Exception e){
			// ignored
		}
		pDialog.show();
		if (mainVideoPrepared)
			playMainVideo();
	}

	public void shareVideo(View view) {
		// The main video is paused before the share sheet opens.
		mainVideo.pause();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, fanVideo.getTitle() + " "
				+ fanVideo.getShareurl());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	protected void onPause() {
		Log.e("ONPAUSE", "ONPAUSE");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e("onResume", "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Without this, the countdown runnable would keep rescheduling itself and touch views
		// after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly, even in the middle of an ad.
		finish();
	}
}
