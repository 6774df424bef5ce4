/*
 * Drives the ad player opened from a web page through its JavaScript interface, and the plain
 * video viewer. The helper prepared registers a 30-second media length for a view's URI, hands a
 * prepared MediaPlayer to that view's listener and runs pending main-thread work. The helper
 * completed fires the view's completion listener, so each test advances the player by hand, one
 * video at a time. The tests check which of the views videoView1, videoView2 and mainVideo holds
 * which URL, the ad countdown and skip texts, and when the screen finishes.
 */
package com.dramero.advframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.dramero.advframework.video.MyVideoView;
import com.dramero.advframework.video.VideoActivity;
import com.dramero.advframework.webview.VideoJSInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Video with ads, and a plain video link. */
public class VideoTest extends AppTest {

	private static final String VIDEO = "{\"playlisturl\": \"http://video.example/main.mp4\", \"shareurl\": \"http://fan.example/v/1\","
			+ " \"title\": \"Tor\", \"skipad\": true, \"skipadtimer\": 5, \"ads\": {"
			+ " \"prerolls\": [{\"url\": \"http://ads.example/pre1.mp4\"}, {\"url\": \"http://ads.example/pre2.mp4\"}],"
			+ " \"postrolls\": [{\"url\": \"http://ads.example/post1.mp4\"}]}}";

	private VideoActivity player;

	/** The media player that the video view prepared for its URI. */
	private MediaPlayer prepared(int viewId) throws Exception {
		MyVideoView view = player.findViewById(viewId);
		String url = shadowOf(view).getVideoURIString();
		// The 30000 ms length is what the countdown starts from: "Werbung (30)".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepare();
		shadowOf(view).getOnPreparedListener().onPrepared(mediaPlayer);
		// Idling the main looper runs work the player posted while preparing, such as updating the
		// countdown.
		shadowOf(Looper.getMainLooper()).idle();
		return mediaPlayer;
	}

	private void completed(int viewId) {
		// Calls the listener with a null player, so the code under test must not use that
		// argument.
		shadowOf((VideoView) player.findViewById(viewId)).getOnCompletionListener().onCompletion(null);
	}

	private String text(int viewId) {
		return ((TextView) player.findViewById(viewId)).getText().toString();
	}

	private int visibility(int viewId) {
		return player.findViewById(viewId).getVisibility();
	}

	private void openVideoFromPage() throws Exception {
		AppHost.installContent();
		SimpleWebViewActivity page = AppHost.launch(SimpleWebViewActivity.class,
				new Intent(app, SimpleWebViewActivity.class).putExtra(BaseWebViewActivity.ARGUMENT_URI, "index.html"));
		VideoJSInterface script = (VideoJSInterface) shadowOf(page.webView).getJavascriptInterface("VIDEOINTERFACE");

		// Data that is not JSON only shows an error toast and opens no player.
		script.setVideoData("no video");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unbekanter Fehler"));
		script.setVideoData(VIDEO);
		player = AppHost.nextScreen();
	}

	@Test
	public void prerollsAlternateThenMainVideoThenPostrollsThenClose() throws Exception {
		openVideoFromPage();
		assertEquals("http://ads.example/pre1.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoURIString());

		prepared(R.id.videoView1);
		assertEquals("Werbung (30)", text(R.id.ad_seconds));
		// After the first preroll is prepared, the second is already loaded into the other view,
		// so the two ad views alternate.
		assertEquals("http://ads.example/pre2.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView2)).getVideoURIString());
		prepared(R.id.videoView2);
		prepared(R.id.mainVideo);
		completed(R.id.videoView1);
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.findViewById(R.id.videoView2)).getCurrentVideoState());
		assertEquals(View.VISIBLE, visibility(R.id.ad_info_area));

		completed(R.id.videoView2);
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.findViewById(R.id.mainVideo)).getCurrentVideoState());
		assertEquals(View.GONE, visibility(R.id.ad_info_area));
		// The share button appears only while the main video plays.
		assertEquals(View.VISIBLE, visibility(R.id.share_btn));

		player.findViewById(R.id.share_btn).performClick();
		assertEquals("Tor http://fan.example/v/1", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		completed(R.id.mainVideo);
		assertEquals(View.GONE, visibility(R.id.share_btn));
		// The postroll reuses videoView1 after both prerolls are done.
		assertEquals("http://ads.example/post1.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoURIString());
		prepared(R.id.videoView1);
		assertFalse(player.isFinishing());
		completed(R.id.videoView1);
		assertTrue(player.isFinishing());
	}

	@Test
	public void skipButtonComesAfterTheTimerAndSkipsToMainVideo() throws Exception {
		openVideoFromPage();
		prepared(R.id.mainVideo);
		MediaPlayer ad = prepared(R.id.videoView1);
		assertEquals("Sie können in 5 Sekunden zum Video wechseln", text(R.id.ad_skip_info));
		assertEquals(View.GONE, visibility(R.id.skip_btn));

		// At 6000 ms of 30000 the countdown reads 30 − 6 = 24, and 6 s is past the 5-second skip
		// timer, so the button shows.
		shadowOf(ad).setCurrentPosition(6000);
		AppHost.settle();
		assertEquals("Werbung (24)", text(R.id.ad_seconds));
		assertEquals(View.VISIBLE, visibility(R.id.skip_btn));

		player.findViewById(R.id.skip_btn).performClick();
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.findViewById(R.id.mainVideo)).getCurrentVideoState());
		assertEquals(View.GONE, visibility(R.id.videoView1));

		// the countdown ends with the ads
		shadowOf(ad).setCurrentPosition(12000);
		AppHost.settle();
		assertEquals("Werbung (24)", text(R.id.ad_seconds));
	}

	@Test
	public void videoLinkPlaysInVideoViewer() {
		VideoViewer viewer = AppHost.launch(VideoViewer.class,
				new Intent(app, VideoViewer.class).putExtra("VIDEO_URL", "http://video.example/clip.mp4"));
		// VideoViewer puts its VideoView as the first child of the content frame and starts it at
		// once.
		VideoView view = (VideoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://video.example/clip.mp4", shadowOf(view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}
}
