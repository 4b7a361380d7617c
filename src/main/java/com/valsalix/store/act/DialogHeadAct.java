/*
 * Offers a choice between the camera and a local picture and reports it to the launching activity
 * as a result code, then finishes.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

public class DialogHeadAct extends BaseActivity implements OnClickListener {
	Button btn_camera, btn_picture, btn_cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dialog_head);
		findV();
		init();
		control();
	}

	private void findV() {
		btn_camera = fbtn(R.id.btn_camera);
		btn_picture = fbtn(R.id.btn_picture);
		btn_cancle = fbtn(R.id.btn_cancle);
	}

	private void init() {

	}

	private void control() {
		btn_camera.setOnClickListener(this);
		btn_picture.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
	}

	/**
	 * Custom codes distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED (0). The caller must
	 * read them from resultCode, because no result Intent is set.
	 */
	public static final int RESULT_PICTURE = 101, RESULT_CAMERA = 102;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 拍照
		case R.id.btn_camera:
			setResult(RESULT_CAMERA);
			finish();
			break;
		// 本地图片
		case R.id.btn_picture:
			setResult(RESULT_PICTURE);
			finish();
			break;
		case R.id.btn_cancle:
			// Cancel sets no result code, so the caller receives neither custom value.
			MyApplication.killActivity(this);
			break;
		default:
			break;
		}
	}
}
