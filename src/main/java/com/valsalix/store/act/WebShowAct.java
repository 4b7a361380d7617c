/*
 * Shows the page from the intent's "url" extra in a WebView with JavaScript on, and clicked links
 * open inside the same view. Back first walks the WebView history and closes the screen through
 * MyApplication.killActivity only when there is none. The back bar closes it at once.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

public class WebShowAct extends BaseActivity implements View.OnClickListener {

	LinearLayout ll_back;
	WebView			wv_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_web_show);
		findV();
		control();
	}
	
	@Override
	public void onBackPressed() {
		if(wv_.canGoBack())wv_.goBack();
		else MyApplication.killActivity(this);
	}
	
	private void control(){
		ll_back.setOnClickListener(this);
		// Any exception from loading or from the settings is printed and logged; the screen stays
		// open.
		try{
			wv_.loadUrl(getIntent().getStringExtra("url"));
	    	wv_.getSettings().setBuiltInZoomControls(false);
	    	wv_.getSettings().setJavaScriptEnabled(true);
	    	wv_.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    	wv_.getSettings().setBlockNetworkImage(false);
	    	wv_.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    	wv_.getSettings().setAllowFileAccess(false);
	    	wv_.getSettings().setAppCacheEnabled(true);
	    	wv_.getSettings().setPluginsEnabled(true);
	    	wv_.getSettings().setSaveFormData(false);
	    	wv_.refreshPlugins(true);
	    	wv_.getSettings().setLoadsImagesAutomatically(true);
	    	// Returning false lets the WebView load each clicked link itself rather than handing
	    	// it to another app.
	    	wv_.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					return false;
				}
	    	});
	   }catch(Exception ex){
		   ex.printStackTrace();
		   Log.d("aaa", ex.toString());
	   }
	}
	
	private void findV(){
		ll_back = fll(R.id.ll_back);
		wv_ = (WebView) findViewById(R.id.wv_);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			MyApplication.killActivity(WebShowAct.this);
			break;
		}
	}
}
