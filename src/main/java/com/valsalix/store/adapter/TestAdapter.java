/*
 * Feeds a ViewPager one page per ad map. instantiateItem builds and attaches a page and returns
 * the page itself as the key, which isViewFromObject matches by identity and destroyItem removes
 * again. change swaps the backing list, and getCount reads whichever list is current.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valsalix.store.R;
import com.valsalix.store.act.WebShowAct;
import com.valsalix.store.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页广告轮播: one page per ad ("img" the picture, "url" opened in WebShowAct on a tap).
 */
public class TestAdapter extends PagerAdapter {
	Context context;
	/**
	 * Starts empty so getCount is 0 before the first change.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	public TestAdapter(Context context) {
		this.context = context;
	}

	public void change(ArrayList<HashMap<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Final so that each page's click listener opens that page's own url.
		final HashMap<String, String> ad = list.get(position);
		// Inflated with attachToRoot false and added just below, so the view joins the container
		// exactly once.
		View v = LayoutInflater.from(context).inflate(R.layout.guanggao_view, container, false);
		SmartImageView siv = (SmartImageView) v.findViewById(R.id.siv_gg);
		siv.setImageUrl2(ad.get("img"));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WebShowAct.class);
				intent.putExtra("url", ad.get("url"));
				context.startActivity(intent);
			}
		});
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
