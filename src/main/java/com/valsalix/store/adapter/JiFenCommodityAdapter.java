/*
 * Lists points-shop items from a static list, showing each item's picture, points cost and name.
 * getView reuses the row's tagged holder, stores the position in it, and control fills the views
 * from the list entry at that position.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.IntegralCommodityBean;
import com.valsalix.store.util.MySmartImageView;

import java.util.ArrayList;

/**
 * 积分商城商品编辑
 */
public class JiFenCommodityAdapter extends BaseAdapter{
	
	Context context;
	/**
	 * Static, so it is shared by every instance and filled by other code. getCount reads its size
	 * at each refresh.
	 */
	public static ArrayList<IntegralCommodityBean> list = new ArrayList<IntegralCommodityBean>();
	
	public JiFenCommodityAdapter(Context context) {
		this.context = context;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_integral_commodity, null);
			holder = getHolder(convertView);
			convertView.setTag(holder);
		}else holder = (ViewHolder) convertView.getTag();
		
		// control reads the list through the holder's position, so this field must be set before
		// the call.
		holder.position = position;
		
		control(holder);
		
		return convertView;
	}
	
	
	// 控制数据呈现
	private void control(ViewHolder h){
		h.siv_picture.setUrl(list.get(h.position).getPicture());
		h.tv_jifen.setText(list.get(h.position).getIntegra());
		h.tv_cname.setText(list.get(h.position).getName());
	}
	
	private ViewHolder getHolder(View v){
		ViewHolder t = new ViewHolder();
		t.siv_picture = (MySmartImageView)v.findViewById(R.id.siv_picture);
		t.tv_jifen = (TextView)v.findViewById(R.id.tv_jifen);
		t.tv_cname = (TextView)v.findViewById(R.id.tv_cname);
		return t;
	}
	class ViewHolder{
		MySmartImageView siv_picture;
		TextView tv_jifen;
		TextView tv_cname;
		int position;
	}
	
}
