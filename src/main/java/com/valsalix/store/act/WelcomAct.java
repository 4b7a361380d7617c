/*
 * Splash screen that starts the push service with the "api_key" value from Utils.getMetaValue,
 * tags the device with "A", starts MainService and plays an entry animation. When the animation
 * ends it opens StoreMainActivity, passes on its own gotoMyOrder extra, and closes itself.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.service.MainService;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.Utils;

import java.util.ArrayList;

public class WelcomAct extends BaseActivity implements Animation.AnimationListener{

	ImageView iv;
	private boolean gotoMyOrder;	// 是否去看我的订单
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		iv = (ImageView) findViewById(R.id.iv);

		/** 启动推送服务 */
		PushManager.startWork(getApplicationContext(), 
                0, 
                Utils.getMetaValue(this, "api_key"));
		ArrayList<String> list = new ArrayList<String>();
		list.add("A");
		PushManager.setTags(this, list);
		
		startService(new Intent(this, MainService.class));
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Without extras gotoMyOrder stays false, so the main screen opens in its default
			// state.
			gotoMyOrder = b.getBoolean("gotoMyOrder");
			Log.d("aaa", "gotowel=" + gotoMyOrder);
		}
		iv.setImageResource(R.drawable.welcome);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.up_in_welcome);
		// Fill-after keeps the image on the animation's last frame until the next screen appears.
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		iv.startAnimation(anim);
		anim.setAnimationListener(this);
	}
	
	
	/**
	 * Left empty, so the back key does nothing during the splash.
	 */
	public void onBackPressed() {
		
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(WelcomAct.this, StoreMainActivity.class);
		intent.putExtra("gotoMyOrder", gotoMyOrder);
		startActivity(intent);
		MyApplication.killActivity(WelcomAct.this);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}


	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
