/*
 * Defines a single capability: produce a Bitmap when given an Android Context.
 */
package com.valsalix.store.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	public Bitmap getBitmap(Context context);
}
