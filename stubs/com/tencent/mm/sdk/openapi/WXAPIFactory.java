/*
 * A plain stand-in of the WeChat SDK's WXAPIFactory. There is no WeChat app here: the API answers
 * that WeChat supports the calls, sendReq only hands the request over (true), and WeChat's answer
 * arrives later as an Intent whose extras hold a BaseResp (BaseResp.toBundle); handleIntent passes
 * it to the handler's onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Every check answers true, sendReq only logs, and handleIntent never calls onReq; in the
		// SDK these answers depend on the installed WeChat app.
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.d("WXAPI", "sendReq " + req.transaction);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = intent == null ? null : BaseResp.fromBundle(intent.getExtras());
				if (resp == null) {
					return false;
				}
				handler.onResp(resp);
				return true;
			}
		};
	}
}
