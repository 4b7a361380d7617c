/*
 * Lists the takeout stores held in MyApplication's shared list, returning the store bean and its
 * position from getItem and getItemId. getView picks each row's background from the store's
 * operating state, then control fills the name and state colours, logo, rating, distance, minimum
 * order, discount line, hours and monthly sales. Each newly inflated holder posts itself with a 20
 * ms delay to size its rating bar from the bar's width.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.MySmartImageView;

public class TakeOutStoreAdapter extends BaseAdapter{

	Context context;
	public TakeOutStoreAdapter(Context context) {
		this.context=context;
	}
	@Override
	public int getCount() {
		// The row count follows the shared list, so changes to it need notifyDataSetChanged before
		// rows are bound again.
		return MyApplication.getTakeOutList().size();
	}

	@Override
	public Object getItem(int position) {
		return MyApplication.getTakeOutList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.takeout_store_item, null);
			holder=getHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		//0:营业中
		//1:休息中
		int state=Integer.parseInt(MyApplication.getTakeOutList().get(position).getOperatingstate());
		//设置背景色
			switch (state) {
			case 0://营业中
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
				break;
			case 1://休息中
				convertView.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
				break;

			// States other than 0 and 1 leave the background untouched, so a recycled row keeps
			// its earlier colour.
			default:
				break;
			}
		control(holder,position);
		return convertView;
	}

	private void control(ViewHolder h, int position) {
		//0:营业中
		//1:休息中
		int state=Integer.parseInt(MyApplication.getTakeOutList().get(position).getOperatingstate());
		switch (state) {
		case 0://营业中
			h.tv_food_name.setTextColor(context.getResources().getColor(R.color.gray_text2));	
			h.tv_state.setText("营业中");
			h.tv_state.setTextColor(context.getResources().getColor(R.color.gray_text3));
			break;
		case 1://休息中
			h.tv_food_name.setTextColor(context.getResources().getColor(R.color.gray_text3));
			h.tv_state.setText("休息中");
			h.tv_state.setTextColor(context.getResources().getColor(R.color.orange));
			break;
		}  
		h.iv_img_take.setUrl(MyApplication.getTakeOutList().get(position).getLog());
		// The star string is parsed as a float for the rating bar.
		h.ratingBar1.setRating(Float.parseFloat(MyApplication.getTakeOutList().get(position).getStar()));
		h.tv_distance.setText("距离"+MyApplication.getTakeOutList().get(position).getDistance()+"米");
		h.tv_food_name.setText(MyApplication.getTakeOutList().get(position).getNickname());
		h.tv_min_take.setText(MyApplication.getTakeOutList().get(position).getQisong()+"元起送");
		// Both values are parsed as ints; a reduction of 0 shows "无优惠" whatever the threshold,
		// while full 30 and reduce 5 show "满30元减5元".
		int man=Integer.parseInt(MyApplication.getTakeOutList().get(position).getFull());
		int youhui=Integer.parseInt(MyApplication.getTakeOutList().get(position).getReduce());
		if (youhui==0) {
			h.tv_minus.setText("无优惠");
		}
		else {
			h.tv_minus.setText("满"+man+"元减"+youhui+"元");
		}
		h.tv_open_time.setText("营业时间"+MyApplication.getTakeOutList().get(position).getBusinessHours());
		h.tv_sell_count.setText("月售 " + MyApplication.getTakeOutList().get(position).getCouns());
	}

	private ViewHolder getHolder(View v) {
		ViewHolder temp=new ViewHolder();
		temp.iv_img_take=(MySmartImageView) v.findViewById(R.id.iv_img_take);
		temp.ratingBar1=(RatingBar) v.findViewById(R.id.ratingBar1);
		temp.tv_distance=(TextView) v.findViewById(R.id.tv_distance);
		temp.tv_food_name=(TextView) v.findViewById(R.id.tv_food_name);
		temp.tv_min_take=(TextView) v.findViewById(R.id.tv_min_take);
		temp.tv_minus=(TextView) v.findViewById(R.id.tv_minus);
		temp.tv_open_time=(TextView) v.findViewById(R.id.tv_open_time);
		temp.tv_sell_count=(TextView) v.findViewById(R.id.tv_sell_count);
		temp.tv_state=(TextView) v.findViewById(R.id.tv_state);
		// The 20 ms delay lets the bar be laid out first, so run reads a real width.
		temp.ratingBar1.postDelayed(temp, 20);
		return temp;
	}
	class ViewHolder implements Runnable{
		//store_img;
		MySmartImageView iv_img_take;
		RatingBar ratingBar1;
		//distance;
		TextView tv_distance;
		//food_name;
		TextView tv_food_name;
		//min_take;
		TextView tv_min_take;
		TextView tv_minus;
		//open_time;
		TextView tv_open_time;
		//sell_count;
		TextView tv_sell_count;
		//state;
		TextView tv_state;
		@Override
		public void run() {
			// A bar 200 pixels wide gets a height of 40, and notifyDataSetChanged makes the list
			// lay out again with it.
			ratingBar1.getLayoutParams().height=ratingBar1.getWidth()/5;
			notifyDataSetChanged();
		}
	}

}
