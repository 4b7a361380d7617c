/*
 * Shows the logged-in user's orders in a pull-to-refresh list split over four tabs, loading them
 * page by page from the server. onResume sends users without a valid login to LoginActivity;
 * otherwise it selects tab 0. changTab highlights the chosen tab and starts a refresh, whose
 * pull-down callback clears the order list held in MyApplication and fetches page 1. getData posts
 * the user id, the tab's status and the page number, appends each returned order as an OrderBean
 * to that shared list, and notifies OrderContentsAdapter. hasNext is set from the size of each
 * page and decides whether reaching the last row may load more.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.OrderContentsAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.bean.OrderBean;
import com.valsalix.store.util.MyApplication;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	TextView[] tabs=new TextView[4];
	/**
	 * Starts at 2 rather than 0, so the first changTab(0) from onResume sees a different tab and
	 * actually triggers a load.
	 */
	public int currentTab=2;
	View[] redline=new View[4];
	OrderContentsAdapter mAdapter;	
	PullToRefreshListView plv_order_contents;
	LinearLayout ll_back;
	ImageView ib_home;
	View line;
	/**
	 * Becomes false when a page returns fewer than 10 orders; onLastItemVisible reads it to stop
	 * asking for more.
	 */
	private boolean hasNext=true;
	// one client for the screen, so that another tab's query cancels the one still running
	AsyncHttpClient ahc=new AsyncHttpClient();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_act);
		init();
		control();
	}
	
	protected void onResume() {
		super.onResume();
		// Any one of these sends the user to login with request code 1 and skips the load: a
		// logged-out state, no user bean, or an empty user id. getData cannot run without the user
		// id.
		if(MyApplication.getLoginState()==0||MyApplication.uib==null||MyApplication.uib.getUserid().equals("")){
			startActivityForResult(new Intent(this,LoginActivity.class), 1);
			return;
		}
		// The tab switch runs 50 ms later rather than at once. On later resumes with tab 0 still
		// selected, changTab(0) does nothing, so the list is not reloaded.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				changTab(0);	
			}
		}, 50);
		
	};
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login must answer with result code 1 for this screen to stay open; any other result from
		// request 1 closes it.
		if(requestCode==1&&resultCode!=1){
			MyApplication.killActivity(this);
		}
		
	}

	private void init() {
		mAdapter=new OrderContentsAdapter(this);
		ib_home=fiv(R.id.ib_home);
		tabs[0]=(TextView) findViewById(R.id.tv_order_tab1);
		tabs[1]=(TextView) findViewById(R.id.tv_order_tab2);
		tabs[2]=(TextView) findViewById(R.id.tv_order_tab3);
		tabs[3]=(TextView) findViewById(R.id.tv_order_tab4);
		redline[0]=findViewById(R.id.v_rline1);
		redline[1]=findViewById(R.id.v_rline2);
		redline[2]=findViewById(R.id.v_rline3);
		redline[3]=findViewById(R.id.v_rline4);
		line=findViewById(R.id.v_top_line_myorder);
		ll_back=(LinearLayout) findViewById(R.id.ll_back_myorder);
		plv_order_contents=(PullToRefreshListView) findViewById(R.id.plv_order_contents_myorder);
	
	}

	private void control() {	
		// Only pulling from the top is enabled; further pages are requested from
		// onLastItemVisible.
		plv_order_contents.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		setPullView(plv_order_contents);
		ib_home.setOnClickListener(this);
		for(int i=0;i<tabs.length;i++){
			tabs[i].setOnClickListener(this);
		}
		ll_back.setOnClickListener(this);
		ListView lv_order_contents=plv_order_contents.getRefreshableView();
		lv_order_contents.setAdapter(mAdapter);	
        plv_order_contents.setOnRefreshListener(this);
        plv_order_contents.setOnLastItemVisibleListener(this);
	}

	public void setPullView(PullToRefreshListView pullToRefresh){
		ILoadingLayout startLabels=pullToRefresh.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		
		ILoadingLayout endLabels=pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_home:
		case R.id.ll_back_myorder:
			backToMain();
			break;		
		case R.id.tv_order_tab1:
			changTab(0);
			break;
		case R.id.tv_order_tab2:
			changTab(1);
			break;
		case R.id.tv_order_tab3:
			changTab(2);
			break;
		case R.id.tv_order_tab4:
			changTab(3);
			break;
		}
	}
	private void backToMain() {
		MyApplication.killActivity(this);
		Intent intent=new Intent(MyOrderActivity.this,StoreMainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Does nothing when position is already selected. Otherwise it moves the orange text and red
	 * underline to the new tab, ends any refresh in progress and starts a new one, which reaches
	 * onPullDownToRefresh and reloads from page 1 with the new tab's status.
	 */
	public void changTab(int position){
		if(currentTab!=position){
			tabs[currentTab].setTextColor(getResources().getColor(R.color.gray_text2));
			redline[currentTab].setVisibility(View.INVISIBLE);
			currentTab=position;
			tabs[currentTab].setTextColor(getResources().getColor(R.color.orange));
			redline[currentTab].setVisibility(View.VISIBLE);
			plv_order_contents.onRefreshComplete();
			plv_order_contents.setRefreshing(true);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The list lives in MyApplication and is shared; clearing it and notifying the adapter
		// before the request keeps the previous tab's rows from showing while the new page loads.
		MyApplication.getMyOrderList().clear();
		mAdapter.notifyDataSetChanged();
		getData(1);
	}
	
	
	private void getData(final int page) {
		RequestParams p=new RequestParams();
		p.put("userId", MyApplication.uib.getUserid());
		// Tab 0 sends no status, tabs 1 and 2 send their own index, and tab 3 sends "4".
		switch (currentTab) {
		case 1:
		case 2:
			p.put("status", currentTab+"");
			break;
		case 3:
			p.put("status", "4");
		}	
		p.put("page", page+"");
		ahc.cancelRequests(this, true);
		ahc.post(this, MyApplication.BASE_URL + "phoneOrder/newQueryUserOrder", p, new JsonHttpResponseHandler(){
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					JSONArray orderList = response.getJSONArray("orderList");
					// a page holds 10 orders; a short page means there is nothing more to load
					if (orderList.length() < 10) {
						hasNext = false;
					} else {
						hasNext = true;
					}
					for (int j = 0; j < orderList.length(); j++) {
						JSONObject order = orderList.getJSONObject(j);
						MyApplication.getMyOrderList().add(
								createOrderBean(order));
					}
				} catch (JSONException e) {
					e.printStackTrace(); 
				} finally {
					// Runs after both success and parse errors, so the refresh indicator always
					// stops. Orders added before a parse error stay in the list. Page 1 also
					// scrolls back to the first row.
					plv_order_contents.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
					if (page == 1)
						plv_order_contents.getRefreshableView().setSelection(0);
				}

			}

			// Copies each field only when its key is present, so absent keys leave the bean's
			// defaults untouched.
			private OrderBean createOrderBean(JSONObject order)
					throws JSONException {
				OrderBean ob = new OrderBean();
				if (order.has("nickname"))
					ob.setNickname(order.getString("nickname"));
				if (order.has("payment"))
					ob.setPayment(order.getString("payment"));
				if (order.has("orderId"))	
					ob.setOrderId(order.getString("orderId"));
				if (order.has("orderNum"))
					ob.setOrderNum(order.getString("orderNum"));
				if (order.has("amount"))
					ob.setAmount(order.getString("amount"));
				if (order.has("counts"))
					ob.setCounts(order.getString("counts"));
				if (order.has("context"))
					ob.setContext(order.getString("context"));
				if (order.has("level"))
					ob.setLevel(order.getString("level"));
				if (order.has("quickType"))
					ob.setQuickType(order.getString("quickType"));
				if (order.has("type"))
					ob.setType(order.getString("type"));
				if(order.has("status"))
					ob.setStatus(order.getString("status"));
				if (order.has("childList"))
					ob.setChildList(createChildList(order
							.getJSONArray("childList")));
				// Runs after childList is set, so for quickType "0" with remarks the child list is
				// replaced by a single CommodityBean whose name holds the remarks text.
				if(ob.getQuickType().equals("0")&&order.has("remarks")){
					ArrayList<CommodityBean> cl=new ArrayList<CommodityBean>();
					CommodityBean temp=new CommodityBean();
					temp.setcname(order.getString("remarks"));
					cl.add(temp);
					ob.setChildList(cl);
				}
				return ob;
			}

			// Maps each childList entry to a CommodityBean; commodityNum becomes the selected
			// count.
			private ArrayList<CommodityBean> createChildList(JSONArray jsonArray)
					throws JSONException {
				ArrayList<CommodityBean> cl = new ArrayList<CommodityBean>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					CommodityBean temp = new CommodityBean();
					if (jo.has("name"))
						temp.setcname(jo.getString("name"));
					if (jo.has("commodityId"))
						temp.setId(jo.getString("commodityId"));
					if (jo.has("commodityNum"))
						temp.setSelected_num(jo.getString("commodityNum"));
					if (jo.has("picture"))
						temp.setPicture(jo.getString("picture"));
					if (jo.has("price"))
						temp.setPrice(jo.getString("price"));
					cl.add(temp);
				}
				return cl;
			}
			// Only ends the refresh and shows a network-error toast; the list keeps whatever it
			// held.
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				plv_order_contents.onRefreshComplete();
				Toast.makeText(MyOrderActivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Derives the next page from how many orders are held, at 10 per page. For example, 20
		// orders gives 20/10+1 = 3, and 25 orders gives 2+1, plus 1 for the remainder, = 4.
		int page=MyApplication.getMyOrderList().size()/10+1;
		if(MyApplication.getMyOrderList().size()%10>0)
			page=page+1;
		getData(page);
	}
	@Override
	public void onBackPressed() {
		// Back goes to StoreMainActivity through backToMain instead of simply finishing.
		backToMain();		
	}

	@Override
	public void onLastItemVisible() {
		// When the last page came back short, reaching the end starts no load.
		if(hasNext)
			plv_order_contents.setLoadingMore(true);
	}	
}
