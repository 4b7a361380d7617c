/*
 * A plain stand-in of the WeChat SDK's BaseResp: WeChat's answer to a request. The answer reaches
 * the app as an Intent whose extras hold it (toBundle / fromBundle, keys KEY_ERRCODE and
 * KEY_TRANSACTION); IWXAPI.handleIntent reads it from there.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {

	public static final String KEY_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String transaction;

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_ERRCODE, errCode);
		bundle.putString(KEY_TRANSACTION, transaction);
	}

	/** The answer held in the bundle, or null when it holds none. */
	public static BaseResp fromBundle(Bundle bundle) {
		// This is static and gives null or a new object, unlike the SDK's fromBundle, an instance
		// method that fills in this object.
		if (bundle == null || !bundle.containsKey(KEY_ERRCODE)) {
			return null;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = bundle.getInt(KEY_ERRCODE);
		resp.transaction = bundle.getString(KEY_TRANSACTION);
		return resp;
	}
}
