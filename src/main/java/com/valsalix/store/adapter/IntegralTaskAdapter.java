package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.bean.TaskBean;

import java.util.ArrayList;

/**
 * Lists the points tasks from a static TaskBean list, one row per task, showing the task name, how
 * many times it was done and the points earned. The types array maps a numeric task id to its
 * label, and IntegralLogAdapter reuses it. Each call to getView inflates a fresh row.
 */
public class IntegralTaskAdapter extends BaseAdapter {

	/**
	 * Static, so every instance and every caller shares one list, and it outlives the adapter.
	 */
	public static ArrayList<TaskBean> list = new ArrayList<TaskBean>();
	Context context;
	/**
	 * Index 0 is an empty label. The id parsed from each bean picks the entry, so ids must be
	 * between 0 and 7.
	 */
	public static String [] types = {
		"",
		"下单","评价","分享","签到","反馈意见","邀请成功","商品兑换"
	};
	public IntegralTaskAdapter(Context context) {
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
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.item_integral_task_adapter, null);
		
		TextView tv_name,tv_ed,tv_times,tv_ci,tv_jifen;
		
		tv_name = (TextView)view.findViewById(R.id.tv_name);
		tv_ed = (TextView)view.findViewById(R.id.tv_ed);
		tv_times = (TextView)view.findViewById(R.id.tv_times);
		tv_ci = (TextView)view.findViewById(R.id.tv_ci);
		tv_jifen = (TextView)view.findViewById(R.id.tv_jifen);
		
		tv_name.setText(types[Integer.parseInt(list.get(position).getId())]);
		int type = Integer.parseInt(list.get(position).getId());
		int count = Integer.parseInt(list.get(position).getAmount());
		// A count of 0 shows "未完成" alone. Type 4 ("签到") with any count shows "已完成" without a
		// number. Other types show "已" plus the task label, then the count.
		if (count == 0) {
			tv_times.setText("未完成");
			tv_ci.setVisibility(View.GONE);
			tv_ed.setVisibility(View.GONE);
		}
		else if(type == 4){
			tv_ed.setText("已完成");
			tv_ci.setVisibility(View.GONE);
			tv_times.setVisibility(View.GONE);
		}
		else{
			tv_ed.setText("已"+types[Integer.parseInt(list.get(position).getId())]);
			tv_times.setText(list.get(position).getAmount());
		}
		tv_jifen.setText("  +"+list.get(position).getSum());
		return view;
	}
}
