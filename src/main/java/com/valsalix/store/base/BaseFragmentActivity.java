/*
 * Base FragmentActivity with the same setup as BaseActivity: it locks portrait, registers with
 * MyApplication and dismisses the progress dialog on destroy. Here the dialog is built inside
 * showProgressDialog on its first call.
 */
package com.valsalix.store.base;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.valsalix.store.util.MyApplication;

public class BaseFragmentActivity extends FragmentActivity {
	ProgressDialog pd;
	Handler mHandler;

	/**
	 * 显示加载框
	 */
	public void showProgressDialog() {
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("努力加载中，请稍候……");
			pd.setCanceledOnTouchOutside(false);
		}
		// Showing is skipped once the activity is finishing. There is no isShowing check, so show
		// is called even when the dialog is already visible.
		if (!isFinishing())
			pd.show();
	}

	public void dismissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 把自己添加到activity集合中
		MyApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
	}

}
