/*
 * Home-screen fragment that starts two server requests in its constructor, before any view exists:
 * one for points-mall items (queryFou with type 1) and one for ads (queryAdv). Each response is
 * parsed into a field and announced to mhandler. control() draws any data already present when the
 * view is built, and mhandler draws data that arrives after the views exist. The ads feed a
 * looping ViewPager: the list is padded with copies of the last and first ads, onPageSelected
 * jumps off those copies, the dots follow the real page, and viewHandler advances the pager after
 * autoChangeTime ms. Text and tile clicks open other activities.
 */
package com.valsalix.store.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.act.BianLiDianActivity;
import com.valsalix.store.act.JiFenActivity;
import com.valsalix.store.act.TakeOutActivity;
import com.valsalix.store.adapter.TestAdapter;
import com.valsalix.store.image.SmartImageView;
import com.valsalix.store.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends Fragment implements View.OnClickListener {

	private ArrayList<HashMap<String, String>> adList;
	private ViewPager viewpager;
	private TestAdapter adapter;
	private LinearLayout viewGroup;
	private ImageView dot;
	private ImageView[] dots;
	/**
	 * Delay in ms between automatic advances. It is rescheduled on every real page selection, so a
	 * manual swipe restarts the full 7000 ms wait.
	 */
	private int autoChangeTime = 7000;
	Context context;
	FrameLayout ll_vf;
	TextView tv_jifeng, tv_pianli,// 便利点
			tv_takeout,// 外卖
			tv_jifeng_title// 积分
	;
	LinearLayout ll_jifen_commodity1, ll_jifen_commodity2,
			ll_jifen_commodity3, ll_jifen_commodity4;
	/* 网络数据返回后刷新界面: 0-积分商品, 1-广告轮播 */
	private Handler mhandler = new Handler() {
		// what 0 follows parsed commodities and what 1 follows a built adList. The null checks on
		// coivs and viewpager skip drawing until findView has run; control() draws the data later
		// instead.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					if (coivs != null)
						setCommoditys();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				if (viewpager != null)
					initViewPager();
			default:
				break;
			}
		}
	};

	public IndexFragment() {
		// Both requests start when the object is constructed, so they run alongside onCreate and
		// onCreateView. Their callbacks only fill fields and post messages.
		initCommodity();
		getImageUrl();
	}

	ViewPager.OnPageChangeListener myOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Page 0 and the last page hold the wrapped copies. For example, with a count of 5,
			// landing on page 0 jumps silently to page 3, and landing on page 4 jumps to page 1.
			if (adapter.getCount() > 0 && position == 0) {
				viewpager.setCurrentItem(adapter.getCount() - 2, false);
			} else if (adapter.getCount() > 0
					&& position == (adapter.getCount() - 1)) {
				viewpager.setCurrentItem(1, false);
			} else {
				// 设置当前的点
				setCurDot(position);
				// 每次设置一个新的任务
				viewHandler.removeCallbacks(runnable);
				viewHandler.postDelayed(runnable, autoChangeTime);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is set in initDot to i + 1, which is the pager index of the i-th real ad.
			int position = (Integer) view.getTag();
			setCurView(position);
		}
	};

	private Runnable runnable;

	@SuppressLint("HandlerLeak")
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.what;
			setCurView(position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.index_store_main_act, null);
		findView(v);
		control();
		return v;
	}

	/** The carousel stops turning with its view; a new view (control) starts it again. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewHandler.removeCallbacksAndMessages(null);
	}

	private void control() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll_vf
				.getLayoutParams();
		// Sets the banner height to half the screen width, which gives a 2:1 area whatever the
		// device.
		lp.height = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() / 2;

		// This covers data that arrived before the view existed. Data that arrives afterwards
		// reaches the screen through mhandler.
		if (commodities != null) {
			try {
				setCommoditys();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (adList != null) {
			initViewPager();
		}

		tv_pianli.setOnClickListener(this);
		tv_takeout.setOnClickListener(this);
		tv_jifeng.setOnClickListener(this);

		ll_jifen_commodity1.setOnClickListener(this);
		ll_jifen_commodity2.setOnClickListener(this);
		ll_jifen_commodity3.setOnClickListener(this);
		ll_jifen_commodity4.setOnClickListener(this);

	}

	/**
	 * Fills only slots 0 to 2. The fourth slot found in findView keeps whatever its layout shows.
	 */
	private void setCommoditys() throws JSONException {
		for (int i = 0; i < 3; i++) {
			coivs[i].setImageUrl2(commodities.get(i).get("picture"));
			cotvcounts[i].setText(commodities.get(i).get("integra"));
			cname[i].setText(commodities.get(i).get("name"));
		}
	}

	private TextView[] cotvcounts;
	private SmartImageView[] coivs;
	private TextView[] cname;

	private void initCommodity() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("type", "1");
		client.post(MyApplication.BASE_URL + "phonePublic/queryFou", rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						try {
							JSONArray list = json.getJSONArray("mallList");
							// With fewer than three items, commodities stays null and no message
							// is sent, so the tiles keep their layout content. Only the first
							// three items are used, even when the server sends more.
							if (list.length() >= 3) {
								commodities = new ArrayList<HashMap<String, String>>();
								for (int i = 0; i < 3; i++) {
									HashMap<String, String> temp = new HashMap<String, String>();
									temp.put("picture", list.getJSONObject(i)
											.getString("picture"));
									temp.put("integra", list.getJSONObject(i)
											.getString("integra"));
									temp.put("name", list.getJSONObject(i)
											.getString("name"));
									commodities.add(temp);
								}
								mhandler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private ArrayList<HashMap<String, String>> commodities;

	private void initViewPager() {
		// A new adapter on each call replaces the old pages, so a repeat call rebuilds the
		// carousel.
		adapter = new TestAdapter(getActivity());
		viewpager.setAdapter(adapter);
		adapter.change(adList);
		adapter.notifyDataSetChanged();
		initDot();
		// Page 1 is the first real ad, because page 0 is the copy of the last ad.
		viewpager.setCurrentItem(1, false);
		viewpager.setOnPageChangeListener(myOnPageChangeListener);
		runnable = new Runnable() {
			@Override
			public void run() {
				// From the last real page, count - 2, the next page is the copy of the first ad,
				// which onPageSelected turns into page 1. current wraps to 0 only when the pager
				// already sits on count - 1.
				int current = viewpager.getCurrentItem() + 1;
				// 判断当前是不是已经到了最后一页
				if (current >= adapter.getCount()) {
					current = 0;// 如果是,那么现在的item改为第0个
				}
				viewHandler.sendEmptyMessage(current);
			}
		};
		// Only the first advance is posted here. Later ones come from onPageSelected, which posts
		// the runnable again after each page change.
		viewHandler.postDelayed(runnable, autoChangeTime);
	}

	/* 初始化点的集合 */
	private void initDot() {
		viewGroup.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
		layoutParams.setMargins(4, 3, 4, 3);
		if (adapter.getCount() != 0) {
			// The count minus the two wrapped copies, so a count of 5 gives 3 dots. With a count
			// of 0 no dots are built.
			dots = new ImageView[adapter.getCount() - 2];
			for (int i = 0; i < dots.length; i++) {
				dot = new ImageView(context);
				dot.setLayoutParams(layoutParams);
				dots[i] = dot;
				dots[i].setTag(i + 1);
				dots[i].setOnClickListener(onClick);
				if (i == 0) {
					dots[i].setBackgroundResource(R.drawable.dotc);
				} else {
					dots[i].setBackgroundResource(R.drawable.dotn);
				}
				viewGroup.addView(dots[i]);
			}
		}

	}

	/* 当前显示那个界面 */
	private void setCurView(int position) {
		// Both dot clicks and timer messages come through here. Unlike the silent jumps in
		// onPageSelected, this change scrolls smoothly.
		if (position < 0 || position > adapter.getCount()) {
			return;
		}
		viewpager.setCurrentItem(position);
	}

	/* 实现设置点的集合 */
	private void setCurDot(int position) {
		// Maps the copy pages to the real ones, then lights dot position - 1. For example, page 2
		// lights dots[1] and page 0 of a 5-page pager lights dots[2].
		if (position == 0) {
			position = adapter.getCount() - 2;
		} else if (position == adapter.getCount() - 1) {
			position = 1;
		}
		for (int i = 0; i < dots.length; i++) {
			if (position - 1 == i) {
				dots[i].setBackgroundResource(R.drawable.dotc);
			} else {
				dots[i].setBackgroundResource(R.drawable.dotn);
			}
		}
	}

	private void getImageUrl() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(MyApplication.BASE_URL + "phonePublic/queryAdv",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						try {
							JSONArray list = json.getJSONArray("advList");
							// adList becomes [last, every ad, first]. An empty advList gives an empty
							// adList, and message 1 is still sent.
							adList = new ArrayList<HashMap<String, String>>();
							// For ads A, B and C this builds [C, A, B, C, A]. The leading C is
							// what shows when swiping back from A.
							if (list.length() > 0) {
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put(
										"url",
										list.getJSONObject(list.length() - 1)
												.getString("url"));
								temp.put(
										"img",
										list.getJSONObject(list.length() - 1)
												.getString("img"));
								adList.add(temp);
							}
							for (int i = 0; i < list.length(); i++) {
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put("url", list.getJSONObject(i)
										.getString("url"));
								temp.put("img", list.getJSONObject(i)
										.getString("img"));
								adList.add(temp);
							}
							if (list.length() > 0) {
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put("url", list.getJSONObject(0)
										.getString("url"));
								temp.put("img", list.getJSONObject(0)
										.getString("img"));
								adList.add(temp);
							}
							mhandler.sendEmptyMessage(1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// On failure adList stays null, and control() skips building the carousel.
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}
				});

	}

	private void findView(View v) {
		viewGroup = (LinearLayout) v.findViewById(R.id.viewGroup);
		viewpager = (ViewPager) v.findViewById(R.id.viewpager);
		ll_vf = (FrameLayout) v.findViewById(R.id.ll_takeout_image_show);
		tv_jifeng = (TextView) v.findViewById(R.id.tv_jifeng_title);
		tv_pianli = (TextView) v.findViewById(R.id.tv_pianlidian);
		tv_takeout = (TextView) v.findViewById(R.id.tv_take_out);

		ll_jifen_commodity1 = (LinearLayout) v
				.findViewById(R.id.ll_jifen_commodity1);
		ll_jifen_commodity2 = (LinearLayout) v
				.findViewById(R.id.ll_jifen_commodity2);
		ll_jifen_commodity3 = (LinearLayout) v
				.findViewById(R.id.ll_jifen_commodity3);
		ll_jifen_commodity4 = (LinearLayout) v
				.findViewById(R.id.ll_jifen_commodity4);

		// Each array has four slots in layout order. setCommoditys reads the first three by the
		// same index as the parsed list.
		coivs = new SmartImageView[4];
		coivs[0] = (SmartImageView) v.findViewById(R.id.ImageView01);
		coivs[1] = (SmartImageView) v.findViewById(R.id.ImageView02);
		coivs[2] = (SmartImageView) v.findViewById(R.id.ImageView03);
		coivs[3] = (SmartImageView) v.findViewById(R.id.ImageView04);

		cotvcounts = new TextView[4];
		cotvcounts[0] = (TextView) v.findViewById(R.id.TextView01);
		cotvcounts[1] = (TextView) v.findViewById(R.id.TextView02);
		cotvcounts[2] = (TextView) v.findViewById(R.id.TextView03);
		cotvcounts[3] = (TextView) v.findViewById(R.id.TextView04);

		cname = new TextView[4];
		cname[0] = (TextView) v.findViewById(R.id.tv_cname1);
		cname[1] = (TextView) v.findViewById(R.id.tv_cname2);
		cname[2] = (TextView) v.findViewById(R.id.tv_cname3);
		cname[3] = (TextView) v.findViewById(R.id.tv_cname4);
	}

	float xDown, yDown;
	long timeDown;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pianlidian:
			startActivity(new Intent(getActivity(), BianLiDianActivity.class));
			break;
		case R.id.tv_take_out:
			startActivity(new Intent(getActivity(), TakeOutActivity.class));
			break;
		case R.id.tv_jifeng_title:
		case R.id.ll_jifen_commodity1:
		case R.id.ll_jifen_commodity2:
		case R.id.ll_jifen_commodity3:
		case R.id.ll_jifen_commodity4:
			// The points title and all four tiles open JiFenActivity, but only when
			// MyApplication.mustLogin returns true.
			if (MyApplication.mustLogin(getActivity())) {
				Intent intent = new Intent(getActivity(), JiFenActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
}
