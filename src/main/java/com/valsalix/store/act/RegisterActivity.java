/*
 * Registers a new account with a phone number, a password, an optional referrer and an SMS
 * verification code. Getting a code runs two requests in a row. rightPhone asks whether the number
 * is taken, and only when it is free does checkNumber request a code. checkNumber then stores the
 * code and the number in code and telephone and starts a 30-second countdown on the get-code
 * button through MyHandler. Registering first runs registerCheck against those stored values;
 * register then posts the account and, on success, returns result code 1 with the name and
 * password before closing.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	LinearLayout ll_back;
	EditText register_phone;
	EditText register_password;
	EditText chek_number;
	EditText et_tuijianren;
	Button btn_get_check;
	Button btn_register;
	CheckBox cb_readed_protocol;
	TextView tv_protocol;
	/**
	 * Created in init on the UI thread, so countdown messages sent from the Timer thread are
	 * handled on the UI thread, where the button can be changed.
	 */
	MyHandler mHandler;
	/**
	 * telephone and code stay null until a verification response arrives and are then set
	 * together; registerCheck rejects registration until then.
	 */
	String telephone;
	String code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_act);
		init();
		control();
	}

	private void init() {
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
		register_phone=(EditText) findViewById(R.id.register_input_name);
		register_password=(EditText) findViewById(R.id.register_input_password);
		chek_number=(EditText) findViewById(R.id.register_input_check_number);
		et_tuijianren=(EditText) findViewById(R.id.et_register_tuijianren);
		btn_get_check=(Button) findViewById(R.id.btn_get_check_number);
		btn_register=(Button) findViewById(R.id.btn_register);
		tv_protocol=(TextView) findViewById(R.id.tv_protocol);
		cb_readed_protocol=(CheckBox) findViewById(R.id.cb_readed_protocol);
		mHandler=new MyHandler();
	}

	private void control() {
		ll_back.setOnClickListener(this);
		btn_get_check.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);
		cb_readed_protocol.setOnCheckedChangeListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_get_check_number:
			String phone=register_phone.getText().toString();
			// Accepts exactly 11 digits starting with 1, e.g. 13800000000. Anything else stops
			// here with a toast and sends no request.
			if(!phone.matches("^1\\d{10}$")){
				Toast.makeText(this, "请正确输入手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			rightPhone(phone);
			break;
		case R.id.tv_protocol:
			Intent protocol=new Intent(this,ShowTextAct.class);
			protocol.putExtra("title", "服务协议");
			protocol.putExtra("content", this.getResources().getString(R.string.protocol_content));
			startActivity(protocol);
			break;
		case R.id.btn_register:
			String phone2=register_phone.getText().toString();
			String password=register_password.getText().toString();
			String checkNumber=chek_number.getText().toString();
			String tuijianren=et_tuijianren.getText().toString();
			boolean checked=cb_readed_protocol.isChecked();
			// The field checks run before the protocol check, which register makes itself.
			if(!registerCheck(phone2,password,checkNumber,tuijianren))
				break;
			register(phone2,password,tuijianren,checked);
			break;
		}
	}

	// asks the server whether the number is already registered; if not, requests a verification code
	private boolean rightPhone(final String phone) {
		// This dialog stays up when the number is free; checkNumber shows it again and dismisses
		// it when its own request finishes.
		showProgressDialog();
		AsyncHttpClient ahc=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("userName", phone);
		ahc.post(MyApplication.BASE_URL + "phoneUsers/repeat", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					int message=response.getInt("message");
					// message 0 means the number is free and goes on to request a code; 1 means it
					// is already registered.
					switch(message){
							case 0:
								checkNumber(phone);
								break;
							case 1:
								dismissProgressDialog();
								Toast.makeText(RegisterActivity.this, "该手机号已注册", Toast.LENGTH_SHORT).show();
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
				Toast.makeText(RegisterActivity.this, "提交失败，网络异常！", Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}

	private void register(String phone, String password, String tuijianren,boolean checked) {
		// The register button is also disabled while the box is unchecked, but this check still
		// guards the call.
		if(!checked){
			Toast.makeText(this, "请先阅读并确认接受服务协议", Toast.LENGTH_SHORT).show();
			return;
		}
		showProgressDialog();
		AsyncHttpClient ahc=new AsyncHttpClient();
		final RequestParams params=new RequestParams();
		params.put("userName", phone);
		params.put("password", password);
		params.put("recommended", tuijianren);
		ahc.post(MyApplication.BASE_URL + "phoneUsers/register", params, new JsonHttpResponseHandler(){
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					int result=response.getInt("message");
					// On 0, the phone and password go back in the result Intent with result code 1
					// for the calling screen. On 1, only a failure toast is shown and the form
					// stays as it is.
					switch(result){
					case 0:
						Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
						Intent data=new Intent();
						data.putExtra("name", phone);
						data.putExtra("password", password);
						setResult(1, data);
						MyApplication.killActivity(RegisterActivity.this);
						break;
					case 1:
						Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(RegisterActivity.this, "提交失败，网络异常！",
						Toast.LENGTH_SHORT).show();
			}
		});	
		
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: phone format, a
	 * code already fetched, the same phone the code was sent to, a non-empty password of at least
	 * 6 characters, a non-empty code equal to the stored one, and a referrer that differs from the
	 * phone. For example, fetching a code for one number and then editing the field fails the
	 * third check and asks for a new code.
	 */
	private boolean registerCheck(String phone, String password,
			String checkNumber,String tuijianren) {
		if(!phone.matches("^1\\d{10}$")){
			Toast.makeText(this, "请正确输入手机号", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(telephone==null||code==null){
			Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!phone.equals(telephone)){
			Toast.makeText(this, "您修改了手机号，请重新获取验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(password.length()==0){
			Toast.makeText(this, "请填入密码", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(password.length()<6){
			Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(checkNumber.length()==0){
			Toast.makeText(this, "请填入验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!checkNumber.equals(code)){
			Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		// An empty referrer passes, since the phone has already matched the 11-digit pattern.
		if(phone.equals(tuijianren)){
			Toast.makeText(this, "推荐人不应与注册号码相同", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void checkNumber(final String phone) {
		showProgressDialog();
		AsyncHttpClient ahc=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("telephone", phone);
		ahc.post(MyApplication.BASE_URL + "phonePublic/verification", params, new JsonHttpResponseHandler(){
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// The number is recorded only after the server answers, so registerCheck
					// compares against the number the code was actually requested for.
					telephone=phone;
					code=response.getString("code");	
					final Timer timer=new Timer();
					// sends 0..30, one per second, to drive the resend countdown on the button
					TimerTask task=new TimerTask() {
						// Starts at -1 so the first run, which happens at once, sends 0. The task
						// cancels the timer after sending 30, giving 31 messages over 30 seconds.
						int count=-1;
						public void run() {
							mHandler.sendEmptyMessage(++count);
							if(count==30)	
								timer.cancel();
						}
					};
					timer.schedule(task,0,1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(RegisterActivity.this, "提交失败，网络异常！",
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Registering is only possible while the protocol box is ticked.
		if(isChecked)
			btn_register.setEnabled(true);
		else
			btn_register.setEnabled(false);
	}
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what=msg.what;
			// 0 disables the button and shows 30. 30 re-enables it with the original label. Any
			// value in between shows 30 minus it, e.g. 12 shows 18 seconds left.
			if(what==0){
				btn_get_check.setEnabled(false);
				btn_get_check.setText((30-what)+"秒后可重新获取");
			}else if(what==30){
				btn_get_check.setEnabled(true);
				btn_get_check.setText("获取验证码");
			}else{
				btn_get_check.setText((30-what)+"秒后可重新获取");
			}
		}
	}
}
