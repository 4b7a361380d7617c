/*
 * Shows the current user's notices in a pull-to-refresh list and lets the user clear them on the
 * server. onCreate finds the views, builds the HTTP client and adapter, then wires listeners and
 * starts a refresh, so the first load arrives through onPullDownToRefresh calling getData. getData
 * and clean both post the user id from MyApplication.uib and push their results into the one
 * NotifiAdapter.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.NotifiAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.NoticeBean;
import com.valsalix.store.util.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONException;

public class NotifiAct extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	PullToRefreshListView lv_noti;
	Button btn_back, btn_clean;// 返回,清空
	NotifiAdapter adapter;
	AsyncHttpClient ahc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_notifi);
		// Order matters: init uses the views found by fv, and control starts a refresh that needs
		// the client and adapter built by init.
		fv();
		init();
		control();
	}

	private void fv() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_clean = (Button) findViewById(R.id.btn_clean);
		lv_noti = (PullToRefreshListView) findViewById(R.id.lv_noti);
	}

	private void init() {
		ahc = new AsyncHttpClient();
		adapter = new NotifiAdapter(this);
		lv_noti.setAdapter(adapter);
		lv_noti.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	private void control() {
		btn_back.setOnClickListener(this);
		btn_clean.setOnClickListener(this);
		lv_noti.setOnRefreshListener(this);
		// The refresh listener is registered first, so this programmatic refresh reaches
		// onPullDownToRefresh and performs the initial load.
		lv_noti.setRefreshing(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_clean:
			clean();
			break;

		default:
			break;
		}
	}

	// 获取数据
	private void getData() {
		RequestParams rp = new RequestParams();
		rp.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phoneOrder/queryMessage", rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(org.json.JSONObject response) {
				super.onSuccess(response);
				// The spinner is stopped before parsing, so a malformed reply still ends the
				// refresh animation.
				lv_noti.onRefreshComplete();
				try {
					// The notices field holds a JSON array; Gson maps it to NoticeBean objects,
					// and a parse error is only logged, which leaves the previous list on screen.
					List<NoticeBean> list = new Gson().fromJson(
							response.getString("notices"),
							new TypeToken<List<NoticeBean>>() {
							}.getType());
					// The clear button is shown only while the last load returned notices.
					if (list.isEmpty()) {
						btn_clean.setVisibility(View.INVISIBLE);
					} else {
						btn_clean.setVisibility(View.VISIBLE);
					}
					adapter.setData(list);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				lv_noti.onRefreshComplete();
				Toast.makeText(NotifiAct.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 清空
	private void clean() {
		showProgressDialog();
		RequestParams rp = new RequestParams();
		rp.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phoneOrder/clearMessage", rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(org.json.JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// Only 1 empties the list; 0 shows a failure toast and any other value does
					// nothing.
					int message = response.getInt("message");
					switch (message) {
					case 0:
						Toast.makeText(NotifiAct.this, "操作失败",
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						// The clear button stays visible after a successful clear until the next
						// load hides it.
						adapter.setData(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(NotifiAct.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}
}
