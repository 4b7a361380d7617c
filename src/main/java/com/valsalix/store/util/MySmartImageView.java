/*
 * SmartImageView subclass that forwards all three standard view constructors unchanged and keeps
 * the Context in a field. setUrl is a direct alias for the inherited setImageUrl.
 */
package com.valsalix.store.util;

import android.content.Context;
import android.util.AttributeSet;

import com.valsalix.store.image.SmartImageView;

public class MySmartImageView extends SmartImageView {

	Context context;

	public MySmartImageView(Context context) {
		super(context);
		this.context = context;
	}

	public MySmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MySmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setUrl(String url){
		this.setImageUrl(url);
	}

	
}
