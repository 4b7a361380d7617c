/*
 * Base Activity that locks the screen to portrait, registers itself with MyApplication when
 * created, and keeps one lazily built ProgressDialog that the show, dismiss and query methods
 * share. onDestroy dismisses that dialog if it is still up. The short f-prefixed helpers wrap
 * findViewById and cast the result to the named widget type.
 */
package com.valsalix.store.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsalix.store.util.MyApplication;

/**
 * Activity继承这个类<br>
 * 封装了一些通用方法
 */
public class BaseActivity extends Activity {
	/**
	 * Stays null until getPd or showProgressDialog first runs, so isProgressDialogShowing and
	 * dismissProgressDialog check for null before using it.
	 */
	private ProgressDialog pd;

	/**
	 * 等待框是否正在显示中
	 * 
	 * @return true-显示中; false-没显示
	 */
	public boolean isProgressDialogShowing() {
		return pd != null && pd.isShowing();
	}

	/**
	 * 显示加载框
	 */
	public void showProgressDialog() {
		// getPd builds the dialog on the first call, and the isShowing check keeps show from being
		// called again on a dialog already on screen.
		getPd();
		if (!pd.isShowing())
			pd.show();
	}

	/**
	 * Builds one dialog per activity and reuses it on later calls;
	 * setCanceledOnTouchOutside(false) stops a tap outside it from dismissing it.
	 */
	public ProgressDialog getPd() {
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("努力加载中，请稍候……");
			pd.setCanceledOnTouchOutside(false);
		}
		return pd;
	}

	public void dismissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing, so it is not left attached to the window of a
		// destroyed activity.
		dismissProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 把自己添加到activity集合中
		MyApplication.addActivity(this);
	}

	/** 获得指定id的控件对象 */
	protected View fv(int id) {
		return findViewById(id);
	}

	/** 获得指定id的Textview对象 */
	protected TextView ftv(int id) {
		// These helpers cast whatever findViewById returns: an id whose view is a different type
		// throws ClassCastException, and an id not in the layout gives null.
		return (TextView) findViewById(id);
	}

	protected EditText fet(int id) {
		return (EditText) findViewById(id);
	}

	protected RelativeLayout frl(int id) {
		return (RelativeLayout) findViewById(id);
	}

	protected LinearLayout fll(int id) {
		return (LinearLayout) findViewById(id);
	}

	protected RadioGroup frg(int id) {
		return (RadioGroup) findViewById(id);
	}

	protected CheckBox fcb(int id) {
		return (CheckBox) findViewById(id);
	}

	protected RadioButton frb(int id) {
		return (RadioButton) findViewById(id);
	}

	protected RatingBar frbar(int id) {
		return (RatingBar) findViewById(id);
	}

	protected ImageView fiv(int id) {
		return (ImageView) findViewById(id);
	}

	protected ImageButton fib(int id) {
		return (ImageButton) findViewById(id);
	}

	protected FrameLayout ffl(int id) {
		return (FrameLayout) findViewById(id);
	}

	protected ListView flv(int id) {
		return (ListView) findViewById(id);
	}

	/** 获得指定id的Button对象 */
	protected Button fbtn(int id) {
		return (Button) findViewById(id);
	}

}
