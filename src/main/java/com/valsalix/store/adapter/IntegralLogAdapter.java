/*
 * Fills an expandable list of points-log entries. Each inner list of LogBean is one group, and its
 * header shows the first ten characters of the first entry's creation date. One extra group after
 * the last shows a "pull up for earlier records" text with no children. Each child row shows a
 * signed point amount, the time part of the date and a type label taken from
 * IntegralTaskAdapter.types.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.LogBean;

import java.util.ArrayList;

// 积分记录ExpandableListView 的适配器

public class IntegralLogAdapter extends BaseExpandableListAdapter {

	/**
	 * Public and filled from outside. Every inner list must hold at least one entry, because
	 * getGroupView reads index 0 of it.
	 */
	public ArrayList<ArrayList<LogBean>> list = new ArrayList<ArrayList<LogBean>>();
	Context context;
	public IntegralLogAdapter(Context context) {
		this.context = context;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ViewHolder holder =null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_interal_log, null);
			holder = getHolder(convertView);
			convertView.setTag(holder);
		}else holder = (ViewHolder) convertView.getTag();
		
		control(holder, groupPosition, childPosition);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		// The extra trailing group at index list.size() has no backing list, so it reports zero
		// children instead of reading past the end.
		return groupPosition == list.size()?0:list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// One more than the number of date groups, which leaves room for the trailing hint row.
		return list.size()+1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A header view is inflated on every call, and convertView is never reused.
		TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.group_text_view, null);
		if (groupPosition == list.size()) {
			tv.setText("上拉查看更早记录");
			tv.setGravity(Gravity.CENTER);
		}
		else {
			// With a 19-character timestamp, the header takes characters 0 to 9 and the child row
			// in control takes the remaining 9 from index 10.
			tv.setText(list.get(groupPosition).get(0).getCreateDate().substring(0, 10));
			tv.setGravity(Gravity.LEFT);
		}
		return tv;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}
	
	// 控制数据及呈现
	private void control(ViewHolder h,int group,int child){
		// The entry's id is used as the record type and as an index into types, so it must parse
		// to a number from 0 to 7. Type 7, labelled "商品兑换", shows a minus sign, and all other
		// types show a plus.
		int type = Integer.parseInt(list.get(group).get(child).getId());
		if(type == 7)
			h.tv_count.setText("  -"+list.get(group).get(child).getIntegral());
		else h.tv_count.setText("  +"+list.get(group).get(child).getIntegral());
		
		h.tv_time.setText(list.get(group).get(child).getCreateDate().substring(10));
		h.tv_type.setText(IntegralTaskAdapter.types[type]);
	}
	
	private ViewHolder getHolder(View v){
		ViewHolder t = new ViewHolder();
		t.tv_count = (TextView)v.findViewById(R.id.tv_count);
		t.tv_time = (TextView)v.findViewById(R.id.tv_time);
		t.tv_type = (TextView)v.findViewById(R.id.tv_type);
			
		return t;
	}
	class ViewHolder{
		TextView tv_count,tv_type,tv_time;
	}
}
