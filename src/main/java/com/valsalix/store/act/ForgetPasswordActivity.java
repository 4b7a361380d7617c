/*
 * Lets the user reset a password by phone number. Tapping the code button checks the number and
 * posts it to the server, which returns a verification code. The number and code are kept in
 * fields, and a Timer posts one message per second to MyHandler to run a 30-second countdown on
 * that button. Submitting checks the inputs locally against the kept number and code, and only
 * then posts the new password. A code must therefore be fetched successfully before submitting can
 * succeed.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 *
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout ll_back;
	EditText et_input_phone;// 输入手机号
	EditText et_input_password;// 输入密码
	EditText et_check_number;// 输入验证码
	Button btn_get_check_number;// 获取验证码
	Button btn_find_password_commit;// 提交
	/**
	 * Phone number the last successful code request was made for; it stays null until then, and
	 * submitting compares against it so a changed number needs a new code.
	 */
	String telephone;
	/**
	 * Code returned by the server, compared as an exact string with what the user types.
	 */
	String code;
	/**
	 * Created in init on the UI thread, so timer messages sent from the Timer thread are handled
	 * on the UI thread where the button can be touched.
	 */
	MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_password_act);
		init();
		control();
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		et_input_phone = (EditText) findViewById(R.id.et_input_phone);
		et_input_password = (EditText) findViewById(R.id.et_input_password);
		et_check_number = (EditText) findViewById(R.id.et_check_number);
		btn_get_check_number = (Button) findViewById(R.id.btn_get_check_number);
		btn_find_password_commit = (Button) findViewById(R.id.btn_find_password_commit);
		mHandler = new MyHandler();
	}

	private void control() {
		ll_back.setOnClickListener(this);
		btn_get_check_number.setOnClickListener(this);
		btn_find_password_commit.setOnClickListener(this);
	}

	/**
	 * msg.what is the number of seconds elapsed, 0 to 30, and the label shows the seconds left;
	 * for example what 12 shows 18.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what=msg.what;
			// The first tick disables the button so another code cannot be requested during the
			// countdown.
			if(what==0){
				btn_get_check_number.setEnabled(false);
				btn_get_check_number.setText((30-what)+"秒后可重新获取");
			}else if(what==30){
				btn_get_check_number.setEnabled(true);
				btn_get_check_number.setText("获取验证码");
			}else{
				btn_get_check_number.setText((30-what)+"秒后可重新获取");
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_get_check_number:
			String phone = et_input_phone.getText().toString();
			// Accepts exactly 11 digits starting with 1; for example "13800138000" passes, while
			// ten digits or a leading 2 fails.
			if (!phone.matches("^1\\d{10}$")) {
				Toast.makeText(ForgetPasswordActivity.this, "请正确的手机号码", Toast.LENGTH_SHORT).show();
			} else {
				checkNumber(phone);// 请求获取验证码
			}
			break;
		case R.id.btn_find_password_commit:
			String phoneStr = et_input_phone.getText().toString();
			String passwordStr = et_input_password.getText().toString();
			String checkNumber = et_check_number.getText().toString();

			// Checks run in order and only the first failure shows a toast; an empty number gets
			// its own message before the format check.
			if(phoneStr.length()==0){
				Toast.makeText(ForgetPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			}else if (!phoneStr.matches("^1\\d{10}$")) {
				Toast.makeText(ForgetPasswordActivity.this, "手机号有误！", Toast.LENGTH_SHORT).show();
			} else if (telephone == null || code == null) {
				Toast.makeText(ForgetPasswordActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			} else if (!phoneStr.equals(telephone)) {
				Toast.makeText(ForgetPasswordActivity.this, "您修改了手机号，请重新获取验证码！", Toast.LENGTH_SHORT).show();
			} else if (passwordStr.length() == 0) {
				Toast.makeText(ForgetPasswordActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
			} else if (passwordStr.length() < 6) {
				Toast.makeText(ForgetPasswordActivity.this, "密码不少于6位", Toast.LENGTH_SHORT).show();
			} else if (!code.equals(checkNumber)) {
				Toast.makeText(ForgetPasswordActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
			} else {
				// 将手机号和密码发给服务器做修改操作
				changPassword(phoneStr, passwordStr);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 出入手机号和新密码到服务器，修改手机密码。
	 */
	private void changPassword(String phoneStr, String passwordStr) {
		// The dialog is dismissed in both the success and the failure callback.
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userName", phoneStr);
		params.put("password", passwordStr);
		ahc.post(MyApplication.BASE_URL + "phoneUsers/changePwd", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// A value of 0 closes this screen and 1 shows a failure toast; any other value
					// only dismisses the dialog.
					int message = response.getInt("message");
					switch (message) {
					case 0:// 修改成功
						Toast.makeText(ForgetPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						MyApplication.killActivity(ForgetPasswordActivity.this);
						break;
					case 1:// 修改失败
						Toast.makeText(ForgetPasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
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
				Toast.makeText(ForgetPasswordActivity.this, "提交失败，网络异常！", Toast.LENGTH_SHORT).show();
			};
		});

	}

	/**
	 * 到服务器获取验证码
	 * 
	 * @param phone
	 */
	private void checkNumber(final String phone) {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("telephone", phone);
		ahc.post(MyApplication.BASE_URL + "phonePublic/verification", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// The phone is stored before reading "code", so if that field is missing the
					// phone is updated while code keeps its earlier value, and no countdown
					// starts.
					telephone = phone;
					code = response.getString("code");

					// 每秒发一次消息，30秒后可重新获取
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						// Starts at -1 so the first run sends 0; 31 messages go out, from 0 to 30.
						int count=-1;
						@Override
						public void run() {
							mHandler.sendEmptyMessage(++count);
							if(count==30){
								timer.cancel();
							}
						}
					}, 0l, 1000l);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(ForgetPasswordActivity.this, "提交失败，网络异常！", Toast.LENGTH_SHORT).show();
			};
		});

	}
}
