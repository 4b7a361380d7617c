/*
 * Shows the commodities held in the shopping-car map as rows with plus/minus buttons inside the
 * ShoppingCar activity. getCount copies the map's values into list, and getView and control then
 * read rows from that copy by position. A click changes only the bean's selected number and the
 * row's views, then setAll rewrites the activity's total count, total price and settle button from
 * MyApplication's totals. The map itself is not added to or removed from here, so a row at 0 stays
 * listed.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.act.ShoppingCar;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.MySmartImageView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SelectedCommoditysAdapter extends BaseAdapter{
	Context context;
	ArrayList<CommodityBean> list;
	public SelectedCommoditysAdapter(){
		
	}
	public SelectedCommoditysAdapter(Context context) {
		this.context=context;
	}
	@Override
	public int getCount() {
		// The copy is rebuilt on every getCount, so rows follow the map's current value order;
		// control relies on getCount having run before rows are bound, as the list view does.
		list=new ArrayList<CommodityBean>(MyApplication.getShopping_car_commditys().values());
		return MyApplication.getShopping_car_commditys().size();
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
			convertView=LayoutInflater.from(context).inflate(R.layout.commoditys_item_shopping_car, null);
			holder=getHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		control(holder,position);
		return convertView;
	}
	private void control(ViewHolder h, int position) {
		h.position=position;
		String pict=list.get(position).getPicture();
		// as in the food list: a commodity without a picture clears what a recycled row showed
		if (pict==null||pict.equals("")) {
			h.picture.setImageDrawable(null);
		}
		else {
			h.picture.setUrl(pict);
		}
		h.name.setText(list.get(position).getcname());
		h.price.setText("￥"+list.get(position).getPrice());
		h.count.setText("月售"+(list.get(position).getNum()));
		// The selected number is stored as a string and parsed here; at 0 the minus button and
		// count are hidden, otherwise shown.
		int selectedNum=Integer.parseInt(list.get(position).getSelected_num());
		h.selected_count.setText(selectedNum+"");
		if (selectedNum==0) {
			h.minus.setVisibility(View.INVISIBLE);
			h.selected_count.setVisibility(View.INVISIBLE);
		} else {
			h.minus.setVisibility(View.VISIBLE);
			h.selected_count.setVisibility(View.VISIBLE);
		}
		h.plus.setOnClickListener(h);
		h.minus.setOnClickListener(h);
	}
	private ViewHolder getHolder(View v) {
		ViewHolder h=new ViewHolder();
		h.price=(TextView) v.findViewById(R.id.tv_price_shopping_car);
		h.selected_count=(TextView) v.findViewById(R.id.tv_count_plus_minus);
		h.minus=(ImageView) v.findViewById(R.id.ib_round_minus);
		h.plus=(ImageView) v.findViewById(R.id.ib_round_plus);
		h.count=(TextView) v.findViewById(R.id.tv_number);
		h.picture=(MySmartImageView) v.findViewById(R.id.iv_commodity_pic);
		h.name=(TextView) v.findViewById(R.id.tv_commodity_name);
		return h;
	}
	class ViewHolder implements View.OnClickListener{
		TextView count;
		int position;
		TextView name;
		TextView price;
		TextView selected_count;
		ImageView minus;
		ImageView plus;
		MySmartImageView picture;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_round_minus:
				plus_minus(-1);
			break;
			case R.id.ib_round_plus:
				plus_minus(+1);
			break;
			}
		}
		private void plus_minus(int delta) {
			// The bean is changed in place; the copy holds the same bean references as the map, so
			// MyApplication's totals see the new number.
			int newCount=Integer.parseInt(list.get(position).getSelected_num())+delta;
			list.get(position).setSelected_num(newCount+"");
			selected_count.setText(newCount+"");
			// Only the 0 and 1 boundaries change visibility; going from 2 to 3 leaves the views as
			// they are.
			if (newCount==0) {
				minus.setVisibility(View.INVISIBLE);
				selected_count.setVisibility(View.INVISIBLE);
			}
			else if (newCount==1) {
				minus.setVisibility(View.VISIBLE);
				selected_count.setVisibility(View.VISIBLE);
			}
			setAll();
			
		}
		private void setAll() {
			// The context must be a ShoppingCar, whose public fields are written directly.
			ShoppingCar shoppingCar=(ShoppingCar) context;
			shoppingCar.tv_commodity_count.setText(MyApplication.getAllSelectedCount()+"");
			shoppingCar.tv_price.setText("￥"+MyApplication.getAllPrice().toString());
			// The settle button is disabled when the total is below minPrice (compareTo gives -1)
			// or exactly zero; for example, with minPrice 20 a total of 15 disables it and a total
			// of 20 enables it with "结算".
			if (MyApplication.getAllPrice().compareTo(new BigDecimal(shoppingCar.minPrice+""))==-1||MyApplication.getAllPrice().compareTo(new BigDecimal("0"))==0) {
				shoppingCar.bt_settle_accounts.setText("商品总价不够起送，可重新选购");
				shoppingCar.bt_settle_accounts.setEnabled(false);
			}
			else {
				shoppingCar.bt_settle_accounts.setText("结算");
				shoppingCar.bt_settle_accounts.setEnabled(true);
			}
		} 
	}
}
