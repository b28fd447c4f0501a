/*
 * Clips the usual ImageView drawing to a circle: onDraw rebuilds one reused Path each time it
 * draws and paints the image inside it.
 */
package com.zalvazo.smartwristband.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to the largest circle that fits it (the avatar).
 */
public class RoundedImageView extends ImageView {

	private final Path mClipPath = new Path();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no drawable there is nothing to draw, so no clip is set up.
		if (getDrawable() == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		mClipPath.reset();
		// The circle is centred in the padded area with half its shorter side as radius: 200 by
		// 100 pixels of content gives a radius of 50.
		mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);
		// Saving and restoring keeps the clip confined to the image drawn here.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
