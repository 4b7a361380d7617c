/*
 * Replacement for the app's com.anjoyo.net JSON handler: the served loopj handler, with failures
 * that carry no body or a JSON body routed to onFailure(Throwable, String), the one the app handles.
 */
package com.anjoyo.net;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
	// loopj 1.4.4 reaches its handler from the main looper only through a weak reference: without
	// this, a garbage collection before the answer is handled drops the answer unseen.
	private static final Set<JsonHttpResponseHandler> PENDING = Collections.synchronizedSet(new HashSet<JsonHttpResponseHandler>());

	public JsonHttpResponseHandler() {
		PENDING.add(this);
	}

	@Override
	public void onFinish() {
		super.onFinish();
		PENDING.remove(this);
	}

	@Override
	public void onFailure(Throwable error, JSONObject errorResponse) {
		onFailure(error, errorResponse == null ? null : errorResponse.toString());
	}

	@Override
	public void onFailure(Throwable error, JSONArray errorResponse) {
		onFailure(error, errorResponse == null ? null : errorResponse.toString());
	}
}
