/*
 * Turns a list of food search hits into list rows, each showing the food and the store it comes
 * from. getView inflates takeout_store_item2 only when no recycled row is handed in, and keeps the
 * row's views in a ViewHolder tag, so scrolling reuses rows without calling findViewById again.
 * Every field is rewritten on each call, so nothing from a row's earlier item shows through.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.SearchTakeOutStoreFoodBean;
import com.valsalix.store.util.MySmartImageView;

import java.util.ArrayList;

/**
 * 外卖搜索结果的商品: picture, name, price, the store (with "休息中" when closed) and its distance.
 */
public class SearchTakeOutStoreFoodAdapter extends BaseAdapter {
	Context context;
	ArrayList<SearchTakeOutStoreFoodBean> list;

	public SearchTakeOutStoreFoodAdapter(Context context, ArrayList<SearchTakeOutStoreFoodBean> list) {
		this.context = context;
		// Keeps the caller's list itself, so changes to it appear once the list view refreshes.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.takeout_store_item2, null);
			h = new ViewHolder();
			h.iv_food_pic = (MySmartImageView) convertView.findViewById(R.id.iv_food_pic);
			h.tv_food_name = (TextView) convertView.findViewById(R.id.tv_food_name);
			h.tv_food_price = (TextView) convertView.findViewById(R.id.tv_food_price);
			h.tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
			h.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		SearchTakeOutStoreFoodBean b = list.get(position);
		h.iv_food_pic.setImageUrl2(b.getPicture());
		h.tv_food_name.setText(b.getCname());
		h.tv_food_price.setText("￥" + b.getPrice());
		// Only the exact string "1" marks a closed store; null or any other state appends nothing.
		h.tv_store_name.setText(b.getNickname() + ("1".equals(b.getOperatingstate()) ? "(休息中)" : ""));
		h.tv_distance.setText("距离" + b.getDistance() + "米");
		return convertView;
	}

	class ViewHolder {
		MySmartImageView iv_food_pic;
		TextView tv_food_name, tv_food_price, tv_store_name, tv_distance;
	}
}
