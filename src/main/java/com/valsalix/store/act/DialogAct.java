/*
 * Collects a contact name, phone and address for one item, checks them, and posts an exchange
 * request for the current user to phonePublic/exchange. The item's display name and its id come
 * from the launching intent's "cname" and "mid" extras. A progress dialog covers the request and
 * is dismissed in both callbacks before any toast is shown.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAct extends BaseActivity implements OnClickListener {
	TextView et_address, et_name, et_phone;
	Button btn_cancle, btn_sure;
	TextView tv_cname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_jifen_commodiy);
		findV();
		control();
	}

	private void control() {
		tv_cname.setText(getIntent().getStringExtra("cname"));
		btn_cancle.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
	}

	private void findV() {
		et_address = fet(R.id.et_address);
		et_name = fet(R.id.et_name);
		et_phone = fet(R.id.et_phone);
		btn_cancle = fbtn(R.id.btn_cancle);
		btn_sure = fbtn(R.id.btn_sure);
		tv_cname = ftv(R.id.tv_cname);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_sure:
			String contact = et_name.getText().toString();
			String number = et_phone.getText().toString();
			String address = et_address.getText().toString();
			// All three fields must be non-empty; text made only of spaces passes this check.
			if (contact.length() > 0 && number.length() > 0 && address.length() > 0) {
				// matches() requires the whole input to fit the pattern: a 1 followed by exactly
				// ten digits, 11 characters in all. A 10-digit value or one with a country prefix
				// is rejected.
				Pattern pattern = Pattern.compile("1\\d{10}$");
				if (pattern.matcher(number).matches()) {
					duihuan(contact, number, address);
				} else {
					Toast.makeText(this, "手机号输入有误，请检查！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请完整填入信息", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private void duihuan(String contact, String number, String address) {
		showProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userId", MyApplication.uib.getUserid());
		params.put("mid", getIntent().getStringExtra("mid"));
		params.put("address", address);
		params.put("contact", contact);
		params.put("number", number);
		client.post(MyApplication.BASE_URL + "phonePublic/exchange", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// The server reports 0 for success, 1 for failure and 2 for too few points.
					// Any other code is ignored without a message, and a missing key is only
					// logged.
					int result = response.getInt("message");
					switch (result) {
					case 0:
						Toast.makeText(DialogAct.this, "兑换成功，请等待配送", Toast.LENGTH_SHORT).show();
						// Points are updated only on success. If "integral" is missing, the
						// JSONException comes after the toast and leaves the screen open.
						MyApplication.uib.setIntegral(response.getString("integral"));
						MyApplication.killActivity(DialogAct.this);
						break;
					case 1:
						Toast.makeText(DialogAct.this, "兑换失败", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(DialogAct.this, "积分不足", Toast.LENGTH_SHORT).show();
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
				Toast.makeText(DialogAct.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
