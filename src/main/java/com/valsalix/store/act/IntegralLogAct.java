/*
 * Shows the user's points log in a pull-to-refresh expandable list that loads page by page. The
 * page field holds the paging state: empty for the first request, the value the server returned
 * for the next one, or "-1" once everything is loaded. Each server response is appended to the
 * adapter as one group, and then every group is expanded. Pulling up loads the next page; pulling
 * down clears the list and starts again.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.IntegralLogAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.LogBean;
import com.valsalix.store.util.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分日志
 * 
 *
 */
public class IntegralLogAct extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ExpandableListView> {
	LinearLayout ll_back;
	PullToRefreshExpandableListView lv_log;
	IntegralLogAdapter adapter;
	/**
	 * "" sends no page parameter, "-1" stops loading, and any other value is sent back as the next
	 * page.
	 */
	String page="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_integral_log);
		findV();
		control();
	}

	private void findV() {
		ll_back = fll(R.id.ll_back);
		lv_log = (PullToRefreshExpandableListView) findViewById(R.id.lv_log);

	}
	public void setPullView(PullToRefreshExpandableListView pullToRefresh){
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示
		
		 ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		 endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		 endLabels.setRefreshingLabel("正在载入...");// 刷新时
		 endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
	}

	private void control() {
		adapter = new IntegralLogAdapter(this);
		ll_back.setOnClickListener(this);
		// Only pulling up from the end is enabled, so loading more goes through onPullUpToRefresh.
		lv_log.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		setPullView(lv_log);
		lv_log.getRefreshableView().setAdapter(adapter);
		lv_log.setOnRefreshListener(this);
		// The dialog is shown only for the first load, so the callbacks dismiss it only if it is
		// showing.
		showProgressDialog();
		getData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;

		}

	}
	private void getData(){
		AsyncHttpClient ahc=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		// No request is made, but the refresh still completes so the loading indicator stops.
		if(page.equals("-1")){//已经加载完毕
			lv_log.onRefreshComplete();
			if (isProgressDialogShowing()) {
				dismissProgressDialog();
			}
			return;
		}else if(!page.equals("")){
			params.put("page", page);
		}
		params.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phonePublic/queryRecord", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (isProgressDialogShowing()) {
					dismissProgressDialog();
				}
				try {
					// A response without "page" disables pulling in both directions.
					if(response.has("page")){
						page=response.getString("page");
					}else{
						lv_log.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					String logList=response.getString("logList");
					// The whole parsed page is added as one element of adapter.list, so each page
					// becomes one group.
					ArrayList<LogBean> temp=new Gson().fromJson(logList, new TypeToken<ArrayList<LogBean>>(){}.getType());
					// An empty page adds no group.
					if (!temp.isEmpty())
						adapter.list.add(temp);
					adapter.notifyDataSetChanged();
					openList();
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					lv_log.onRefreshComplete();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (isProgressDialogShowing()) {
					dismissProgressDialog();
				}
				Toast.makeText(IntegralLogAct.this, "网络异常", Toast.LENGTH_SHORT).show();
				lv_log.onRefreshComplete();
			}
		});
		
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		//下拉
		adapter.list.clear();
		page="";
		getData();
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		//上拉
		getData();
	}
	
	/**
	 * Expands every group so new entries are visible without tapping.
	 */
	void  openList(){
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			lv_log.getRefreshableView().expandGroup(i);
		}
	}
}
