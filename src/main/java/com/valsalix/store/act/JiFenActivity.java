/*
 * Shows the points mall: the user's name, points balance, sign-in streak and a grid of points
 * items. onCreate binds the views, and control either sends a logged-out user to the login screen
 * or wires the buttons and loads the item list. Each onResume reloads the user from the server
 * into MyApplication.uib and SharedPreferences, then init redraws the header. A sign-in updates
 * uib and calls init again. The static JiFenCommodityAdapter.list is replaced by getCommodity,
 * read by onItemClick and cleared in onDestroy.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.JiFenCommodityAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.IntegralCommodityBean;
import com.valsalix.store.bean.UserInfoBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 积分商城页面，act_jifen.xml
public class JiFenActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	TextView tv_name;// 用户名字
	TextView tv_jifen;//积分余额
	TextView tv_fenxiang,tv_lianxu;// 分享、连续签到天数
	GridView gb_commodity;// 商品列表
	Button btn_qiandao;// 签到
	Button btn_jifen_renwu;// 积分任务
	Button btn_jifen_jilu;// 积分记录
	Button btn_jifen_guize;// 积分规则
	LinearLayout ll_back;// 左上角的返回键
	/**
	 * Holds no item data of its own here: getCommodity assigns the static
	 * JiFenCommodityAdapter.list and then notifies this adapter.
	 */
	JiFenCommodityAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_jifen);
		// findV must run before control, since control sets listeners on the views it finds.
		findV();
		control();
	}

	private void findV() {
		ll_back=fll(R.id.ll_back_jifen);
		tv_fenxiang = ftv(R.id.tv_fenxiang);
		tv_name = ftv(R.id.tv_name);
		tv_jifen=ftv(R.id.tv_jifen);
		tv_lianxu=ftv(R.id.tv_lianxu);
		btn_qiandao=fbtn(R.id.btn_qiandao);
		btn_jifen_renwu=fbtn(R.id.btn_jifen_renwu);
		btn_jifen_jilu=fbtn(R.id.btn_jifen_jilu);
		btn_jifen_guize=fbtn(R.id.btn_jifen_guize);
		gb_commodity = (GridView) findViewById(R.id.gb_commodity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the points and sign-in state reflect changes
		// made elsewhere.
		getUserInfo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is static, so clearing it here means the next instance starts with an empty
		// grid until getCommodity answers.
		JiFenCommodityAdapter.list.clear();
	}

	/**
	 * Draws the header from MyApplication.uib; when not logged in it leaves the layout's default
	 * text.
	 */
	void init() {
		if(MyApplication.getLoginState()!=0){//若已经登录
			tv_name.setText(MyApplication.uib.getNickname());
			tv_jifen.setText(MyApplication.uib.getIntegral()+"积分");
			tv_lianxu.setText("您已连续签到"+MyApplication.uib.getCountday()+"天");
			if(MyApplication.uib.getSign().equals("0")){//今天还没签到
				// countDay must be a decimal integer string, or parseInt throws.
				int countday=Integer.parseInt(MyApplication.uib.getCountday());
				// Bonus is (days+1)*5 up to 5 days, then a flat 30: 0 gives 5, 2 gives 15, 5 gives
				// 30, 6 or more gives 30.
				btn_qiandao.setText("今日签到+"+(countday>5?30:(countday+1)*5));
				btn_qiandao.setEnabled(true);
			}else{//今天签到过了
				btn_qiandao.setText("今日已签到");
				btn_qiandao.setEnabled(false);
			}
		}
	}

	private void control() {
		adapter=new JiFenCommodityAdapter(this);
		// The back and rules buttons are wired before the login check, so they work for every
		// user.
		ll_back.setOnClickListener(this);
		btn_jifen_guize.setOnClickListener(this);
		gb_commodity.setAdapter(adapter);
		// Sharing, sign-in, records, tasks, item clicks and the item request are set up only for a
		// logged-in user with a loaded uib.
		if (MyApplication.getLoginState() != 0 && MyApplication.uib != null ) {//若已经登录成功过
			tv_fenxiang.setOnClickListener(this);
			btn_qiandao.setOnClickListener(this);
			btn_jifen_jilu.setOnClickListener(this);
			btn_jifen_renwu.setOnClickListener(this);
			getCommodity();
			gb_commodity.setOnItemClickListener(this);
		} else {// 若是还未登录，或者上次登录不成功，转到登录页面
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, LoginActivity.class));
			// The activity is closed after login starts, but onResume still runs getUserInfo,
			// which does nothing once its login check fails.
			MyApplication.killActivity(this);
		}
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		// Every path below dismisses this dialog: the finally block on success, onFailure, or the
		// else branch when not logged in.
		showProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		if (MyApplication.getLoginState() != 0 && MyApplication.uib != null) {//若已经登录成功过
			params.put("userId", MyApplication.uib.getUserid());
			client.post(MyApplication.BASE_URL + "phoneUsers/queryUser", params, new JsonHttpResponseHandler() {
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					try {
						String user = response.getString("user");
						// Replaces the shared user bean, which other screens also read.
						MyApplication.uib = new Gson().fromJson(user, UserInfoBean.class);
						SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("userName", MyApplication.uib.getUsername());// 用户名
						editor.putString("balance", MyApplication.uib.getBalance());// 用户余额
						editor.putString("companyAddress", MyApplication.uib.getCompanyaddress());// 公司地址
						editor.putString("consignee", MyApplication.uib.getConsignee());// 常用收货人联系方式
						editor.putString("countDay", MyApplication.uib.getCountday());// 连续签到天数
						editor.putString("headPhoto", MyApplication.uib.getHeadphoto());// 头像
						editor.putString("homeAddress", MyApplication.uib.getHomeaddress());// 家庭地址
						editor.putString("integral", MyApplication.uib.getIntegral());// 积分
						editor.putString("nickname", MyApplication.uib.getNickname());// 昵称
						editor.putString("phoneNum", MyApplication.uib.getPhonenum());// 用户电话号码
						editor.putString("sign", MyApplication.uib.getSign());// 今天是否签到
						editor.putString("userId", MyApplication.uib.getUserid());// 网络请求身份标识
						// Saves the current login state with the fresh profile, so the stored copy
						// matches MyApplication.
						editor.putInt("loginState", MyApplication.getLoginState());// 登录状态
						editor.commit();
						// Redraws only after uib is replaced; a JSONException skips the redraw but
						// still closes the dialog.
						init();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						dismissProgressDialog();
					}
				};

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					dismissProgressDialog();
					Toast.makeText(JiFenActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			dismissProgressDialog();
		}
	}

	/**
	 * 获取商品列表
	 */
	private void getCommodity() {
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Sends type "1" to querymall; the response must hold a JSON array string under
		// "mallList".
		params.put("type", "1");
		ahc.post(MyApplication.BASE_URL + "phonePublic/querymall", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("aaa", response.toString());
				// Closes the dialog opened by getUserInfo, since this method opens none.
				dismissProgressDialog();
				super.onSuccess(response);
				try {
					String mallList=response.getString("mallList");
					// Assigns a new list instead of filling the old one; the adapter must read the
					// static field at draw time to see it.
					JiFenCommodityAdapter.list=new Gson().fromJson(mallList, new TypeToken<ArrayList<IntegralCommodityBean>>(){}.getType());
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(JiFenActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back_jifen:
			MyApplication.killActivity(this);
			break;
		case R.id.tv_fenxiang: // 分享
			// Only sharing is re-checked with mustLogin; the other buttons rely on the check in
			// control.
			if (MyApplication.mustLogin(this)) {
				startActivity(new Intent(this, WXEntryActivity.class));
			}
			break;
		case R.id.btn_qiandao:// 签到
			qiandao();//签到的网络请求
			break;
		case R.id.btn_jifen_renwu:// 积分任务
			startActivity(new Intent(this, IntegralTaskAct.class));
			break;
		case R.id.btn_jifen_jilu:// 积分记录
			startActivity(new Intent(this,IntegralLogAct.class));
			break;
		case R.id.btn_jifen_guize:// 积分规则
			Intent intent=new Intent(this,ShowTextAct.class);
			intent.putExtra("title", "积分规则");
			intent.putExtra("content", getResources().getString(R.string.integral_rule_content));
			startActivity(intent);
			break;
		}
	}

	/**
	 * 签到的网络请求
	 */
	private void qiandao() {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Only reachable after control's login check, so uib is non-null here.
		params.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phoneUsers/Sign", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				dismissProgressDialog();
				super.onSuccess(response);
				try {
					// Any other numeric message falls through the switch with no change and no
					// toast.
					int result = Integer.parseInt(response.getString("message"));// message=0，签到成功;message=1,今日已签到;message=2,签到失败;
					switch (result) {
					case 0:
						MyApplication.uib.setCountday(response.getString("countDay"));
						// Setting sign to "1" makes init show the signed-in text and disable the
						// button, preventing a second tap.
						MyApplication.uib.setSign("1");
						MyApplication.uib.setIntegral(response.getString("integral"));
						// The server's new countDay and integral go into uib only, so
						// SharedPreferences stays stale until the next getUserInfo.
						init();
						break;
					case 1:
						Toast.makeText(JiFenActivity.this, "今日已签到", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(JiFenActivity.this, "签到失败", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(JiFenActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DialogAct.class);// 进去显示该商品的具体细节的Dialog
		// position indexes the same static list the grid draws from, so it must not be replaced
		// between drawing and the click.
		intent.putExtra("mid", JiFenCommodityAdapter.list.get(position).getId());// mid:商品id
		intent.putExtra("cname", JiFenCommodityAdapter.list.get(position).getName());// 商品名称
		startActivity(intent);
	}
}
