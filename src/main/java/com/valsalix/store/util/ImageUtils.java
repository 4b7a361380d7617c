/*
 * Helpers for picked pictures: turn a Uri into a file path, and decode a file at a reduced size.
 */
package com.valsalix.store.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

	/** Uri转文件路径: a file Uri gives its path, a content Uri the MediaStore DATA column */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return uri.getPath();
		// Stays null for any other scheme, a failed query or a query with no row.
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor c = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					path = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				c.close();
			}
		}
		return path;
	}

	/** 压缩图片: decodes the file sampled down (by powers of 2) until it fits width x height */
	public static Bitmap copressBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Example: 1600x1200 into 400x300 tries samples 1, 2 and 4 and stops at 4, giving 400x300;
		// the limits count as inclusive.
		while (opts.outWidth / sample > width || opts.outHeight / sample > height)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
