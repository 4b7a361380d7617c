package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsalix.store.R;

/**
 * Shows a string array as a popup menu and paints the row at selectedPosition orange. onSelect
 * stores the chosen index and redraws. updateMenu swaps in new items and clears the highlight.
 */
public class MenuListAdapter extends BaseAdapter {

	Context context;
	String [] items;
	int selectedPosition = 0;
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public MenuListAdapter(Context context) {
		this.context = context;
	}
	
	public MenuListAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}
	
	public void updateMenu(String [] items){
		this.items = items;
		// -1 matches no row, so after a swap no item is highlighted until the next onSelect.
		onSelect(-1);
	}
	
	public void onSelect(int position){
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The one-argument constructor leaves items null, which shows an empty menu instead of
		// failing.
		return items==null? 0: items.length;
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
		
		// A fresh view is inflated each time, so only the selected row has its background set and
		// no other row needs resetting.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_text, null);
		((TextView)view).setText(items[position]);
		if (position == selectedPosition) {
			view.setBackgroundColor(context.getResources().getColor(R.color.orange));
		}
		return view;
	}
}
