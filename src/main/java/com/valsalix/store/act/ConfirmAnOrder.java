/*
 * Collects the chosen goods, the receiver, phone, address and payment for one order, then posts
 * them to the server. init reads youhui, man and storePosition from the intent and takes bid from
 * the shared take-out list. control fills the form from MyApplication.uib and wires the listeners.
 * getAmount re-prices from the shared data each time it is asked, so the shown total and the sent
 * amount both follow the checkbox. On success the shared cart and order list are emptied and
 * MyOrderActivity takes over.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.OrderInConfirmAnOrderAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.util.MyApplication;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单: the cart's goods, receiver, phone, address and payment (货到付款 "4", or 余额 "1",
 * which gets the store's 满man减youhui discount), sent to phoneOrder/addOrder.
 */
public class ConfirmAnOrder extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	LinearLayout ll_back;
	ListView lv_order;
	TextView tv_store_name, tv_youhui, tv_all_price;
	EditText et_user_name_confirm, et_telephone, et_address;
	CheckBox cb_yue; // 选中:余额支付, 否则货到付款
	Button btn_order_ok;
	/**
	 * Both come from the intent and default to 0, which getAmount and the discount label read as
	 * no discount.
	 */
	int youhui, man; // 优惠金额, 满 钱
	String bid; // 外卖商家id, 便利店为""

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmanorder);
		// init must run before control, because control reads the views, youhui and man that init
		// sets.
		init();
		control();
	}

	private void init() {
		ll_back = fll(R.id.ll_back);
		lv_order = flv(R.id.lv_order);
		tv_store_name = ftv(R.id.tv_store_name);
		tv_youhui = ftv(R.id.tv_youhui);
		tv_all_price = ftv(R.id.tv_all_price);
		et_user_name_confirm = fet(R.id.et_user_name_confirm);
		et_telephone = fet(R.id.et_telephone);
		et_address = fet(R.id.et_address);
		cb_yue = fcb(R.id.cb_yue);
		btn_order_ok = fbtn(R.id.btn_order_ok);
		youhui = getIntent().getIntExtra("youhui", 0);
		man = getIntent().getIntExtra("man", 0);
		// -1 is both the default and the convenience-store marker, so an intent without
		// storePosition orders from the convenience store; any other value must be a valid index
		// into MyApplication.getTakeOutList() or get throws.
		int storePosition = getIntent().getIntExtra("storePosition", -1);
		if (storePosition == -1) {
			bid = "";
			tv_store_name.setText("便利店");
		} else {
			bid = MyApplication.getTakeOutList().get(storePosition).getBid();
			tv_store_name.setText(MyApplication.getTakeOutList().get(storePosition).getNickname());
		}
	}

	private void control() {
		MyApplication.inflateOrderList();
		lv_order.setAdapter(new OrderInConfirmAnOrderAdapter(this));
		tv_youhui.setText(youhui == 0 ? "无优惠" : "满" + man + "元减" + youhui + "元(在线支付专享)");
		// MyApplication.uib must be set (a logged-in user); with it null these lines throw a
		// NullPointerException.
		et_user_name_confirm.setText(MyApplication.uib.getConsignee());
		et_telephone.setText(MyApplication.uib.getPhonenum());
		et_address.setText(MyApplication.uib.getHomeaddress());
		cb_yue.setText("余额支付(余额￥" + MyApplication.uib.getBalance() + ")");
		cb_yue.setOnCheckedChangeListener(this);
		ll_back.setOnClickListener(this);
		btn_order_ok.setOnClickListener(this);
		showAmount();
	}

	/** 应付金额: the total, less youhui when paid by balance and the total reaches man */
	private BigDecimal getAmount() {
		BigDecimal all = MyApplication.getAllPrice();
		// Example: a total of 35 with man 30 and youhui 5, balance checked, gives 30; a total of
		// 25 stays 25, and 35 paid on delivery stays 35. Because of the >=, a total exactly equal
		// to man already qualifies.
		if (cb_yue.isChecked() && youhui > 0 && all.compareTo(new BigDecimal(man)) >= 0) {
			return all.subtract(new BigDecimal(youhui));
		}
		return all;
	}

	private void showAmount() {
		tv_all_price.setText("￥" + getAmount().toPlainString());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Re-prices on every toggle, because the discount depends on the payment choice.
		showAmount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		case R.id.btn_order_ok:
			String name = et_user_name_confirm.getText().toString();
			String phone = et_telephone.getText().toString();
			String address = et_address.getText().toString();
			// Priced once here so the balance check and the request use the same figure.
			BigDecimal amount = getAmount();
			// The checks run in order and only the first failing one is shown; nothing is sent
			// until all pass.
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入收货人", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
			} else if (!phone.matches("^1\\d{10}$")) {
				Toast.makeText(this, "联系电话不合法", Toast.LENGTH_SHORT).show();
			} else if (address.length() == 0) {
				Toast.makeText(this, "请确认收货地址！", Toast.LENGTH_SHORT).show();
			} else if (cb_yue.isChecked()
					&& new BigDecimal(MyApplication.uib.getBalance()).compareTo(amount) < 0) {
				// Compares against the discounted amount, so a balance of 30 covers the 35-less-5
				// example; the balance string must be numeric or new BigDecimal throws
				// NumberFormatException.
				Toast.makeText(this, "余额不足", Toast.LENGTH_SHORT).show();
			} else {
				// "1" is sent for balance payment and "4" for cash on delivery, with the amount
				// checked above.
				commitOrder(name, phone, address, cb_yue.isChecked() ? "1" : "4", amount);
			}
			break;
		default:
			break;
		}
	}

	private void commitOrder(String name, String phone, String address, final String payment,
			final BigDecimal amount) {
		// Each chosen item becomes one JSON object; the whole array goes out as a string in the
		// goods parameter.
		JSONArray goods = new JSONArray();
		try {
			for (CommodityBean c : MyApplication.getOrderList()) {
				JSONObject jo = new JSONObject();
				jo.put("commodityId", c.getId());
				jo.put("name", c.getcname());
				jo.put("commodityNum", c.getSelected_num());
				jo.put("price", c.getPrice());
				jo.put("picture", c.getPicture());
				goods.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("userId", MyApplication.uib.getUserid());
		rp.put("bid", bid);
		rp.put("receipt", name);
		rp.put("number", phone);
		rp.put("address", address);
		rp.put("payment", payment);
		rp.put("amount", amount.toPlainString());
		rp.put("counts", MyApplication.getAllSelectedCount() + "");
		rp.put("goods", goods.toString());
		ahc.post(MyApplication.BASE_URL + "phoneOrder/addOrder", rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// A response without an int message throws JSONException, which is only
					// printed; a code other than 0, 1 or 2 shows no toast, though the dialog is
					// already gone.
					switch (response.getInt("message")) {
					case 0:
						Toast.makeText(ConfirmAnOrder.this, "提交成功", Toast.LENGTH_SHORT).show();
						if (payment.equals("1")) {
							// The balance is lowered locally by the amount sent, so screens
							// reading uib show it without a new fetch; cash on delivery leaves it
							// alone.
							MyApplication.uib.setBalance(new BigDecimal(MyApplication.uib.getBalance())
									.subtract(amount).toPlainString());
						}
						// the goods lists share these beans: their counts go back to 0
						for (CommodityBean c : MyApplication.getShopping_car_commditys().values()) {
							c.setSelected_num("0");
						}
						// Cleared only after the counts are reset, since the loop above walks
						// these very values.
						MyApplication.getShopping_car_commditys().clear();
						MyApplication.getOrderList().clear();
						startActivity(new Intent(ConfirmAnOrder.this, MyOrderActivity.class));
						MyApplication.killActivity(ConfirmAnOrder.this);
						break;
					case 1:
						Toast.makeText(ConfirmAnOrder.this, "提交失败", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(ConfirmAnOrder.this, "余额不足", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				// The form keeps its contents, so the order can be sent again.
				Toast.makeText(ConfirmAnOrder.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
