/*
 * A VideoView whose measuring sizes the view to the space the parent offers rather than to the
 * video's aspect ratio, so playback fills that space and may stretch the picture.
 */
package com.syvatro.jws;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class StretchedVideoView extends VideoView {

	private static final String TAG = "videoview";

	public StretchedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StretchedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StretchedVideoView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// getDefaultSize returns the spec's size under EXACTLY or AT_MOST, and the view's last
		// laid-out width (zero before the first layout) only under UNSPECIFIED.
		int newWidth = getDefaultSize(getWidth(), widthMeasureSpec);
		int newHeight = getDefaultSize(getHeight(), heightMeasureSpec);
		
		Log.d(TAG, "new width "+ newWidth+ " new height "+ newHeight);
	    // Overrides the aspect-ratio sizing of the super call with the sizes the specs give
	    setMeasuredDimension(newWidth, newHeight);
	}

}
