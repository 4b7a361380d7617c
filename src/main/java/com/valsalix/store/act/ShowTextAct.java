/*
 * Displays a title and a body text handed in through the launching intent's "title" and "content"
 * extras. A back area closes the screen through MyApplication.killActivity.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

/**
 * 信息Activity
 */
public class ShowTextAct extends BaseActivity implements OnClickListener {
	LinearLayout ll_back;
	TextView tv_content;
	TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 返回值表示:是否移除成功
		setContentView(R.layout.act_integral_rule);
		ll_back = fll(R.id.ll_back);
		ll_back.setOnClickListener(this);
		tv_content = ftv(R.id.tv_content);
		tv_title = ftv(R.id.tv_title);
		// Expects the launching intent to carry extras. Both strings are shown exactly as given.
		Bundle b = getIntent().getExtras();
		tv_content.setText(b.getString("content"));
		tv_title.setText(b.getString("title"));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;

		default:
			break;
		}
	}

}
