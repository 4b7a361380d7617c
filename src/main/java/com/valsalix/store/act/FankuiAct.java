/*
 * Lets the user type feedback and posts it with their user id to phonePublic/feedback, closing the
 * screen once the server reports success. A progress dialog covers the request and is dismissed in
 * both callbacks before any toast is shown.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class FankuiAct extends BaseActivity implements OnClickListener {
	LinearLayout ll_back;
	EditText et_content;
	Button btn_commit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fankui_act);
		findV();
		control();
	}

	private void control() {
		ll_back.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
	}

	private void findV() {
		ll_back = fll(R.id.ll_back);
		et_content = fet(R.id.et_content);
		btn_commit = fbtn(R.id.btn_commit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_commit:
			String content = et_content.getText().toString();
			// Empty text is ignored with no message, while text made only of spaces is still sent.
			if (content.length() > 0) {
				commit(content);
			}
			break;
		default:
			break;
		}
	}

	private void commit(String content) {
		showProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userId", MyApplication.uib.getUserid());
		params.put("content", content);
		// Every submission from this screen uses the fixed type "2".
		params.put("type", "2");
		client.post(MyApplication.BASE_URL + "phonePublic/feedback", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// Only message 0 closes the screen. On 1 the screen stays open with the text
					// intact so the user can retry, and other values or a missing key leave it
					// open with no toast.
					int result = response.getInt("message");
					switch (result) {
					case 0:
						Toast.makeText(FankuiAct.this, "提交成功", Toast.LENGTH_SHORT).show();
						MyApplication.killActivity(FankuiAct.this);
						break;
					case 1:
						Toast.makeText(FankuiAct.this, "提交失败", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				// The screen stays open with the typed text, so the user can submit again.
				Toast.makeText(FankuiAct.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
