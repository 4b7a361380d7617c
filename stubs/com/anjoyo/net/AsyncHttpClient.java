/*
 * Replacement for the app's com.anjoyo.net HTTP client: a thin name over the served loopj
 * android-async-http client, which does the HTTP work.
 */
package com.anjoyo.net;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
