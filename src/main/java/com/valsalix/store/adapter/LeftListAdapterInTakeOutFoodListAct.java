/*
 * Provides the left-hand category column of the takeaway list screen. It reads the activity's
 * leftMenuData list by reference and shows each entry's "name" value. The row at selectedPosition
 * is orange and shows two divider lines, and selectItem moves that highlight and redraws the list.
 * The first row also carries a fire icon.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.act.TakeOutFoodListActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 外卖列表左侧列表的适配器
 */
public class LeftListAdapterInTakeOutFoodListAct extends BaseAdapter {

	Context context;
	ArrayList<HashMap<String, String>> menuData;
	/**
	 * Starts at 0, so the first category is highlighted until selectItem is called.
	 */
	int selectedPosition;
	
	/**
	 * Leaves context and menuData unset. getCount and getView need both, so this form cannot back
	 * a list.
	 */
	public LeftListAdapterInTakeOutFoodListAct() {
		
	}
	
	public LeftListAdapterInTakeOutFoodListAct(Context context) {
		this.context = context;
		// The constructor's cast needs a TakeOutFoodListActivity. The list is shared, not copied,
		// so entries the activity adds later appear after notifyDataSetChanged.
		menuData = ((TakeOutFoodListActivity)context).leftMenuData;
	}
	
	public void selectItem(int position){
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return menuData.size();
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
		
		// Every row is inflated fresh, so the icon added to row 0 below cannot carry over to other
		// rows.
		View view = LayoutInflater.from(context).inflate(R.layout.left_food_list, null);
		TextView tv = (TextView)view.findViewById(R.id.tv_left_food_list_item);
		View line1 = view.findViewById(R.id.v_line1);
		View line2 = view.findViewById(R.id.v_line2);
		
		if(position == selectedPosition){
			tv.setTextColor(context.getResources().getColor(R.color.orange));
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		}else{
			tv.setTextColor(context.getResources().getColor(R.color.gray_text2));
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		}
		
		tv.setText(menuData.get(position).get("name"));
		if(position == 0){
			Drawable drawable = context.getResources().getDrawable(R.drawable.fire);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// here from its natural size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv.setCompoundDrawables(drawable, null, null, null);
		}
		return view;
	}

}
