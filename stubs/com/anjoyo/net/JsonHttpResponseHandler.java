/*
 * Replacement for the app's com.anjoyo.net JSON handler: the served loopj handler, with failures
 * that carry no body or a JSON body routed to onFailure(Throwable, String), the one the app handles.
 */
package com.anjoyo.net;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	@Override
	public void onFailure(Throwable error, JSONObject errorResponse) {
		onFailure(error, errorResponse == null ? null : errorResponse.toString());
	}

	@Override
	public void onFailure(Throwable error, JSONArray errorResponse) {
		onFailure(error, errorResponse == null ? null : errorResponse.toString());
	}
}
