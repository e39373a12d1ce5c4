package com.meldezo.XTruck;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that fills all the space it is given, whatever the video's own aspect.
 */
public class ScaleVideoView extends VideoView {

	public ScaleVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
