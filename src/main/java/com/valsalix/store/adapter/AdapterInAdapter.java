/*
 * Shows the picture, quantity, price and name of each CommodityBean in the list given to the
 * constructor, one order-contents row per entry. getView reuses the ViewHolder stored in a
 * recycled row's tag, so findViewById runs only once per inflated row. Rows whose quantity or
 * price is the string "0" show only the name.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.image.SmartImageView;

import java.util.ArrayList;

/**
 * Row count comes straight from the list, which is held by reference, so changes made by the
 * caller show after the list view is next refreshed.
 */
public class AdapterInAdapter extends BaseAdapter implements ListAdapter {

	Context context;
	ArrayList<CommodityBean> list;
	public AdapterInAdapter(Context context, ArrayList<CommodityBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		
		// A new row gets its holder built and stored as the tag. A recycled row already carries
		// one, so the cast on the tag relies on every row coming from this method.
		ViewHolder holder = null;
		if (view == null) {
			
			 view = LayoutInflater.from(context).inflate(R.layout.order_contents_item_myorder, null);
			 holder = getHolder(view);
			 view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		 
		 // Both values are compared as strings, so "0" matches but "0.00" or "00" does not. A null
		 // quantity or price would throw here.
		 if ((list.get(position).getSelected_num().equals("0"))||(list.get(position).getPrice().equals("0")) ) {
				holder.iv_food_pic_order_contents_adapter.setVisibility(View.GONE);
				holder.tv_food_count_order_centents_adapter.setVisibility(View.GONE);
				holder.tv_food_price_order_contents_adapter.setVisibility(View.GONE);
			}else{
				holder.iv_food_pic_order_contents_adapter.setVisibility(View.VISIBLE);
				holder.tv_food_count_order_centents_adapter.setVisibility(View.VISIBLE);
				holder.tv_food_price_order_contents_adapter.setVisibility(View.VISIBLE);
				holder.iv_food_pic_order_contents_adapter.setImageUrl2(list.get(position).getPicture());
				holder.tv_food_count_order_centents_adapter.setText("数量："+list.get(position).getSelected_num());
				holder.tv_food_price_order_contents_adapter.setText("￥"+list.get(position).getPrice());
			}
		 

		
		// The name is set outside the branch, so every row shows it, including rows whose picture,
		// count and price are hidden.
		holder.tv_food_name_order_contents_adapter.setText(list.get(position).getcname());
		return view;
	}
	
	private ViewHolder getHolder(View v){
		ViewHolder temp = new ViewHolder();
		
		temp.iv_food_pic_order_contents_adapter = (SmartImageView)v.findViewById(R.id.iv_food_pic_order_contents_adapter);
		temp.tv_food_count_order_centents_adapter = (TextView)v.findViewById(R.id.tv_food_count_order_centents_adapter);
		temp.tv_food_name_order_contents_adapter = (TextView)v.findViewById(R.id.tv_food_name_order_contents_adapter);
		temp.tv_food_price_order_contents_adapter = (TextView)v.findViewById(R.id.tv_food_price_order_contents_adapter);
		
		return temp;
	}

	class ViewHolder{
		SmartImageView iv_food_pic_order_contents_adapter;
		TextView tv_food_name_order_contents_adapter;
		TextView tv_food_count_order_centents_adapter;
		TextView tv_food_price_order_contents_adapter;
		
	}
}
