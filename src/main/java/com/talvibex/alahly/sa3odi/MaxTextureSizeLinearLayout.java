/*
 * Linear layout that, on its first draw, stores the canvas's maximum bitmap width and height in
 * MaxTextureSize's static fields when the canvas is hardware accelerated, then stops drawing.
 */
package com.talvibex.alahly.sa3odi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, the layout would skip onDraw entirely.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap limits are read only on API 14 and later, and only from a
		// hardware-accelerated canvas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Later frames skip onDraw, so the limits are captured at most once, even when the first
		// canvas was not accelerated.
		setWillNotDraw(true);
	}
}
