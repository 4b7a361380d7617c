/*
 * Searches takeout goods and stores by name near the device's location, and opens the chosen
 * store's food list. Typing updates searchText and starts a pull-down refresh, which clears the
 * results and requests page 1; pull-up requests the page held in nextPage. Each successful
 * response appends goods to the list shared with the adapter and, for the first page only,
 * rebuilds a header with a stores section and a goods label. Tapping a store row or a goods row
 * copies its fields into a TakeOutStoreBean, starts TakeOutFoodListActivity with it and closes
 * this screen.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.SearchTakeOutStoreFoodAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.SearchTakeOutStoreBean;
import com.valsalix.store.bean.SearchTakeOutStoreFoodBean;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.service.MainService;
import com.valsalix.store.util.MyApplication;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖内的全站搜索
 * 
 */
public class TakeOutSearchActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, TextWatcher,
		AdapterView.OnItemClickListener {

	LinearLayout ll_back;
	EditText et_search;
	PullToRefreshListView lv_search;
	/**
	 * Starts empty, so the first keystroke always differs from it in afterTextChanged.
	 */
	private String searchText = "";
	private LinearLayout ll_head;
	/**
	 * The adapter holds this same list, so it is changed in place and the adapter is then
	 * notified.
	 */
	private ArrayList<SearchTakeOutStoreFoodBean> list;
	private SearchTakeOutStoreFoodAdapter adapter;
	/**
	 * Page to request next; 0 means the last response held no goods, and 1 marks a fresh search.
	 */
	private int nextPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_takeout_search);
		fv();
		init();
		control();
	}

	private void fv() {
		ll_back = fll(R.id.ll_back);
		et_search = fet(R.id.et_search);
		lv_search = (PullToRefreshListView) findViewById(R.id.lv_search);
	}

	private void init() {
		lv_search.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Labels for both ends are set, though the mode only permits pulling from the start.
		setPullView(lv_search);
		list = new ArrayList<SearchTakeOutStoreFoodBean>();
		adapter = new SearchTakeOutStoreFoodAdapter(this, list);
		lv_search.setAdapter(adapter);

		ll_head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.header_search_takeout_store, null);
		// Passing false makes the header unselectable, so taps on it do not reach onItemClick; the
		// store rows inside it handle their own clicks.
		lv_search.getRefreshableView().addHeaderView(ll_head, null, false);
	}

	private void control() {
		ll_back.setOnClickListener(this);
		lv_search.setOnRefreshListener(this);
		lv_search.setOnLastItemVisibleListener(this);
		et_search.addTextChangedListener(this);
		lv_search.setOnItemClickListener(this);
	}

	public void setPullView(PullToRefreshListView pullToRefresh) {
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty query only stops the spinner, so clearing the field never sends a request.
		if (!TextUtils.isEmpty(searchText)) {
			// The list is cleared here, but the adapter is only notified once the response
			// arrives.
			list.clear();
			nextPage = 1;
			getData(nextPage);
		} else {
			lv_search.onRefreshComplete();
		}
	}

	/**
	 * 上拉刷新
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData(nextPage);
	}

	/**
	 * 最后一个条目显示
	 */
	@Override
	public void onLastItemVisible() {
		// Acts only when a query is active and nextPage is above 0.
		if (nextPage > 0 && !TextUtils.isEmpty(searchText)) {
			lv_search.setLoadingMore(true);
		}
	}

	/**
	 * 获取数据
	 */
	private void getData(int page) {
		AsyncHttpClient ach = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("name", searchText);
		rp.put("page", page + "");
		// Coordinates of the current location from MainService are sent as strings with every
		// page.
		rp.put("longitude",
				MainService.getLocation().getLongitude()+"");
		rp.put("latitude",
				MainService.getLocation().getLatitude()+"");
		ach.post(MyApplication.BASE_URL + "phoneCommodity/queryGoodsByName", rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						lv_search.onRefreshComplete();
						try {
							// Any code other than 200 leaves the list, the header and nextPage
							// unchanged.
							if (response.getInt("code") == 200) {
								List<SearchTakeOutStoreFoodBean> tList = JSON.parseArray(response.getString("goodsList"), SearchTakeOutStoreFoodBean.class);
								list.addAll(tList);
								List<SearchTakeOutStoreBean> stores = JSON.parseArray(response.getString("storeList"), SearchTakeOutStoreBean.class);
								adapter.notifyDataSetChanged();
								// nextPage still holds the requested page here, because it is
								// updated only at the end of this method, so this branch runs for
								// the first page of a search.
								if (nextPage == 1) {
									ll_head.removeAllViews();
									if (stores != null && stores.size() > 0) {
										TextView tv = (TextView) LayoutInflater.from(TakeOutSearchActivity.this).inflate(R.layout.item_tv, ll_head, false);
										tv.setText("商家");
										// Header order: the store label at index 0, each store at
										// i+1, then the goods label appended last.
										ll_head.addView(tv, 0);
										for (int i = 0; i < stores.size(); i++) {
											LinearLayout ll_store = (LinearLayout) LayoutInflater.from(TakeOutSearchActivity.this).inflate(R.layout.header_takeout_store, null);
											TextView tv_name = (TextView) ll_store.findViewById(R.id.tv_name);
											tv_name.setText(stores.get(i).getNickname());
											TextView tv_min_price = (TextView) ll_store.findViewById(R.id.tv_min_price);
											tv_min_price.setText("起送价 ￥ "+stores.get(i).getQisong());
											// The click listener reads the bean back from the
											// clicked view's tag.
											ll_store.setTag(stores.get(i));
											ll_store.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													final SearchTakeOutStoreBean searchStore = (SearchTakeOutStoreBean) v.getTag();
													TakeOutStoreBean store = new TakeOutStoreBean();
													store.setBid(searchStore.getBid());
													store.setQisong(searchStore.getQisong());
													store.setNickname(searchStore.getNickname());
													store.setReduce(searchStore.getDiscount());
													store.setOperatingstate(searchStore.getOperatingstate());
													store.setFull(searchStore.getFull());
													store.setReduce(searchStore.getReduce());
													Intent intent = new Intent(TakeOutSearchActivity.this, TakeOutFoodListActivity.class);
													intent.putExtra("store", store);
													startActivity(intent);
													finish();
												}
											});
											ll_head.addView(ll_store, i+1);
										}
									}
									// list already includes this response's goods, so the goods
									// label appears whenever the first page returned any.
									if (list.size() > 0) {
										TextView tv = (TextView) LayoutInflater.from(TakeOutSearchActivity.this).inflate(R.layout.item_tv, ll_head, false);
										tv.setText("商品");
										ll_head.addView(tv);
									}

								}
								// Worked example: page 1 returns 10 goods, so list size is 10,
								// nextPage = 10/10+1 = 2 and 10%10 is 0 so it stays 2; page 1
								// returning 7 gives 7/10+1 = 1, then 7%10 > 0 raises it to 2. An
								// empty page sets 0, which makes onLastItemVisible do nothing.
								if (tList == null || tList.size() == 0) {
									nextPage = 0;
								} else {
									nextPage = list.size() / 10 + 1;
									if (tList != null && tList.size() % 10 > 0) {
										nextPage++;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						lv_search.onRefreshComplete();
						Toast.makeText(TakeOutSearchActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Comparing first means the same text never starts the same search twice.
		if (!searchText.equals(s.toString())) {// 筛选无反应的关键字
			searchText = s.toString();
			if (!TextUtils.isEmpty(searchText)) {
				// Shows the refresh header and, through the refresh listener, calls
				// onPullDownToRefresh, which resets to page 1 and fetches.
				lv_search.setRefreshing(true);
			}
		}
	}

	/**
	 * 条目点击进入页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include the list's header views, so subtracting their count maps the tapped
		// row to its index in list.
		SearchTakeOutStoreFoodBean stosb = list.get(position - lv_search.getRefreshableView().getHeaderViewsCount());
		TakeOutStoreBean tsb = new TakeOutStoreBean();
		tsb.setBid(stosb.getBid());
		tsb.setQisong(stosb.getQisong());
		tsb.setNickname(stosb.getNickname());
		// Unlike the store rows in the header, goods rows also pass the distance on.
		tsb.setDistance(stosb.getDistance());
		tsb.setOperatingstate(stosb.getOperatingstate());
		tsb.setFull(stosb.getFull());
		tsb.setReduce(stosb.getReduce());
		Intent intent = new Intent(TakeOutSearchActivity.this, TakeOutFoodListActivity.class);
		intent.putExtra("store", tsb);
		startActivity(intent);
		// Closing this screen means going back from the food list skips the search.
		finish();
	}
}
