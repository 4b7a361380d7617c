/*
 * Loads a picture from a URL into an ImageView without blocking the main thread. A shared pool of
 * four threads downloads through WebImage, and a main-looper Handler applies the result.
 * currentUrl lets a reused view drop answers for pictures it no longer shows.
 */
package com.valsalix.store.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valsalix.store.R;
import com.valsalix.store.util.MyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 显示网络图片的ImageView: the picture is fetched on a background thread and shown on the main
 * thread.
 */
public class SmartImageView extends ImageView {
	/**
	 * Static, so at most four downloads run at once across every instance; further loads wait in
	 * the queue.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
	/** The URL asked for last; a slower answer for an earlier URL of a recycled row is dropped. */
	private String currentUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 加载图片; a failed load leaves the view as it is */
	public void setImageUrl(String url) {
		load(url, false);
	}

	/** 加载图片; an empty URL or a failed load shows R.drawable.nopicture */
	public void setImageUrl2(String url) {
		if (url == null || url.length() == 0) {
			currentUrl = null;
			setImageResource(R.drawable.nopicture);
		} else {
			load(url, true);
		}
	}

	private void load(final String url, final boolean placeholder) {
		boolean down = getContext().getSharedPreferences("store", Context.MODE_PRIVATE).getBoolean("down", true);
		int netType = down ? 0 : MyApplication.getNetType(getContext()); // the network matters only when off
		if (netType == MyApplication.NET_2G || netType == MyApplication.NET_3G) {
			// 2G/3G网络下载图片 is off: no picture is fetched
			currentUrl = null;
			if (placeholder)
				setImageResource(R.drawable.nopicture);
			return;
		}
		// Set before the task is queued, so any earlier load for this view is outdated from here
		// on.
		currentUrl = url;
		final SmartImage image = new WebImage(url);
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread; getBitmap blocks for the whole download.
				final Bitmap bitmap = image.getBitmap(getContext());
				main.post(new Runnable() {
					@Override
					public void run() {
						// Compares the very String object given to this load; any later load, or
						// an empty URL, replaces currentUrl, so this answer is dropped even though
						// its bitmap arrived.
						if (url != currentUrl)
							return;
						if (bitmap != null)
							setImageBitmap(bitmap);
						else if (placeholder)
							setImageResource(R.drawable.nopicture);
					}
				});
			}
		});
	}
}
