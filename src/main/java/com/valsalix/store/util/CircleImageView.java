/*
 * Draws the downloaded picture clipped to the largest circle that fits the view, then an optional
 * ring on top. The border attributes are read once in the constructor. onDraw rebuilds the clip
 * path on each pass, so size changes need no extra handling.
 */
package com.valsalix.store.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.valsalix.store.R;
import com.valsalix.store.image.SmartImageView;

/**
 * 圆形头像: a SmartImageView whose picture is clipped to a circle, with an optional ring
 * (attrs border_width, border_color; defaults 0 and black).
 */
public class CircleImageView extends SmartImageView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private int borderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		// Recycled right after reading, as a TypedArray must be.
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		// The ring is centred half a stroke inside the edge so it is not cut off: a 100 px wide
		// view with a 4 px border gives r 50 and a ring at 48, covering 46 to 50.
		if (borderWidth > 0)
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
	}
}
