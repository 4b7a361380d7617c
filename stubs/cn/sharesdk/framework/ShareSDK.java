/*
 * A plain stand-in of ShareSDK's ShareSDK: there is no share service here, so initSDK does nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
