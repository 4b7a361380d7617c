/*
 * Shows the EstimateBean reviews passed in at construction as rows with a star rating, content,
 * date and a nickname that is masked when longer than five characters. Each newly inflated row's
 * holder is posted once to its rating bar, to size the bar's height after layout and rebind the
 * list.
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
import com.valsalix.store.bean.EstimateBean;

import java.util.ArrayList;

public class StoreEstimateAdapter extends BaseAdapter{
	Context context;
	ArrayList<EstimateBean> list;
	public StoreEstimateAdapter(Context context,ArrayList<EstimateBean> list) {
		this.context=context;
		this.list=list;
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
		ViewHolder holder;
		if (convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.item_estimate_takeout_store, null);
			holder=getViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		holder.position=position;
		control(holder);
		return convertView;
	}
	private void control(ViewHolder h) {
		// The star value is a string parsed as a float; a non-numeric value throws
		// NumberFormatException.
		h.rb_star_estimate.setRating(Float.parseFloat(list.get(h.position).getStar()));
		h.tv_estimate_content.setText(list.get(h.position).getContent());
		h.tv_estimate_time.setText(list.get(h.position).getDate());
		String name=list.get(h.position).getNickname();
		// Names of five characters or fewer are shown whole; longer ones keep only the first and
		// last character, so "abcdefg" becomes "a***g".
		if (name.length() <= 5) {
			h.tv_name.setText(name);
		} else {
			h.tv_name.setText(name.substring(0, 1) + "***" + name.substring(name.length() - 1));
		}
	}
	private ViewHolder getViewHolder(View v) {
		ViewHolder temp=new ViewHolder();
		temp.rb_star_estimate=(RatingBar) v.findViewById(R.id.rb_star_estimate);
		temp.tv_estimate_content=(TextView)v.findViewById(R.id.tv_estimate_content);
		temp.tv_estimate_time=(TextView)v.findViewById(R.id.tv_estimate_time);
		temp.tv_name=(TextView)v.findViewById(R.id.tv_name);
		// Posting runs the holder after the bar has been laid out, when getWidth returns its real
		// width instead of 0.
		temp.rb_star_estimate.post(temp);
		return temp;
	}
	class ViewHolder implements Runnable{
		int position;
		RatingBar rb_star_estimate;
		TextView tv_estimate_content;
		TextView tv_estimate_time;
		TextView tv_name;
		@Override
		public void run() {
			// Height is a fifth of the width, one star's width for five stars; a width of 250
			// gives 50, and notifyDataSetChanged makes the list lay out again with the new height.
			rb_star_estimate.getLayoutParams().height=rb_star_estimate.getWidth()/5;
			notifyDataSetChanged();
		}
		
	}
}
