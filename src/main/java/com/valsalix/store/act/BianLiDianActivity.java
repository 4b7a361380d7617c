/*
 * Shows a paged product list with category and search filters, plus an order bar that unlocks once
 * the cart total reaches the server's minimum. Every load follows one path: getNetData or a search
 * edit sets the filters and calls setRefreshing, the pull-to-refresh list then calls back into
 * onPullDownToRefresh or onPullUpToRefresh, and requset posts the query and appends the rows. Rows
 * live in the shared MyApplication.getCommoditys list, and items found in
 * MyApplication.getShopping_car_commditys are reused so their cart state carries over. Both
 * collections are cleared when the screen opens and when it is destroyed. set() redraws the order
 * bar from MyApplication.getAllPrice and send.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.Commoditys_PinLiDianAdapter;
import com.valsalix.store.adapter.MenuListAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, both menu lists, refresh, end of list and search
 * text, so each callback tells its sources apart by view id or by comparing the parent view.
 */
public class BianLiDianActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
		OnRefreshListener2<ListView>, OnLastItemVisibleListener, TextWatcher {

	// viewflipper控件
	ViewFlipper vf;

	/**
	 * Each edit goes through afterTextChanged and can trigger a reload that keeps the current
	 * category filter.
	 */
	EditText et_search;
	PullToRefreshListView ptrlv;

	Commoditys_PinLiDianAdapter commiditysAdapter;

	/**
	 * rl_money is the order button. It stays disabled until set() finds the cart total at or above
	 * send.
	 */
	RelativeLayout rl_main, rl_fenglei;

	// 弹窗
	MenuListAdapter aFirst, aSecond;
	ListView first_lv, second_lv;
	/**
	 * Holds both menu lists. The category tab toggles it, and it is hidden again once a final
	 * choice is made.
	 */
	LinearLayout ll_popup_window;

	/**
	 * Shows the cart total and is hidden while the total is zero.
	 */
	public TextView tv_red_circle;

	// 当前类别
	int currentType;
	TextView tv_kuijie;

	public RelativeLayout rl_money;
	public TextView tv_haicha;
	// 网络请求参数
	RequestParams params;
	// 是否还有下一页
	boolean hasNext = true;
	/**
	 * The last text sent as the "name" filter. It is compared in afterTextChanged, so an edit that
	 * leaves the text unchanged does not reload.
	 */
	String searchText = "";
	// one client for the screen, so that a new query cancels the one still running
	AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Minimum order amount. It starts at 10, is replaced by the "send" value of each successful
	 * response, and is passed to the cart screen as minPrice.
	 */
	public int send = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pianlidian_act);
		// init must run first because control uses the views it looks up.
		init();
		control();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying the shared collections here keeps rows and cart entries from this screen out of
		// the next visit.
		MyApplication.getShopping_car_commditys().clear();
		MyApplication.getCommoditys().clear();
	}

	// listview刷新操作人性化
	public void setPullView(PullToRefreshListView pullToRefresh) {
		// (true, false) selects only the header labels used by the pull-down gesture; (false,
		// true) selects only the footer labels.
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
	}

	void set() {
		// BigDecimal.compareTo returns -1 when the total is below send. Example with send 10 and a
		// total of 7.5: the bar reads "还差2.5元" and rl_money is disabled; at 10 or more it reads
		// "下单" and is enabled.
		if (MyApplication.getAllPrice().compareTo(new BigDecimal(send + "")) == -1) {
			tv_haicha.setText("还差" + new BigDecimal(send + "").subtract(MyApplication.getAllPrice()).toString() + "元");
			tv_haicha.setTextColor(getResources().getColor(R.color.gray_menu_back));
			tv_haicha.setBackgroundDrawable(null);
			rl_money.setEnabled(false);
		} else {
			tv_haicha.setText("下单");
			tv_haicha.setTextColor(Color.WHITE);
			tv_haicha.setBackgroundDrawable(getResources().getDrawable(R.drawable.btncolor));
			rl_money.setEnabled(true);
		}
		// compareTo is used instead of equals so that a zero total with any scale, such as 0.00,
		// still hides the badge.
		if (MyApplication.getAllPrice().compareTo(new BigDecimal("0")) == 0) {
			tv_red_circle.setVisibility(View.INVISIBLE);
		} else {
			tv_red_circle.setVisibility(View.VISIBLE);
			tv_red_circle.setText(MyApplication.getAllPrice().toEngineeringString());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows and the order bar from the shared collections each time the screen
		// returns to the front.
		commiditysAdapter.notifyDataSetChanged();
		set();
	}

	private void init() {
		tv_kuijie = ftv(R.id.tv_kuijie);
		tv_haicha = (TextView) findViewById(R.id.tv_haicha);
		tv_red_circle = (TextView) findViewById(R.id.tv_red_circle);
		vf = (ViewFlipper) findViewById(R.id.vf_pianlidian_act);

		ptrlv = (PullToRefreshListView) findViewById(R.id.lv_show_commoditys);

		rl_main = (RelativeLayout) findViewById(R.id.rl_shouye_takeout);
		rl_fenglei = (RelativeLayout) findViewById(R.id.rl_fenglei_takeout);
		rl_money = (RelativeLayout) findViewById(R.id.rl_sort_takeout);

		first_lv = (ListView) findViewById(R.id.lv_first_menu);
		second_lv = (ListView) findViewById(R.id.lv_second_menu);
		ll_popup_window = (LinearLayout) findViewById(R.id.ll_popup_window);
		et_search = (EditText) findViewById(R.id.et_search);
	}

	private void control() {
		// Starts from empty shared state so rows from a previous visit are not mixed into page 1.
		MyApplication.getCommoditys().clear();
		MyApplication.getShopping_car_commditys().clear();
		// 设置刷新
		ptrlv.setMode(Mode.PULL_FROM_START);
		setPullView(ptrlv);
		commiditysAdapter = new Commoditys_PinLiDianAdapter(this);
		ptrlv.setAdapter(commiditysAdapter);
		ptrlv.setOnRefreshListener(this);
		ptrlv.setOnLastItemVisibleListener(this);

		getPopupMenu();

		// 轮播图片，高度为屏幕宽度的四分之一
		RelativeLayout.LayoutParams imagebtn_params = (RelativeLayout.LayoutParams) vf.getLayoutParams();
		imagebtn_params.height = getWindowManager().getDefaultDisplay().getWidth() / 4;
		vf.addView(getImageViews(R.drawable.pld6));
		vf.addView(getImageViews(R.drawable.pld3));
		vf.addView(getImageViews(R.drawable.pld1));

		rl_fenglei.setOnClickListener(this);
		rl_main.setOnClickListener(this);

		rl_money.setOnClickListener(this);
		// Disabled until set() runs after a response or on resume, so nothing can be ordered
		// before the minimum is known.
		rl_money.setEnabled(false);

		tv_kuijie.setOnClickListener(this);

		et_search.addTextChangedListener(this);
		// Type 0 means no filter, so the first load shows all goods.
		getNetData(0);

	}

	void getPopupMenu() {
		// 主列表
		aFirst = new MenuListAdapter(this, getResources().getStringArray(R.array.first));
		first_lv.setAdapter(aFirst);
		first_lv.setOnItemClickListener(this);
		// 子列表
		aSecond = new MenuListAdapter(this);
		second_lv.setAdapter(aSecond);
		second_lv.setOnItemClickListener(this);
	}

	private ImageView getImageViews(int id) {
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// FIT_XY stretches each banner to the flipper's size and ignores the aspect ratio.
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageResource(id);
		return iv;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 快捷提交订单
		case R.id.tv_kuijie:
			if (MyApplication.mustLogin(this)) {
				// 跳转
				startActivity(new Intent(this, KuijieActivity.class));
			}
			break;
		// 跳回主页
		case R.id.rl_shouye_takeout:
			MyApplication.killActivity(this);
			break;
		// 分类
		case R.id.rl_fenglei_takeout:
			changFirstPopupMenu();
			break;
		// 进入购物车
		case R.id.rl_sort_takeout:
			Intent intent = new Intent(this, ShoppingCar.class);
			// Passes the current send value as minPrice, so the cart sees the minimum from the
			// latest response.
			intent.putExtra("youhui", 1);
			intent.putExtra("man", 15);
			intent.putExtra("minPrice", send);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	void changFirstPopupMenu() {
		if (ll_popup_window.getVisibility() == View.GONE) {
			ll_popup_window.setVisibility(View.VISIBLE);
		} else {
			ll_popup_window.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 一级列表
		if (parent == first_lv) {
			aFirst.onSelect(position);
			// 如果选择全部
			if (position == 0) {
				if (currentType != 0) {
					currentType = 0;
					MyApplication.getCommoditys().clear();
					getNetData(0);
				}
				// 隐藏第二个ListView
				if (second_lv.getVisibility() == View.VISIBLE) {
					second_lv.setVisibility(View.INVISIBLE);
				}
				ll_popup_window.setVisibility(View.GONE);
			} else {
				if (second_lv.getVisibility() == View.INVISIBLE) {
					second_lv.setVisibility(View.VISIBLE);
				}
				aSecond.updateMenu(getResources().getStringArray(arrays[position - 1]));
			}

		}
		// 二级列表
		else if (parent == second_lv) {

			aSecond.onSelect(position);
			// Encodes both levels in one number. For example, first position 3 and second position
			// 2 give 302, and second position 0 gives 300, which getNetData sends as a first-level
			// filter.
			int type = aFirst.getSelectedPosition() * 100 + position;
			if (currentType != type) {
				currentType = type;
				MyApplication.getCommoditys().clear();
				getNetData(type);
			}
			ll_popup_window.setVisibility(View.GONE);
		}

	}

	/**
	 * 加载类别：0为全部，100、200 ... 700为一级类别，其余为二级类别
	 */
	private void getNetData(int type) {
		// A fresh params object drops the previous type, childtype, page and name. requset adds
		// page and name again before sending.
		params = new RequestParams();
		switch (type) {
		case 0:
			break;
		case 100:
		case 200:
		case 300:
		case 400:
		case 500:
		case 600:
		case 700:
			// For example, 300 is sent as type "3".
			params.put("type", type / 100 + "");
			break;
		default:
			// For example, 302 is sent unchanged as childtype "302".
			params.put("childtype", type + "");
			break;
		}
		ptrlv.onRefreshComplete(); // a load still running gives way to the new one
		// No request is sent here. The load starts when setRefreshing(true) fires the refresh
		// listener, which clears the list and calls requset with these params.
		ptrlv.setRefreshing(true);
	}

	/**
	 * Second-level menus indexed by first-level position minus one, because position 0 is "all".
	 */
	int[] arrays = { R.array.second_4_1, R.array.second_4_2, R.array.second_4_3, R.array.second_4_4, R.array.second_4_5,
			R.array.second_4_6, R.array.second_4_7 };

	// 下拉刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 清空数据
		MyApplication.getCommoditys().clear();
		// Notifying at once clears the old rows from the screen while the new page loads.
		commiditysAdapter.notifyDataSetChanged();
		requset();
	}

	// 上拉刷新
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 获取数据
		// 刷新
		requset();
	}

	void requset() {
		// Pages hold 10 items and start at 1. An empty list asks for page 1, and 20 loaded items
		// ask for page 3.
		int page = MyApplication.getCommoditys().size() / 10 + 1;
		if (MyApplication.getCommoditys().size() % 10 > 0) {
			page++;
		}
		params.put("page", page + "");
		if (!TextUtils.isEmpty(searchText)) {
			params.put("name", searchText);
		} else {
			// Removing the key stops a cleared search from still filtering the results.
			params.remove("name");
		}
		client.cancelRequests(this, true);
		client.post(this, MyApplication.BASE_URL + "phoneCommodity/query", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// "send" is read before the list. If it is missing, the JSONException is
					// caught and the goods are still parsed.
					send = response.getInt("send");
					set();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				super.onSuccess(response);
				try {
					JSONArray list = response.getJSONArray("goodsList");
					// 遍历Json，添加到ListView中
					for (int i = 0; i < list.length(); i++) {
						JSONObject job = list.getJSONObject(i);
						CommodityBean temp = new CommodityBean();
						temp.setId(job.getString("id"));
						// An item already in the cart is added as that same cart object, so its
						// selected quantity shows in the row instead of fresh server values.
						if (MyApplication.getShopping_car_commditys().containsKey(temp.getId())) {
							MyApplication.getCommoditys().add(MyApplication.getShopping_car_commditys().get(temp.getId()));
						} else {
							temp.setcname(job.getString("cname"));
							// "num" is optional in the response; the other fields are required,
							// and a missing one ends parsing for the rest of the page.
							if (job.has("num"))
								temp.setNum(job.getString("num"));
							temp.setPicture(job.getString("picture"));
							temp.setPrice(job.getString("price"));
							MyApplication.getCommoditys().add(temp);
						}
					}
					// A page shorter than 10 marks the end, so onLastItemVisible stops asking for
					// more.
					if (list.length() < 10) {
						hasNext = false;
					} else {
						hasNext = true;
					}
					commiditysAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The finally block stops the refresh indicator even when parsing fails part
					// way.
					ptrlv.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// The rows already shown stay as they are. After a pull-down this leaves the list
				// empty, because it was cleared before the request.
				ptrlv.onRefreshComplete();
				Toast.makeText(BianLiDianActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 滑到底部时加载更多
	@Override
	public void onLastItemVisible() {
		// Asks for the next page only while the last page came back full.
		if (hasNext) {
			ptrlv.setLoadingMore(true);
		}
	}

	// 搜索框变换
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The type filter in params is kept, so a search applies within the current category.
		// Identical text is ignored to avoid a redundant reload.
		if (!searchText.equals(s.toString())) {
			searchText = s.toString();
			ptrlv.onRefreshComplete();
			ptrlv.setRefreshing(true);
		}
	}
}
