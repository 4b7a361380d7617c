/*
 * Shows the about screen with no window title bar and routes its two clickable views. The back
 * view closes the screen through MyApplication.killActivity, and the link text opens WebShowAct
 * with the address from R.string.yuming.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

/**
 * 关于我们
 *
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener{

	LinearLayout ll_back;
	TextView tv_url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//如果把标题加上继续加载主布局，上方则出现标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

		setContentView(R.layout.protocol_act);
		init();
		control();
	}
	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_url = ftv(R.id.tv_url);
	}
	private void control() {
		ll_back.setOnClickListener(this);
		tv_url.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		// The address travels to WebShowAct in the "url" extra, so the key must match what that
		// screen reads.
		case R.id.tv_url:
			Intent intent = new Intent(AboutUsActivity.this, WebShowAct.class);
			intent.putExtra("url", getResources().getString(R.string.yuming));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
}
