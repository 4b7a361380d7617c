/*
 * A plain stand-in of Baidu push's PushManager: there is no push service here, so it only logs
 * the calls the app makes.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d("PushManager", "startWork " + loginType + " " + apiKey);
	}

	public static void setTags(Context context, List<String> tags) {
		Log.d("PushManager", "setTags " + tags);
	}
}
