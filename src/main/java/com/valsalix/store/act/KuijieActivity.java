/*
 * Shows a quick-order form that can only be submitted with a verification code and an address
 * picked from three slots. onCreate registers a receiver for the "RECEIVE_LOCATION" broadcast and
 * starts location. The receiver fills slot 0 from the located address, and init fills the other
 * two from MyApplication.uib. The code button posts the phone number to phonePublic/getCode and
 * stores the returned code together with the number it was requested for. The order button checks
 * the form against those two fields before commitOrder posts to phoneOrder/quickOrder. onDestroy
 * unregisters the receiver and stops location.
 */
package com.valsalix.store.act;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.baidu.location.BDLocation;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.service.MainService;
import com.valsalix.store.util.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class KuijieActivity extends BaseActivity implements
		OnClickListener {
	LinearLayout ll_back;
	EditText et_beizhu, et_user_name_confirm, et_telephone, et_check_code;
	RadioGroup rg_address;
	CheckBox cb_pay_type;
	/**
	 * code is the verification code returned by getCode, and currPhone is the number it was
	 * requested for. Both stay null until a getCode request succeeds, and the order checks depend
	 * on that.
	 */
	String code,currPhone;
	Button btn_order_ok,btn_check_code;
	/**
	 * These three arrays run in parallel over indexes 0 to 2. Index i pairs a collapsible address
	 * panel, its text field and its radio button. Slot 0 gets the located address, slot 1 the home
	 * address and slot 2 the company address.
	 */
	RelativeLayout[] rl_address;
	EditText[] et_address;
	RadioButton[] rb_addr;
	MyBrodcastReceiver mbr;
	/**
	 * Fix last read by the receiver. It stays null until the broadcast arrives, and while it is
	 * null commitOrder sends no coordinates.
	 */
	BDLocation location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kuijei_act);
		findV();
		// The receiver is registered before location starts, so the result broadcast already has a
		// listener.
		IntentFilter itf = new IntentFilter("RECEIVE_LOCATION");
		mbr = new MyBrodcastReceiver();
		registerReceiver(mbr, itf);
		MainService.startLocation();
		init();
		control();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. Location is stopped again even if the
		// receiver has already stopped it.
		unregisterReceiver(mbr);
		MainService.stopLocation();
	}

	private void findV() {
		btn_check_code = fbtn(R.id.btn_check_code);
		et_check_code = fet(R.id.et_check_code);
		ll_back = fll(R.id.ll_back);
		et_beizhu = fet(R.id.et_beizhu);
		et_user_name_confirm = fet(R.id.et_user_name_confirm);
		et_telephone = fet(R.id.et_telephone);
		rg_address = frg(R.id.rg_address);
		rl_address = new RelativeLayout[3];
		rl_address[0] = frl(R.id.rl_address_1);
		rl_address[1] = frl(R.id.rl_address_2);
		rl_address[2] = frl(R.id.rl_address_3);
		et_address = new EditText[3];
		et_address[0] = fet(R.id.et_address_1);
		et_address[1] = fet(R.id.et_address_2);
		et_address[2] = fet(R.id.et_address_3);
		rb_addr = new RadioButton[3];
		rb_addr[0] = frb(R.id.rb_addr1);
		rb_addr[1] = frb(R.id.rb_addr2);
		rb_addr[2] = frb(R.id.rb_addr3);
		cb_pay_type = fcb(R.id.cb_pay_type);
		btn_order_ok = fbtn(R.id.btn_order_ok);

	}

	private void init() {
		// The test is on the nickname, but the value filled in is the consignee. The phone field
		// always takes the username, so that number is what getCode and the order use unless the
		// user edits it.
		if (MyApplication.uib.getNickname().length() > 0) {
			et_user_name_confirm.setText(MyApplication.uib.getConsignee());
		}
		et_telephone.setText(MyApplication.uib.getUsername());
		if (MyApplication.uib.getCompanyaddress().length() > 0) {
			et_address[2].setText(MyApplication.uib.getCompanyaddress());
		}
		if (MyApplication.uib.getHomeaddress().length() > 0) {
			et_address[1].setText(MyApplication.uib.getHomeaddress());
		}
		// This hint stays until MyBrodcastReceiver replaces it with the address or with a failure
		// hint.
		et_address[0].setHint("获取地址中……");
	}

	private void control() {
		// These are click listeners, not checked-change listeners, so tapping an already checked
		// button still toggles its panel through changRB.
		for (int i = 0; i < 3; i++) {
			rb_addr[i].setOnClickListener(this);
		}
		ll_back.setOnClickListener(this);
		btn_order_ok.setOnClickListener(this);
		btn_check_code.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:// 返回键
			MyApplication.killActivity(this);
			break;
		case R.id.rb_addr1:
			changRB(0);
			break;
		case R.id.rb_addr2:
			changRB(1);
			break;
		case R.id.rb_addr3:
			changRB(2);
			break;
		case R.id.btn_check_code:// 获取验证码
			String mobile = et_telephone.getText().toString();
			if (TextUtils.isEmpty(mobile)) {
				Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
				break;
			} else if (!(mobile.matches("^1\\d{10}$"))) {
				Toast.makeText(this, "联系电话不合法", Toast.LENGTH_SHORT).show();
				break;
			}
			checkNumber(mobile);
			break;
		case R.id.btn_order_ok:// 预约下单
			// 1.获取预约内容
			String content = et_beizhu.getText().toString();
			// 2.获取预约人名称
			String name = et_user_name_confirm.getText().toString();
			// 3.获取联系电话
			String phone = et_telephone.getText().toString();
			// 4.获取验证码
			String ip_code = et_check_code.getText().toString();
			// 5.获取地址
			int addr_id = rg_address.getCheckedRadioButtonId();
			// If no radio button is checked, getCheckedRadioButtonId matches none of the ids, so
			// address stays empty and the last check rejects it.
			String address = "";
			if (addr_id == R.id.rb_addr1) {
				address = et_address[0].getText().toString();
			} else if (addr_id == R.id.rb_addr2) {
				address = et_address[1].getText().toString();
			} else if (addr_id == R.id.rb_addr3) {
				address = et_address[2].getText().toString();
			}
			// The checks stop at the first failure, in this order: content, phone present, phone
			// format, code requested, phone unchanged, code entered, code matches, address. The
			// receiver name is not checked.
			if (content.length() == 0) {
				Toast.makeText(KuijieActivity.this, "请正确输入购物需求！",
						Toast.LENGTH_SHORT).show();
				break;
			} else if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
				break;
			} else if (!(phone.matches("^1\\d{10}$"))) {
				Toast.makeText(this, "联系电话不合法", Toast.LENGTH_SHORT).show();
				break;
			} else if(code==null){
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
				break;
			}else if(!phone.equals(currPhone)){
				Toast.makeText(this, "您更改了联系电话，请重新获取验证码", Toast.LENGTH_SHORT).show();
				break;
			}else if (TextUtils.isEmpty(ip_code)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			} else if (!(ip_code.equals(code))) {
				Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
				break;
			}else if (address.length() == 0) {
				Toast.makeText(KuijieActivity.this, "请确认收货地址！",
						Toast.LENGTH_SHORT).show();
				break;
			} else {
				commitOrder(content, name, phone, address);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog is dismissed in both callbacks. On success the code is stored, and the
	 * button is disabled for a countdown.
	 */
	private void checkNumber(final String phone) {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("telephone", phone);
		ahc.post(MyApplication.BASE_URL + "phonePublic/getCode", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						dismissProgressDialog();
						try {
							currPhone=phone;
							code = response.getString("code");
							btn_check_code.setEnabled(false);
							// The Runnable keeps its own counter and reposts itself every second.
							// It shows 30 down to 1, then on the 31st run restores the label and
							// re-enables the button, about 30 seconds after the response.
							btn_check_code.post(new Runnable() {
								int i = 30;
								@Override
								public void run() {
									if (i > 0) {
										btn_check_code.setText((i--)
												+ "秒后可重发");
										btn_check_code.postDelayed(this, 1000);
									} else {
										btn_check_code.setText("获取验证码");
										btn_check_code.setEnabled(true);
									}

								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						dismissProgressDialog();
						Toast.makeText(KuijieActivity.this, "提交失败，网络异常！",
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	private void commitOrder(String content, String name, String phone,
			String address) {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		// Coordinates are only included if the receiver has already run; otherwise the order is
		// posted without them.
		if (location != null) {
			rp.put("longitude", location.getLongitude() + "");
			rp.put("latitude", location.getLatitude() + "");
		}
		rp.put("remarks", content);
		rp.put("receipt", name);
		rp.put("number", phone);
		rp.put("address", address);
		rp.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phoneOrder/quickOrder", rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// message 0 means success and 1 means failure. Any other value shows nothing
					// and leaves the form open.
					int result = response.getInt("message");
					switch (result) {
					case 0:// 已经提交成功
						Toast.makeText(KuijieActivity.this, "提交成功",
								Toast.LENGTH_SHORT).show();
						// On success the order list opens and this screen is closed through
						// MyApplication.killActivity, not finish.
						startActivity(new Intent(KuijieActivity.this,
								MyOrderActivity.class));
						MyApplication.killActivity(KuijieActivity.this);
						break;

					case 1:
						Toast.makeText(KuijieActivity.this, "提交失败",
								Toast.LENGTH_SHORT).show();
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
				Toast.makeText(KuijieActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}

		});
	}

	/**
	 * Works like an accordion: it toggles the panel at position and its arrow (up when shown, down
	 * when hidden), and collapses every other open panel, so at most one is open. For example,
	 * with panel 0 open, tapping rb_addr3 hides panel 0 with a down arrow and shows panel 2 with
	 * an up arrow.
	 */
	void changRB(int position) {
		for (int i = 0; i < 3; i++) {
			if (i == position) {
				if (rl_address[i].getVisibility() == View.VISIBLE) {
					rl_address[i].setVisibility(View.GONE);
					rb_addr[i].setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(R.drawable.down),
							null);
				} else {
					rl_address[i].setVisibility(View.VISIBLE);
					rb_addr[i].setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(R.drawable.up),
							null);
				}
			} else {
				if (rl_address[i].getVisibility() == View.VISIBLE) {
					rl_address[i].setVisibility(View.GONE);
					rb_addr[i].setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(R.drawable.down),
							null);
				}

			}
		}
	}

	/**
	 * Takes the fix from MainService rather than from the intent. It stops location on the first
	 * broadcast, so each visit to the screen gets one fix.
	 */
	class MyBrodcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			location = MainService.getLocation();
			String addr = location.getAddrStr();
			MainService.stopLocation();// 停止定位
			// A null address string counts as failure. The slot 0 hint changes and a one-button
			// dialog from dialog_in_order, with its title and cancel views hidden, asks the user
			// to check the location permission.
			if (addr == null) {
				et_address[0].setHint("定位失败");
				View v = LayoutInflater.from(KuijieActivity.this).inflate(
						R.layout.dialog_in_order, null);
				final TextView yes = (TextView) v
						.findViewById(R.id.tv_dialog_yes);
				TextView no = (TextView) v.findViewById(R.id.tv_dialog_no);
				TextView message = (TextView) v
						.findViewById(R.id.tv_dialog_message);
				TextView title = (TextView) v.findViewById(R.id.tv_dialog_title);
				title.setVisibility(View.GONE);
				no.setVisibility(View.GONE);
				message.setText("无法获取当前地址，请确认是否已开启定位权限！");
				final Dialog ad = new Dialog(KuijieActivity.this,
						R.style.loading_dialog);
				ad.setContentView(v);
				yes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ad.dismiss();
					}
				});
				ad.show();
			} else {
				Log.d("aaa", "longitude=" +location.getLongitude());
				Log.d("aaa", "latitude=" + location.getLatitude());
				// The located address becomes editable text, and the hint says how to get a new
				// fix by leaving and re-entering the screen.
				et_address[0].setText(addr);
				et_address[0]
						.setHint("如果定位不准，可返回上一级界面再重新进入，以便重新定位。");
			}
		}

	}

}
