/*
 * Fills the shop's item list from the shared commodity list in MyApplication and lets the user
 * change each item's selected quantity with plus and minus buttons. Each row's holder is also its
 * click listener and remembers the row position. A click updates the on-screen count, then setAll
 * changes the bean, adds it to or removes it from the shared shopping-car map keyed by id, and
 * redraws the total and order-button state on BianLiDianActivity. The constructor's cast means the
 * context must be that activity.
 */
package com.valsalix.store.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.act.BianLiDianActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.MySmartImageView;

import java.math.BigDecimal;

public class Commoditys_PinLiDianAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Kept as the concrete activity so that setAll can reach its tv_red_circle, tv_haicha,
	 * rl_money and send fields directly.
	 */
	BianLiDianActivity context;
	
	public Commoditys_PinLiDianAdapter(Context context) {
		this.context = (BianLiDianActivity) context;
	}
	
	@Override
	public int getCount() {
		return MyApplication.getCommoditys().size();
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
			
		 convertView = LayoutInflater.from(context).inflate(R.layout.commoditys_item_shopping_car, null);
		 holder = getViewHolder(convertView);
		 convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is refreshed on every bind, because a recycled holder would otherwise send
		// clicks to the item it showed before.
		holder.position = position;
		String pic = MyApplication.getCommoditys().get(position).getPicture();
		// An empty picture string shows the bundled placeholder drawable. A null string would
		// throw on equals.
		if(pic.equals("")){
			holder.commodity_pic.setImageResource(R.drawable.nopicture);
		}else
		holder.commodity_pic.setUrl(pic);
		holder.commodity_name.setText(MyApplication.getCommoditys().get(position).getcname());
		holder.commodity_price.setText("￥"+MyApplication.getCommoditys().get(position).getPrice());
		holder.commodity_number.setText("月售"+MyApplication.getCommoditys().get(position).getNum());
	
		
		// When the cart map already holds a bean with this id, that bean replaces the list entry
		// at this position. List and cart then share one object, so quantities chosen earlier
		// appear here and later changes reach both.
		if(MyApplication.getShopping_car_commditys().containsKey(MyApplication.getCommoditys().get(position).getId())){
			MyApplication.getCommoditys().set(position, MyApplication.getShopping_car_commditys().get(MyApplication.getCommoditys().get(position).getId()));
		}
		
		// selected_num is stored as text and parsed here. A non-numeric value throws
		// NumberFormatException.
		int selectedCount = Integer.parseInt(MyApplication.getCommoditys().get(position).getSelected_num());

		holder.selected_count.setText(selectedCount+"");
		// 两个减号隐藏与否
		if(selectedCount == 0){
			holder.minus.setVisibility(View.INVISIBLE);
			holder.selected_count.setVisibility(View.INVISIBLE);
		}else{
			holder.minus.setVisibility(View.VISIBLE);
			holder.selected_count.setVisibility(View.VISIBLE);
		}
		
		// The same holder is registered for both buttons, and onClick tells them apart by view id.
		holder.minus.setOnClickListener(holder);
		holder.plus.setOnClickListener(holder);
		
		return convertView;
	}
	
	class ViewHolder implements View.OnClickListener{
		TextView commodity_name;
		TextView commodity_price;
		TextView commodity_number;
		TextView selected_count;
		MySmartImageView commodity_pic;
		ImageView minus,plus;
		int position;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 减一
			case R.id.ib_round_minus:
				// The new count is read back from the TextView rather than from the bean, so the
				// label must always hold the bean's current number, which getView ensures by
				// setting it on every bind.
				int d_count = Integer.parseInt(selected_count.getText().toString())-1;
				selected_count.setText(d_count+"");
				if(d_count == 0){
					minus.setVisibility(View.INVISIBLE);
					selected_count.setVisibility(View.INVISIBLE);
				}
				setAll(-1);
				break;
				// 加1
			case R.id.ib_round_plus:
				int i_count = Integer.parseInt(selected_count.getText().toString())+1;
				selected_count.setText(i_count+"");
				if(i_count == 1){
					minus.setVisibility(View.VISIBLE);
					selected_count.setVisibility(View.VISIBLE);
				}
				setAll(+1);
				break;
			}
		}
		/**
		 * The parameter is the step, +1 or -1, not a count. After the bean changes, a count of 0
		 * drops the id from the cart, and a count equal to the step, such as 1 after a +1, puts
		 * the bean in. Other counts leave the cart as it is, since the shared bean object already
		 * carries the new value.
		 */
		private void setAll(int d_count) {
			MyApplication.getCommoditys().get(position).chang_selected_num(d_count);
			int count = Integer.parseInt(MyApplication.getCommoditys().get(position).getSelected_num());
			if(count == 0){
		
				MyApplication.getShopping_car_commditys().remove(MyApplication.getCommoditys().get(position).getId());
			}else if(count == d_count){
				
				MyApplication.getShopping_car_commditys().put(MyApplication.getCommoditys().get(position).getId(), MyApplication.getCommoditys().get(position));
			}
			BigDecimal all_price = MyApplication.getAllPrice();
			
			// The red badge is hidden when the cart total is exactly zero, and otherwise shows the
			// total in engineering notation.
			if(all_price.compareTo(new BigDecimal("0")) == 0){
				context.tv_red_circle.setVisibility(View.INVISIBLE);
			}else{
				context.tv_red_circle.setVisibility(View.VISIBLE);
				context.tv_red_circle.setText(MyApplication.getAllPrice().toEngineeringString());
			}
			// compareTo returns -1 when the total is below context.send. For example, with send 20
			// and a total of 15.5 the label reads "还差4.5元" and rl_money is disabled. A total of 20
			// or more turns the label into the enabled "下单" button.
			if(all_price.compareTo(new BigDecimal(context.send+"")) == -1){
				context.tv_haicha.setText("还差"+new BigDecimal(context.send+"").subtract(all_price).toString()+"元");
				context.tv_haicha.setTextColor(context.getResources().getColor(R.color.gray_menu_back));
				context.tv_haicha.setBackgroundDrawable(null);
				context.rl_money.setEnabled(false);
			}else{
				context.tv_haicha.setText("下单");
				context.tv_haicha.setTextColor(Color.WHITE);
				context.tv_haicha.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btncolor));
				context.rl_money.setEnabled(true);
			}
		}
		
	}
	private ViewHolder getViewHolder(View v){
		ViewHolder temp = new ViewHolder();
		
		temp.commodity_name = (TextView)v.findViewById(R.id.tv_commodity_name);
		temp.commodity_price = (TextView)v.findViewById(R.id.tv_price_shopping_car);
		temp.commodity_pic = (MySmartImageView) v.findViewById(R.id.iv_commodity_pic);
		temp.commodity_number = (TextView)v.findViewById(R.id.tv_number);
		temp.selected_count = (TextView)v.findViewById(R.id.tv_count_plus_minus);
		temp.plus = (ImageView)v.findViewById(R.id.ib_round_plus);
		temp.minus = (ImageView)v.findViewById(R.id.ib_round_minus);
		
		
		return temp;
		
	}
}
