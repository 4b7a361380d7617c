/*
 * Reads one string value from the application's manifest meta-data.
 */
package com.valsalix.store.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	/** 读取application的meta-data; null when the name (or any meta-data) is missing */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString also gives null when the value stored under name is not a string,
			// such as a number.
			return ai.metaData == null ? null : ai.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
