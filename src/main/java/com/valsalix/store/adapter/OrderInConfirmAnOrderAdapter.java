/*
 * Lists the lines of the order being confirmed, reading name, quantity and price from
 * MyApplication's order list. Each call to getView inflates a new row, and the row made for
 * position 0 is also stored in the static aItem.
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
import com.valsalix.store.util.MyApplication;

/**
 * 确认订单界面订单内容编辑
 */
public class OrderInConfirmAnOrderAdapter extends BaseAdapter implements ListAdapter{

	Context context;
	/**
	 * Static, so it holds the most recently inflated first row across every instance until the
	 * next call for position 0 replaces it.
	 */
	public static View aItem;
	
	public OrderInConfirmAnOrderAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// The count comes from the shared order list at each refresh, so changes to that list show
		// after notifyDataSetChanged.
		return MyApplication.getOrderList().size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.order_jiesuan_item, null);
		TextView tv_count = (TextView)view.findViewById(R.id.tv_selected_count);
		TextView tv_name = (TextView)view.findViewById(R.id.tv_commodity_name);
		TextView tv_price = (TextView)view.findViewById(R.id.tv_commodity_price);
		
		tv_count.setText("数量"+MyApplication.getOrderList().get(position).getSelected_num());
		tv_price.setText("￥ "+MyApplication.getOrderList().get(position).getPrice());
		tv_name.setText(MyApplication.getOrderList().get(position).getcname());
		
		// The list view can call getView for position 0 more than once, for example to measure
		// rows. Each call overwrites aItem with the new view.
		if(position == 0)aItem = view;
		return view;
	}
	
	
}
