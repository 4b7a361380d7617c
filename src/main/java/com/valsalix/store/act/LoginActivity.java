/*
 * Logs a user in with a name and password, either typed in or handed back by RegisterActivity, by
 * posting them to phoneUsers/login with MyApplication.userId and channelId. On message 0 it sets
 * the login state and parses "user" into MyApplication.uib with Gson. It then copies those fields
 * into the "userInfo" preferences and finishes with result 1. Both the layout back button and the
 * system back key finish with RESULT_CANCELED, so the caller can tell a login from a cancel.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.UserInfoBean;
import com.valsalix.store.util.MyApplication;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		OnClickListener{
	EditText et_name, et_pwd;
	Button btn_login, btn_register;
	TextView tv_forget_pwd;
	LinearLayout ll_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_act);
		init();
		control();
	}
	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		et_name = (EditText) findViewById(R.id.login_input_name);
		et_pwd = (EditText) findViewById(R.id.login_input_password);
		btn_login = (Button) findViewById(R.id.btn_login_Login_act);
		btn_register = (Button) findViewById(R.id.btn_register_Login_act);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_password_loing_act);

	}

	private void control() {
		ll_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		tv_forget_pwd.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			LoginActivity.this.setResult(RESULT_CANCELED);
			LoginActivity.this.finish();
			break;
		case R.id.btn_login_Login_act:// 登录
			String name = et_name.getText().toString();
			String pwd = et_pwd.getText().toString();
			// Only emptiness is checked; no format rules apply to the name or password before the
			// request.
			if (name.length() == 0) {
				Toast.makeText(LoginActivity.this, "请填入用户名！",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (pwd.length() == 0) {
				Toast.makeText(LoginActivity.this, "请填入密码！",
						Toast.LENGTH_SHORT).show();
				break;
			}else{
				login(name, pwd);
			}
			break;
		case R.id.btn_register_Login_act:// 注册
			Intent register = new Intent(LoginActivity.this,
					RegisterActivity.class);
			// Request code 2 is the one onActivityResult matches to log in automatically after
			// registration.
			startActivityForResult(register, 2);
			break;

		case R.id.tv_forget_password_loing_act:// 忘记密码
			startActivity(new Intent(LoginActivity.this,
					ForgetPasswordActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A registration counts only with result code 1. The name and password extras are then
		// sent straight to login; any other result leaves the form as it is.
		if (requestCode == 2 && resultCode == 1) {
			String name = data.getStringExtra("name");
			String password = data.getStringExtra("password");
			login(name,password);
		}
	}
	private void login(String userName,String password) {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		params.put("password", password);
		// Besides the credentials, the request carries the userId and channelId held in
		// MyApplication and the fixed type "android".
		params.put("userid", MyApplication.userId);
		params.put("channelid", MyApplication.channelId);
		params.put("type", "android");
		ahc.post(MyApplication.BASE_URL + "phoneUsers/login", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// message arrives as a string and is parsed as an int: 0 success, 1 wrong
					// password, 2 under review, 3 no such account. Other values show nothing.
					int result = Integer.parseInt(response.getString("message"));
					switch (result) {
					case 0:// 登录成功
						// The state is set first so that the loginState written below is 1.
						MyApplication.setLoginState(1);
						String userInfo = response.getString("user");
						MyApplication.uib = new Gson().fromJson(userInfo,
								UserInfoBean.class);
						// Copies the uib fields into the private "userInfo" preferences. commit
						// writes them synchronously, before the activity finishes.
						SharedPreferences sp = LoginActivity.this
								.getSharedPreferences("userInfo", MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("userName",
								MyApplication.uib.getUsername());
						editor.putString("balance",
								MyApplication.uib.getBalance());
						editor.putString("companyAddress",
								MyApplication.uib.getCompanyaddress());
						editor.putString("consignee",
								MyApplication.uib.getConsignee());
						editor.putString("countDay",
								MyApplication.uib.getCountday());
						editor.putString("headPhoto",
								MyApplication.uib.getHeadphoto());
						editor.putString("homeAddress",
								MyApplication.uib.getHomeaddress());
						editor.putString("integral",
								MyApplication.uib.getIntegral());
						editor.putString("nickname",
								MyApplication.uib.getNickname());
						editor.putString("phoneNum",
								MyApplication.uib.getPhonenum());
						editor.putString("sign", MyApplication.uib.getSign());
						editor.putString("userId", MyApplication.uib.getUserid());
						editor.putInt("loginState", MyApplication.getLoginState());
						editor.commit();
						// Result 1 tells the starting activity the login succeeded; the cancel
						// paths use RESULT_CANCELED.
						LoginActivity.this.setResult(1);
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						LoginActivity.this.finish();
						break;

					case 1:// 密码错误
						Toast.makeText(LoginActivity.this, "密码错误！",
								Toast.LENGTH_SHORT).show();
						break;

					case 2:// 用户在审核中
						Toast.makeText(LoginActivity.this, "该帐户还在等待审核，请稍后重试！",
								Toast.LENGTH_SHORT).show();
						break;
					
					case 3:// 用户不存在
						Toast.makeText(LoginActivity.this, "帐户不存在", Toast.LENGTH_SHORT).show();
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
				Toast.makeText(LoginActivity.this, "提交失败，网络异常！", Toast.LENGTH_SHORT)
						.show();
			}

		});
	}

	// 重写返回键
	@Override
	public void onBackPressed() {
		// Sets the cancel result before the default back handling finishes the activity, the same
		// as the ll_back button does.
		LoginActivity.this.setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
