/*
 * Shows a list of take-out stores near the device's position, with a banner of three images, a
 * filter popup and a sort popup above a pull-to-refresh list. onCreate starts location and waits
 * on a progress dialog; the first RECEIVE_LOCATION broadcast starts a pull-down refresh, which
 * clears the shared store list in MyApplication and calls getData. getData posts the chosen
 * category, sort choice and coordinates, then appends the returned stores to that shared list.
 * Picking a filter or sort entry marks it in its MenuListAdapter and refreshes again, and
 * onDestroy clears the list and stops location.
 */
package com.valsalix.store.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.baidu.location.BDLocation;
import com.valsalix.store.R;
import com.valsalix.store.adapter.MenuListAdapter;
import com.valsalix.store.adapter.TakeOutStoreAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.service.MainService;
import com.valsalix.store.util.MyApplication;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖主页
 * 
 */
public class TakeOutActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	ViewFlipper vf;
	private RelativeLayout rl_wm_shouye, rl_fenglei, rl_sort;
	PullToRefreshListView ptrlv;
	TakeOutStoreAdapter adapter;
	MyBroadcastReceiver mbr;
	LinearLayout ll_popup_window;
	ListView lv_first_menu, lv_second_menu;
	MenuListAdapter aFirst, aSecond;
	/**
	 * isOpenFirst lets only the first location broadcast start a load; hasNext records whether the
	 * last response held a full page of 10 or more stores.
	 */
	boolean isOpenFirst = true, hasNext = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.takeout);
		// The receiver is registered right after the progress dialog is shown, so the broadcast
		// that follows startLocation is what dismisses it.
		MainService.startLocation();
		getPd().setMessage("正在获取位置信息……");
		showProgressDialog();
		IntentFilter inf = new IntentFilter("RECEIVE_LOCATION");
		mbr = new MyBroadcastReceiver();
		registerReceiver(mbr, inf);
		// init must run before control, because control uses the views and the adapter that init
		// assigns.
		init();
		control();
	}
	
	/**
	 * 设置下拉刷新提示文字
	 */
	public void setPullView(PullToRefreshListView pullToRefresh) {
		// 下拉刷新提示文字
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		// 上拉刷新提示文字
		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver call in onCreate; the shared store list is emptied so the
		// next opening of this screen starts with no stores.
		unregisterReceiver(mbr);
		MyApplication.getTakeOutList().clear();
		MainService.stopLocation();
	}

	private void control() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vf.getLayoutParams();
		// The banner height is a quarter of the screen width, e.g. 1080 px wide gives 270 px; the
		// params object is changed in place before the first layout.
		lp.height = getWindowManager().getDefaultDisplay().getWidth() / 4;

		vf.addView(getImageViews(R.drawable.pld4));
		vf.addView(getImageViews(R.drawable.pld2));
		vf.addView(getImageViews(R.drawable.pld1));

		rl_wm_shouye.setOnClickListener(this);
		rl_fenglei.setOnClickListener(this);
		rl_sort.setOnClickListener(this);
		findViewById(R.id.rl_search).setOnClickListener(this);

		aFirst = new MenuListAdapter(this, MyApplication.fenglei);
		lv_first_menu.setAdapter(aFirst);
		aSecond = new MenuListAdapter(this, MyApplication.sort);
		lv_second_menu.setAdapter(aSecond);

		lv_first_menu.setOnItemClickListener(this);
		lv_second_menu.setOnItemClickListener(this);

		// Only the pull-down gesture is enabled, and that path clears the list before loading;
		// onPullUpToRefresh appends without clearing.
		ptrlv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		setPullView(ptrlv);
		ptrlv.setAdapter(adapter);
		ptrlv.setOnRefreshListener(this);
		ptrlv.setOnLastItemVisibleListener(this);
		ptrlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TakeOutActivity.this, TakeOutFoodListActivity.class);
				// The list's pull header takes row 0, so the first store row arrives as position 1
				// and is sent as index 0.
				intent.putExtra("storePosition", position - 1);
				startActivity(intent);
			}

		});
	}

	private void init() {
		adapter = new TakeOutStoreAdapter(this);
		vf = (ViewFlipper) findViewById(R.id.vf_takeout_image_show);
		rl_wm_shouye = (RelativeLayout) findViewById(R.id.rl_shouye_takeout);
		rl_fenglei = (RelativeLayout) findViewById(R.id.rl_fenglei_takeout);
		rl_sort = (RelativeLayout) findViewById(R.id.rl_sort_takeout);
		ptrlv = (PullToRefreshListView) findViewById(R.id.lv_takeout);
		ll_popup_window = fll(R.id.ll_popup);
		lv_first_menu = flv(R.id.lv_first_m);
		lv_second_menu = flv(R.id.lv_second_m);
	}

	private ImageView getImageViews(int id) {
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(id);
		return iv;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_shouye_takeout:
			MyApplication.killActivity(this);
			break;
		case R.id.rl_search:
			startActivity(new Intent(this, TakeOutSearchActivity.class));
			break;
		case R.id.rl_fenglei_takeout:
			// Tapping the category tab while its own list is showing closes the popup; otherwise
			// the popup opens with this list visible and the sort list hidden.
			if (ll_popup_window.getVisibility() == View.VISIBLE && lv_first_menu.getVisibility() == View.VISIBLE) {
				ll_popup_window.setVisibility(View.GONE);
				break;
			}
			lv_second_menu.setVisibility(View.INVISIBLE);
			lv_first_menu.setVisibility(View.VISIBLE);
			ll_popup_window.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_sort_takeout:
			// Same toggle as the category tab, with the two lists swapped.
			if (ll_popup_window.getVisibility() == View.VISIBLE && lv_second_menu.getVisibility() == View.VISIBLE) {
				ll_popup_window.setVisibility(View.GONE);
				break;
			}
			lv_second_menu.setVisibility(View.VISIBLE);
			lv_first_menu.setVisibility(View.INVISIBLE);
			ll_popup_window.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_first_m:
			aFirst.onSelect(position);
			// setRefreshing(true) shows the header and, through the library, starts
			// onPullDownToRefresh, so the list reloads with the new selection.
			ptrlv.setRefreshing(true);
			break;
		case R.id.lv_second_m:
			aSecond.onSelect(position);
			ptrlv.setRefreshing(true);
			break;
		}
		// The popup closes for a tap in either list.
		ll_popup_window.setVisibility(View.GONE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The adapter is told at once so the old rows disappear while the new request is in
		// flight.
		MyApplication.getTakeOutList().clear();
		adapter.notifyDataSetChanged();
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData();
	}

	private void getData() {
		// Without a fix there is nothing to measure the stores' distance from: say so, as the
		// receiver does.
		if (MainService.getLocation() == null) {
			Toast.makeText(this, "无法获取位置信息", Toast.LENGTH_SHORT).show();
			ptrlv.onRefreshComplete();
			return;
		}
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Position 0 sends "0"; any other position sends "A0" followed by the position, e.g.
		// position 3 sends "A03".
		params.put("type", aFirst.getSelectedPosition() == 0 ? "0" : ("A0" + aFirst.getSelectedPosition()));
		params.put("sort", aSecond.getSelectedPosition() + "");
		params.put("longitude", "" + MainService.getLocation().getLongitude());
		params.put("latitude", "" + MainService.getLocation().getLatitude());
		ahc.post(MyApplication.BASE_URL + "phoneUsers/newQueryBM", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Log.d("aaa", "resp=" + response);
				try {
					JSONArray arr = response.getJSONArray("busList");
					// A response with fewer than 10 stores sets hasNext to false.
					if (arr.length() < 10) {
						hasNext = false;
					} else {
						hasNext = true;
					}

					// The background image shows only when the shared list was empty before this
					// response and the response adds nothing.
					if (MyApplication.getTakeOutList().size() == 0 && arr.length() == 0) {
						ptrlv.getRefreshableView().setBackgroundResource(R.drawable.backg);
					} else {
						ptrlv.getRefreshableView().setBackgroundColor(Color.WHITE);
					}

					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						TakeOutStoreBean temp = new TakeOutStoreBean();
						// Each key is read only if present, so a store missing a field keeps that
						// bean property unset.
						if (o.has("balance")) {
							temp.setBalance(o.getString("balance"));
						}
						if (o.has("bid")) {
							temp.setBid(o.getString("bid"));
						}
						if (o.has("businessHours")) {
							temp.setBusinessHours(o.getString("businessHours"));
						}
						if (o.has("couns")) {
							temp.setCouns(o.getString("couns"));
						}
						if (o.has("full")) {
							temp.setFull(o.getString("full"));
						}
						if (o.has("reduce")) {
							temp.setReduce(o.getString("reduce"));
						}
						if (o.has("distance")) {
							temp.setDistance(o.getString("distance"));
						}
						if (o.has("log")) {
							temp.setLog(o.getString("log"));
						}
						if (o.has("nickname")) {
							temp.setNickname(o.getString("nickname"));
						}
						if (o.has("qisong")) {
							temp.setQisong(o.getString("qisong"));
						}
						if (o.has("star")) {
							temp.setStar(o.getString("star"));
						}
						if (o.has("operatingstate")) {
							temp.setOperatingstate(o.getString("operatingstate"));
						}
						MyApplication.getTakeOutList().add(temp);
					}

				} catch (JSONException e) {
					Log.d("aaa", "JSON ERROR  =" + e.toString());
					e.printStackTrace();
				} finally {
					adapter.notifyDataSetChanged();
					ptrlv.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Closes the refresh header on a network failure too, so the list does not stay in
				// the loading state.
				ptrlv.onRefreshComplete();
				Toast.makeText(TakeOutActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onLastItemVisible() {
	}

	/**
	 * Works backwards from the end of the list: any entry whose operating state is "1" is appended
	 * and then removed from its old index, moving it to the end. Otherwise entry i is compared by
	 * balance with each earlier entry j, and when i's balance is greater, j is put back just after
	 * i and its old copy removed. Balances are parsed with new BigDecimal, which throws on a null
	 * or non-numeric string.
	 */
	public void sortBystar(ArrayList<TakeOutStoreBean> list) {
		for (int i = list.size() - 1; i > 0; i--) {
			if ("1".equals(list.get(i).getOperatingstate())) {
				list.add(list.get(i));
				list.remove(i);
				continue;
			} else {
				for (int j = i - 1; j >= 0; j--) {
					Log.d("aaa", "j=" + j + ",i=" + i);
					if ("1".equals(list.get(j).getOperatingstate())) {
						list.add(list.get(j));
						list.remove(j);
						--i;
						continue;
					}
					if (new BigDecimal(list.get(i).getBalance()).compareTo(new BigDecimal(list.get(j).getBalance())) == 1) {
						if (i == list.size() - 1) {
							list.add(list.get(j));
						} else {
							list.add(i + 1, list.get(j));
						}
						list.remove(j);
					}
				}
			}
		}
	}

	/**
	 * Follows the same steps as sortBystar, but compares distance, and moves j after i when i's
	 * distance is smaller.
	 */
	public void sortByDistance(ArrayList<TakeOutStoreBean> list) {
		for (int i = list.size() - 1; i > 0; i--) {
			if ("1".equals(list.get(i).getOperatingstate())) {
				list.add(list.get(i));
				list.remove(i);
				continue;
			} else {
				for (int j = i - 1; j >= 0; j--) {
					if ("1".equals(list.get(j).getOperatingstate())) {
						list.add(list.get(j));
						list.remove(j);
						--i;
						continue;
					}
					if (new BigDecimal(list.get(i).getDistance()).compareTo(new BigDecimal(list.get(j).getDistance())) == -1) {
						if (i == list.size() - 1) {
							list.add(list.get(j));
						} else {
							list.add(i + 1, list.get(j));
						}
						list.remove(j);
					}
				}
			}
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any RECEIVE_LOCATION broadcast closes the dialog; only the first one with a location
			// starts the load, and later ones leave the list as is.
			if (intent.getAction().equals("RECEIVE_LOCATION")) {
				dismissProgressDialog();
				BDLocation location = MainService.getLocation();
				if (location == null) {
					Toast.makeText(TakeOutActivity.this, "无法获取位置信息", Toast.LENGTH_SHORT).show();
				} else if (isOpenFirst) {
					isOpenFirst = false;
					ptrlv.setRefreshing(true);
				}
			}
		}

	}

}
