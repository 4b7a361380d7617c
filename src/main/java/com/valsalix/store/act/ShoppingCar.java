/*
 * Shows the shopping cart as a list of chosen goods backed by MyApplication's shared cart map. A
 * footer holds the total price, the item count and the checkout button. The footer is inflated and
 * its views are bound before the adapter is set and the price checks run, so control depends on
 * getListFooter having filled those fields first. Checkout is enabled only when the cart total
 * reaches the store's minimum order amount, and it passes the discount values from the launching
 * intent on to ConfirmAnOrder. On destroy, goods whose selected count is "0" are dropped from the
 * shared map.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.adapter.SelectedCommoditysAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 购物车Activity
 */
public class ShoppingCar extends BaseActivity implements OnClickListener {
	
	LinearLayout ll_back;
	ListView lv_commoditys; // 购物车商品列表
	public Button bt_settle_accounts; // 结算按钮
	public TextView tv_price; // 选中项总价
	public TextView tv_commodity_count; // 选中项总件
	public int youhui; // 优惠金额
	public int man; // 满 钱
	public int minPrice; // (本店)最小起送金额
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //返回值表示:是否移除成功
		setContentView(R.layout.shoppingcart);
		init();
		control();
	}
	
	private void control() {
		ll_back.setOnClickListener(this);
		// getListFooter fills bt_settle_accounts, tv_price and tv_commodity_count, so it has to
		// run before the lines below touch them.
		lv_commoditys.addFooterView(getListFooter());
		lv_commoditys.setAdapter(new SelectedCommoditysAdapter(this));
		bt_settle_accounts.setOnClickListener(this);
		
		// compareTo returns -1 only when the total is strictly below minPrice. With minPrice 10, a
		// total of 9.50 disables checkout and a total of 10.00 enables it.
		if (MyApplication.getAllPrice().compareTo(new BigDecimal(minPrice+"")) == -1) { // 少于(本店)起送金额
			bt_settle_accounts.setEnabled(false);
		} else {
			bt_settle_accounts.setEnabled(true);
		}
		tv_price.setText("￥" + MyApplication.getAllPrice().toString());
		tv_commodity_count.setText(MyApplication.getAllSelectedCount()+"");
	}
	
	private View getListFooter() {
		View v = LayoutInflater.from(this).inflate(R.layout.commoditys_footer, null);
		bt_settle_accounts = (Button) v.findViewById(R.id.bt_settle_accounts);
		tv_price = (TextView) v.findViewById(R.id.tv_price);
		tv_commodity_count = (TextView) v.findViewById(R.id.tv_commodity_count);
		
		return v;
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back_shopping_car);
		lv_commoditys = (ListView) findViewById(R.id.lv_commoditys_shopping_car);
		youhui = getIntent().getIntExtra("youhui", 0);
		man = getIntent().getIntExtra("man", 0);
		minPrice = getIntent().getIntExtra("minPrice", 10); // 默认值：(本店)最小起送金额
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_settle_accounts: // 结算
			if (MyApplication.mustLogin(this)) {				
				Intent intent = new Intent(this, ConfirmAnOrder.class);
				intent.putExtra("youhui", youhui); // 优惠金额
				intent.putExtra("man", man); // 满 钱
				// Forwarded unchanged from this screen's own intent, and -1 when it was never
				// supplied.
				intent.putExtra("storePosition", getIntent().getIntExtra("storePosition", -1)); // (本店)在商家列表中的下标
				startActivity(intent);
			}
			break;

		case R.id.ll_back_shopping_car:
			MyApplication.killActivity(this);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The keys are copied into a separate list, so that removing from the map does not happen
		// while iterating the map's own key set.
		Set<String> set = MyApplication.getShopping_car_commditys().keySet();
		List<String> list = new ArrayList<String>();
		list.addAll(set);
		/** 选中数量为0时,删除该项 */
		for (String temp : list) {
			CommodityBean c = MyApplication.getShopping_car_commditys().get(temp);
			if (c.getSelected_num().equals("0"))
				MyApplication.getShopping_car_commditys().remove(temp);
		}
	}
}
