/*
 * Shows every commodity in MyApplication's shared commodity list as a row with a picture, name,
 * price, monthly sales and plus/minus controls for the selected count. getView reuses the row's
 * holder, stores the current position in it and lets control refill every view, because a recycled
 * row still shows the previous commodity. Each holder is also the click listener for its two
 * buttons: a click updates the shown count, then setAll changes the commodity bean, adds it to or
 * removes it from the shopping-car map keyed by commodity id, and calls the activity's set().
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
import com.valsalix.store.act.TakeOutFoodListActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;
import com.valsalix.store.util.MySmartImageView;

public class RightListAdapterInTakeOutFoodListAct extends BaseAdapter{
	TakeOutFoodListActivity context;
	public RightListAdapterInTakeOutFoodListAct(Context context){
		// The cast means this adapter can only be built with a TakeOutFoodListActivity; any other
		// context throws ClassCastException here, and setAll later needs this activity to call
		// set().
		this.context=(TakeOutFoodListActivity) context;
	}
	@Override
	public int getCount() {
		// The row count follows the shared list directly, so whoever changes that list must call
		// notifyDataSetChanged before the list view asks for rows again.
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
		ViewHolder holder;
		if (convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.right_item, null);
			holder=getHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		// The position must be rewritten on every bind, because a recycled row's holder is reused
		// and its click handler finds the commodity by this index.
		holder.position=position;
		control(holder,position);
		return convertView;
	}
	private void control(ViewHolder h, int position) {
		String pict=MyApplication.getCommoditys().get(position).getPicture();
		// A commodity without a picture clears the drawable, so a recycled row does not keep
		// showing the previous commodity's image.
		if (pict==null||pict.equals("")) {
			h.iv_food_pic.setImageDrawable(null);
		}
		else {
			h.iv_food_pic.setUrl(MyApplication.getCommoditys().get(position).getPicture());
		}
		h.tv_food_name.setText(MyApplication.getCommoditys().get(position).getcname());
		h.tv_food_price.setText("￥ "+MyApplication.getCommoditys().get(position).getPrice());
		h.tv_sell_count.setText("月售"+MyApplication.getCommoditys().get(position).getNum());
		// The cart map is keyed by commodity id, and the shown count comes from the cart entry;
		// for example, an entry whose selected number is "2" shows the minus button and the text
		// 2.
		if (MyApplication.getShopping_car_commditys().containsKey(MyApplication.getCommoditys().get(position).getId())) {
			//包含此商品说明选中了，并且选中数量一定大于0
			CommodityBean  selected=MyApplication.getShopping_car_commditys().get(MyApplication.getCommoditys().get(position).getId());
			int snum=Integer.parseInt(selected.getSelected_num());
			if (snum>0) {
				h.ib_round_minus.setVisibility(View.VISIBLE);
				h.tv_count_plus_minus.setVisibility(View.VISIBLE);
			}
			else {
				h.ib_round_minus.setVisibility(View.INVISIBLE);
				h.tv_count_plus_minus.setVisibility(View.INVISIBLE);
			}
			h.tv_count_plus_minus.setText(selected.getSelected_num());
		}
		else {
			//没选中时把他隐藏
			h.ib_round_minus.setVisibility(View.INVISIBLE);
			h.tv_count_plus_minus.setVisibility(View.INVISIBLE);
			// This "0" matters because onClick parses the count text; pressing plus then turns 0
			// into 1.
			h.tv_count_plus_minus.setText("0");
		}
		h.ib_round_minus.setOnClickListener(h);
		h.ib_round_plus.setOnClickListener(h);
	}
	private ViewHolder getHolder(View v) {
		ViewHolder temp=new ViewHolder();
		temp.iv_food_pic=(MySmartImageView) v.findViewById(R.id.iv_food_pic);
		temp.tv_count_plus_minus=(TextView) v.findViewById(R.id.tv_count_plus_minus);
		temp.tv_food_name=(TextView) v.findViewById(R.id.tv_food_name);
		temp.tv_food_price=(TextView) v.findViewById(R.id.tv_food_price);
		temp.tv_sell_count=(TextView) v.findViewById(R.id.tv_sell_count);
		temp.ib_round_minus=(ImageView) v.findViewById(R.id.ib_round_minus);
		temp.ib_round_plus=(ImageView) v.findViewById(R.id.ib_round_plus);

		return temp;
	}
	class ViewHolder implements View.OnClickListener{
		int position;
		//food_pic;
		MySmartImageView iv_food_pic;
		//return_count;
		TextView tv_count_plus_minus;
		//food_name;
		TextView tv_food_name;
		//food_price;
		TextView tv_food_price;
		//synthesize_sell_number;
		TextView tv_sell_count;
		//减
		ImageView ib_round_minus;
		//加
		ImageView ib_round_plus;
		@Override
		public void onClick(View view) {
			int id=view.getId();
			switch (id) {
			case R.id.ib_round_minus:
				// The new count is read from the TextView rather than the bean, so that text must
				// always hold an integer string or parseInt throws NumberFormatException.
				int count=Integer.parseInt(tv_count_plus_minus.getText().toString())-1;
				if (count==0) {
					tv_count_plus_minus.setVisibility(View.INVISIBLE);
					ib_round_minus.setVisibility(View.INVISIBLE);
				}
				tv_count_plus_minus.setText(count+"");
				setAll(-1);
			break;
			case R.id.ib_round_plus:
				int plus=Integer.parseInt(tv_count_plus_minus.getText().toString())+1;
				// A result of 1 means the first unit was just chosen, so the hidden minus button
				// and count are revealed.
				if (plus==1) {
					tv_count_plus_minus.setVisibility(View.VISIBLE);
					ib_round_minus.setVisibility(View.VISIBLE);
				}
				tv_count_plus_minus.setText(plus+"");
				setAll(1);
			break;
			}
		}
		private void setAll(int d_count) {
			// The bean's selected number moves by the delta first; the resulting count then
			// decides the map: at 1 the list's bean itself is put under its id, at 0 it is
			// removed, and any other count leaves the existing entry, which is that same bean.
			MyApplication.getCommoditys().get(position).chang_selected_num(d_count);
			int count=Integer.parseInt(MyApplication.getCommoditys().get(position).getSelected_num());
			if (count==0) {
				MyApplication.getShopping_car_commditys().remove(MyApplication.getCommoditys().get(position).getId());
			}
			else if (count==1) {
				MyApplication.getShopping_car_commditys().put(MyApplication.getCommoditys().get(position).getId(), MyApplication.getCommoditys().get(position));
			}
			// set() is called only after the bean and the cart map both hold the new state.
			context.set();
		}
	}
		
}
