/*
 * Fetches a URL over HttpURLConnection and decodes the body into a Bitmap, blocking the caller;
 * SmartImageView calls it from its thread pool.
 */
package com.valsalix.store.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片: downloads the picture at a URL; call getBitmap off the main thread.
 */
public class WebImage implements SmartImage {
	private String url;

	public WebImage(String url) {
		this.url = url;
	}

	/** @return the decoded picture, or null when the URL cannot be loaded or decoded */
	@Override
	public Bitmap getBitmap(Context context) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			// Allows 5 s to connect and 10 s per read; a slow server ends in the catch and a null
			// result.
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Runs in finally, so the stream and the connection are released even when
				// decoding fails.
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
