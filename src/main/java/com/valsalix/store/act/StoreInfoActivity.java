/*
 * Shows one takeaway store's header, with its logo, name, star rating and discount, above a paged
 * list of its reviews. The store is picked by the storePosition extra, an index into
 * MyApplication.getTakeOutList(), and every lookup reads that shared list again. Reviews come from
 * phoneUsers/queryInformation ten at a time. Pulling down clears the list and reloads it, while
 * pulling up appends the next page. hasNext, set from the size of each reply, decides whether
 * reaching the last row offers more loading. The rating bar's height is adjusted after layout
 * through the Runnable posted to it.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.StoreEstimateAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.EstimateBean;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.MySmartImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖店铺信息界面Activity
 */
public class StoreInfoActivity extends BaseActivity implements
		OnClickListener, OnRefreshListener2<ListView>, Runnable,
		OnLastItemVisibleListener {
	LinearLayout ll_back; // 返回按钮
	MySmartImageView iv_icon_store; // 店铺头像
	TextView tv_name_store; // 店铺昵称
	TextView tv_can_pay_online; // 是否可在线支付
	TextView tv_youhui; // 店铺优惠
	RatingBar rb_store_star; // 店铺（综合）星级
	PullToRefreshListView plv; // 评论上拉刷新界面
	StoreEstimateAdapter adapter; // 评论适配器
	int position; // (本店)在商家列表中的下标
	/**
	 * The adapter reads this same list, so changes here show up after notifyDataSetChanged.
	 */
	ArrayList<EstimateBean> list = new ArrayList<EstimateBean>(); // 评论列表
	public int youhui; // 优惠金额
	public int man; // 满 钱
	/**
	 * Becomes false once a reply returns fewer than ten reviews, and true again when a full page
	 * arrives.
	 */
	boolean hasNext = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //返回值表示:是否移除成功
		setContentView(R.layout.act_store_info);
		init();
		control();
	}
	
	private void init() {
		position = getIntent().getIntExtra("storePosition", 0);
		ll_back = fll(R.id.ll_back);
		iv_icon_store = (MySmartImageView) findViewById(R.id.iv_icon_store);
		tv_name_store = ftv(R.id.tv_name_store);
		tv_can_pay_online = ftv(R.id.tv_can_pay_online);
		tv_youhui = ftv(R.id.tv_youhui);
		rb_store_star = frbar(R.id.rb_store_star);
		plv = (PullToRefreshListView) findViewById(R.id.plv);
		adapter = new StoreEstimateAdapter(this, list);
	}

	private void control() {
		// Posting defers run until the rating bar has been laid out, which is when getWidth
		// returns its real width.
		rb_store_star.post(this);
		ll_back.setOnClickListener(this);
		iv_icon_store.setUrl(MyApplication.getTakeOutList().get(position).getLog());
		tv_name_store.setText(MyApplication.getTakeOutList().get(position).getNickname());
		// getFull and getReduce must hold integer text, because Integer.parseInt throws on
		// anything else.
		man = Integer.parseInt(MyApplication.getTakeOutList().get(position).getFull()); // 满 钱
		youhui = Integer.parseInt(MyApplication.getTakeOutList().get(position).getReduce()); // 优惠金额
		// A zero discount is also shown as no online payment. For example, man 30 and youhui 5
		// display 满30元减5元(在线支付专享).
		if (youhui == 0) {
			tv_can_pay_online.setText("不支持在线支付");
			tv_youhui.setText("无优惠");
		} else {
			tv_can_pay_online.setText("支持在线支付");
			tv_youhui.setText("满" + man + "元减" + youhui + "元(在线支付专享)");
		}
		rb_store_star
				.setRating(Float.parseFloat(MyApplication.getTakeOutList().get(position).getStar()));
		
		plv.setMode(Mode.PULL_FROM_START);
		setPullView(plv);
		plv.setOnRefreshListener(this);
		plv.setAdapter(adapter);
		plv.setOnLastItemVisibleListener(this);
		// Puts the list into its refreshing state, so the first page loads through
		// onPullDownToRefresh without a manual pull.
		plv.setRefreshing(true);
	}

	public void setPullView(PullToRefreshListView pullToRefresh) {
		// 刷新的view设置:
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true,
				false);
		// 设置顶部的一个状态的描述
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing the list first makes getData request page 1.
		list.clear();
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData();
	}

	void getData() {
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams p = new RequestParams();
		p.put("bid", MyApplication.getTakeOutList().get(position).getBid());
		// The page number is derived from how many reviews are already held. 0 gives page 1 and 10
		// gives page 2. 23 gives 2 + 1 = 3, and the remainder of 3 raises it to page 4.
		int page = (list.size() / 10) + 1;
		if (list.size() % 10 > 0)
			page++;
		p.put("page", page + "");
		ahc.post(MyApplication.BASE_URL + "phoneUsers/queryInformation", p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					String evaList = response.getString("evaList");
					// evaList arrives as a JSON string inside the response, and Gson turns it into
					// EstimateBean objects before they are appended.
					ArrayList<EstimateBean> temp = new Gson().fromJson(evaList, new TypeToken<ArrayList<EstimateBean>>() {}.getType());
					list.addAll(temp);
					if (temp.size() < 10) { // 上拉加载完毕
						hasNext = false;
					} else { // 还有下一页
						hasNext = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("aaa", "phoneUsers/queryInformation" + e.toString());
				} finally {
					// Runs whether or not parsing failed, so the list redraws and the spinner
					// stops on every successful reply.
					adapter.notifyDataSetChanged();
					plv.onRefreshComplete();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// On failure the list stays unchanged and hasNext keeps its last value.
				plv.onRefreshComplete();
				Toast.makeText(StoreInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void run() {
		// The height becomes a fifth of the measured width, so a bar 250 px wide gets 50 px tall.
		rb_store_star.getLayoutParams().height = rb_store_star.getWidth() / 5;
	}
	
	@Override
	public void onLastItemVisible() { // 上拉刷新最后一条时的回调
		// More loading is offered only while the last reply was a full page.
		if (hasNext)
			plv.setLoadingMore(true);
	}
	
}
