/*
 * Shows one take-out store's menu: a left list of categories and a right list of goods for the
 * selected category, both loaded from the server by the store id. init reads the store's discount
 * threshold, discount, minimum order and id from the shared store list at the intent's
 * "storePosition". control wires the views and calls getLeftMenuData, which appends the categories
 * and then loads the goods of the first entry through getRightData. Goods go into the shared
 * commodity list, and goods already in the cart are reused by id. set compares the cart total with
 * the minimum order to drive the order button, and leaving the screen clears the shared cart and
 * goods.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.LeftListAdapterInTakeOutFoodListAct;
import com.valsalix.store.adapter.RightListAdapterInTakeOutFoodListAct;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.util.MyApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 外卖商品列表界面, 左侧小列表对应右侧界面 */
public class TakeOutFoodListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ImageButton ib_info;
	ListView rightFoodList;
	ListView leftFoodList;
	LinearLayout back;
	ImageView 	plus_btn, minus_btn;
	public TextView 	tv_all_price, tv_store_name, tv_place_an_order, tv_food_price;
	public TextView count_plus_minus;
	
	LeftListAdapterInTakeOutFoodListAct leftAdapter;
	RightListAdapterInTakeOutFoodListAct rightAdapter;

	public TextView currentSelected;	// 记录当前选中项
	
	String bid;							// 商家id
	public int youhui;					// 商家优惠
	public int	man;					// 商家优惠条件
	/**
	 * Replaced in init by the store's qisong value, so the 10 only holds before init runs.
	 */
	public int	minPrice = 10;				// 商家起送价格
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			// 去掉标题
		setContentView(R.layout.takeout_food_list_act);
		init();
		control();
	}
	
	/**
	 * Redraws the total and the order button from the cart total in MyApplication. A total at or
	 * above minPrice enables the button; a lower total shows the shortfall and disables it.
	 * Example: minPrice 20 and total 12.5 give "还差7.5元".
	 */
	public void set() {
		BigDecimal all_price = MyApplication.getAllPrice();
		tv_all_price.setText("  ￥" + all_price.toString());
		// minPrice goes through a string into a BigDecimal, so it is compared exactly with the
		// decimal total.
		if (all_price.compareTo(new BigDecimal(minPrice + "")) >= 0) {
			// 如果商品无购买且起送价格为0直接隐藏下一步按钮
			if ((all_price.compareTo(new BigDecimal("0")) == 0) 
					&& (new BigDecimal( minPrice+ "").compareTo(new BigDecimal("0")) == 0)) {
				tv_place_an_order.setVisibility(View.GONE);
			} else {
				tv_place_an_order.setText("下单");
				tv_place_an_order.setTextColor(Color.WHITE);
				tv_place_an_order.setBackgroundDrawable(getResources().getDrawable(R.drawable.btncolor));
				tv_place_an_order.setEnabled(true);
				tv_place_an_order.setVisibility(View.VISIBLE);
			}
		} else {														// 没到起送价格
			tv_place_an_order.setText("还差" + new BigDecimal(minPrice + "").subtract(all_price).toString() + "元");
			tv_place_an_order.setBackgroundDrawable(null);
			tv_place_an_order.setTextColor(getResources().getColor(R.color.gray_menu_back));
			tv_place_an_order.setEnabled(false);
			tv_place_an_order.setVisibility(View.VISIBLE);	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return to this screen, so the goods rows and the total
		// match the shared cart at that moment.
		rightAdapter.notifyDataSetChanged();
		set();
	}
	
	/**
	 * Left-menu entries as id/name maps. init puts first an entry with an empty id, and the
	 * server's categories are appended after it.
	 */
	public ArrayList<HashMap<String, String>> leftMenuData = new ArrayList<HashMap<String, String>>();

	private void init() {
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("id", "");
		temp.put("name", "销量排行");
		leftMenuData.add(temp);
		
		// A store chosen in the search (extra "store") is put into the store list, which the
		// screens of this store read through "storePosition".
		if (getIntent().hasExtra("store")) {
			MyApplication.getTakeOutList().add((TakeOutStoreBean) getIntent().getSerializableExtra("store"));
			// Writing the position back into this activity's intent makes every later
			// getIntExtra("storePosition") read the appended store.
			getIntent().putExtra("storePosition", MyApplication.getTakeOutList().size() - 1);
		}
		int storePosition = getIntent().getIntExtra("storePosition", 0);
		// full, reduce and qisong are parsed as whole numbers; a non-integer string throws
		// NumberFormatException and stops onCreate.
		man 		= Integer.parseInt(MyApplication.getTakeOutList().get(storePosition).getFull());
		youhui 		= Integer.parseInt(MyApplication.getTakeOutList().get(storePosition).getReduce());
		minPrice	= Integer.parseInt(MyApplication.getTakeOutList().get(getIntent().getIntExtra("storePosition", 0)).getQisong());
		bid 		= MyApplication.getTakeOutList().get(storePosition).getBid();
		
		ib_info 			= fib(R.id.ib_info);
		rightFoodList 		= (ListView) findViewById(R.id.lv_right_food_list);
		leftFoodList 		= (ListView) findViewById(R.id.lv_left_food_list);
		tv_store_name		= ftv(R.id.tv_store_name);
		back				= (LinearLayout) findViewById(R.id.ll_back);
		plus_btn			= (ImageView) findViewById(R.id.ib_round_plus);
		minus_btn			= (ImageView) findViewById(R.id.ib_round_minus);
		count_plus_minus	= (TextView) findViewById(R.id.tv_count_plus_minus);
		tv_food_price 		= (TextView) findViewById(R.id.tv_food_price);
		tv_all_price		= (TextView) findViewById(R.id.tv_all_price);
		tv_place_an_order	= (TextView) findViewById(R.id.tv_place_an_order);
	
		leftAdapter	 = new LeftListAdapterInTakeOutFoodListAct(this);
		rightAdapter = new RightListAdapterInTakeOutFoodListAct(this);
		
		// Placeholder text; set() replaces it in onResume, which follows onCreate.
		tv_place_an_order.setText("还差" + minPrice + "元");
		// 将店铺名称设置进去
		if ("1".equals(MyApplication.getTakeOutList().get(getIntent().getIntExtra("storePosition", 0)).getOperatingstate())) {
			tv_store_name.setText(MyApplication.getTakeOutList().get(getIntent().getIntExtra("storePosition", 0)).getNickname() + "(休息中)");
		} else {
			tv_store_name.setText(MyApplication.getTakeOutList().get(getIntent().getIntExtra("storePosition", 0)).getNickname());
		}
	}
	
	private void control() {
		ib_info.setOnClickListener(this);
		leftFoodList.setSelector(android.R.color.transparent);	// listview先点击item的时候去掉紫色背景
		rightFoodList.setSelector(android.R.color.transparent);	// listview先点击item的时候去掉紫色背景
		leftFoodList.setAdapter(leftAdapter);
		rightFoodList.setAdapter(rightAdapter);
		back.setOnClickListener(this);
		leftFoodList.setOnItemClickListener(this);
		tv_place_an_order.setOnClickListener(this);
		
		// Stays disabled until set() finds that the total reaches minPrice.
		tv_place_an_order.setEnabled(false);
		getLeftMenuData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cart and goods lists live in MyApplication, so they are emptied here and the next
		// store's screen starts without them.
		MyApplication.getShopping_car_commditys().clear();
		MyApplication.getCommoditys().clear();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The store from the search leaves the store list with this screen, before the list
		// screen below shows again.
		if (isFinishing() && getIntent().hasExtra("store")) {
			MyApplication.getTakeOutList().remove(getIntent().getSerializableExtra("store"));
		}
	}
	
	/**该方法获取左栏菜单数据和第一项菜单的消费列表   */
	private void getLeftMenuData() {
		// This dialog covers both requests. It is dismissed here only on failure or when the menu
		// is empty; otherwise getRightData finds it showing, and the goods response closes it.
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("bid", bid);
		ahc.post(MyApplication.BASE_URL + "phoneCommodity/queryMenu", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// A missing menuList or field stops the loop; entries added before the error
					// stay in the list.
					JSONArray ar = response.getJSONArray("menuList");
					for (int i = 0; i < ar.length(); i++) {
						JSONObject o = ar.getJSONObject(i);
						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("id", o.getString("id"));
						temp.put("name", o.getString("name"));
						leftMenuData.add(temp);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("aaa", e.toString());
				} finally {
					// Runs even when parsing failed. The entry added in init keeps the list
					// non-empty in this flow, so the goods of that empty id are requested.
					leftAdapter.notifyDataSetChanged();
					// Cleared before loading, so the right list holds only the first entry's
					// goods.
					MyApplication.getCommoditys().clear();
					if (leftMenuData.size() != 0) {
						getRightData(leftMenuData.get(0).get("id"));
					} else {
						dismissProgressDialog();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(TakeOutFoodListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 该方法获取右边的商品类表数据
	 * @param fmid 菜单id
	 */
	protected void getRightData(String fmid) {
		// Opens its own dialog only when none is showing. If no dialog is showing and the activity
		// is finishing, the request is skipped.
		if (!isProgressDialogShowing()) {
			if (isFinishing()) {
				return;
			}
			showProgressDialog();
		}
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("bid", bid);
		// The sales-ranking entry's empty id sends no childtype, which queries the store's goods
		// without a category.
		if (fmid.length() != 0)
			params.put("childtype", fmid);
		ahc.post(MyApplication.BASE_URL + "phoneCommodity/queryGoods", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				dismissProgressDialog();
				super.onSuccess(response);
				try {
					JSONArray list = response.getJSONArray("goodsList");
					for (int i = 0; i < list.length(); i++) {
						JSONObject job = list.getJSONObject(i);
						CommodityBean temp = new CommodityBean();
						temp.setId(job.getString("id"));
						
						// A good already in the cart map is added as the cart's own bean, so its
						// chosen count shows in the list. Only new goods take cname, num, picture
						// and price from the response.
						if (MyApplication.getShopping_car_commditys().containsKey(temp.getId())) {
							MyApplication.getCommoditys().add(MyApplication.getShopping_car_commditys().get(temp.getId()));
						} else {
							temp.setcname(job.getString("cname"));
							// num is optional in the response and stays unset when absent.
							if (job.has("num"))
								temp.setNum(job.getString("num"));
							temp.setPicture(job.getString("picture"));
							temp.setPrice(job.getString("price"));
							MyApplication.getCommoditys().add(temp);
						}
					}
					rightAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					rightAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(TakeOutFoodListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.ib_info:
				Intent intent = new Intent(this, StoreInfoActivity.class);
				intent.putExtra("storePosition", getIntent().getIntExtra("storePosition", 0));
				startActivity(intent);
				break;
			case R.id.tv_place_an_order:	// 下单
				if ("1".equals(MyApplication.getTakeOutList().get(getIntent().getIntExtra("storePosition", 0)).getOperatingstate())) {
					Toast.makeText(this, "该店铺休息中", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent_shoppingCart = new Intent(TakeOutFoodListActivity.this, ShoppingCar.class);
				// The cart screen receives the discount threshold, the discount and the minimum
				// order as ints; storePosition defaults to -1 here, not 0.
				intent_shoppingCart.putExtra("youhui", youhui);
				intent_shoppingCart.putExtra("man", man);
				intent_shoppingCart.putExtra("minPrice", minPrice);
				intent_shoppingCart.putExtra("storePosition", getIntent().getIntExtra("storePosition", -1));
				startActivity(intent_shoppingCart);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clearing and redrawing before the request empties the right list at once, so the old
		// category's goods do not show while the new ones load.
		leftAdapter.selectItem(position);
		MyApplication.getCommoditys().clear();
		rightAdapter.notifyDataSetChanged();
		getRightData(leftMenuData.get(position).get("id"));
	}
	
}
