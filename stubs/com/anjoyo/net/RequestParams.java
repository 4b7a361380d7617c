/*
 * Replacement for the app's com.anjoyo.net request parameters: a thin name over the served loopj
 * RequestParams (form fields and multipart files).
 */
package com.anjoyo.net;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
