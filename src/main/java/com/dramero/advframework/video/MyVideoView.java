package com.dramero.advframework.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells VideoActivity whether it is prepared and which URI it was last given
 * (null after setVideoURI(null)).
 */
public class MyVideoView extends VideoView {

	public boolean isPrepared = false;
	public Uri uri = null;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setVideoURI(Uri uri) {
		this.uri = uri;
		super.setVideoURI(uri);
	}
}
