/*
 * Drives the store's shopping screens end to end against the test server: convenience-store
 * paging, categories and search; take-out store lists, menus and store info; the cart; order
 * confirmation; and quick orders. Each test opens activities through the AppTest helpers, acts on
 * their views, and checks both the widgets and the shared lists in MyApplication (goods, stores,
 * cart, orders). A screen that starts another is followed by taking the next started intent and
 * opening its target by hand, so a whole flow is one chain of open and nextStarted calls. Tests
 * that need a location or a logged-in user call locate or loginDemo first.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.bean.OrderBean;
import com.valsalix.store.service.MainService;
import com.valsalix.store.util.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ShoppingTest extends AppTest {

	@Test
	public void convenienceStorePagesCategoriesSearchAndTotal() {
		// The first page of ten goods arrives asynchronously, so the test waits on MyApplication's
		// goods list rather than on the view.
		BianLiDianActivity act = open(BianLiDianActivity.class, null);
		ListView lv = list(act, R.id.lv_show_commoditys);
		waitFor(() -> MyApplication.getCommoditys().size() == 10);
		// With an empty cart the bar shows the store's whole minimum of 20 as still missing.
		assertEquals("还差20元", text(act, R.id.tv_haicha));
		lv.setSelection(lv.getCount() - 1); // the end of the list loads the next page
		waitFor(() -> MyApplication.getCommoditys().size() == 20);

		act.findViewById(R.id.rl_fenglei_takeout).performClick();
		ListView first = (ListView) act.findViewById(R.id.lv_first_menu), second = (ListView) act.findViewById(R.id.lv_second_menu);
		// The first menu's position 2 is the drinks category; its second menu opens with an "all
		// drinks" entry at position 0.
		first.performItemClick(null, 2, 0);
		assertTrue(shows(second.getAdapter().getView(0, null, second), "全部饮料"));
		second.performItemClick(null, 0, 0); // the whole category
		waitFor(() -> names().equals(List.of("矿泉水550ml", "可乐330ml", "冰红茶500ml", "鲜榨橙汁", "纯牛奶250ml")));
		act.findViewById(R.id.rl_fenglei_takeout).performClick();
		first.performItemClick(null, 2, 0);
		second.performItemClick(null, 3, 0);
		waitFor(() -> names().equals(List.of("冰红茶500ml", "鲜榨橙汁")));
		act.findViewById(R.id.rl_fenglei_takeout).performClick();
		first.performItemClick(null, 0, 0);
		waitFor(() -> MyApplication.getCommoditys().size() == 10);
		EditText search = (EditText) act.findViewById(R.id.et_search);
		search.setText("饼");
		search.setText("雪饼"); // typed on before the first answer: the last text's goods alone
		waitFor(() -> names().equals(List.of("香脆雪饼")));
		search.setText("饼");
		waitFor(() -> names().equals(List.of("夹心饼干", "香脆雪饼")));

		// Two of these make 17.80, which is 2.20 under the minimum of 20, so the order button
		// stays disabled.
		View row = row(lv, 0); // 夹心饼干 8.90
		plus(row, 2);
		assertEquals("17.80", text(act, R.id.tv_red_circle));
		assertEquals("还差2.20元", text(act, R.id.tv_haicha));
		assertFalse(act.findViewById(R.id.rl_sort_takeout).isEnabled());
		plus(row(lv, 1), 1); // 香脆雪饼 5.50
		// Adding 5.50 gives 17.80 + 5.50 = 23.30, which reaches 20, so the bar switches from the
		// missing amount to the order label.
		assertEquals("23.30", text(act, R.id.tv_red_circle));
		assertEquals("下单", text(act, R.id.tv_haicha));
		// Taking the 5.50 item back drops the total to 17.80 again, and the row leaves the cart,
		// leaving one kind of goods.
		row(lv, 1).findViewById(R.id.ib_round_minus).performClick();
		assertEquals("还差2.20元", text(act, R.id.tv_haicha));
		assertEquals(1, MyApplication.getShopping_car_commditys().size());
	}

	@Test
	public void takeOutStoresByCategoryAndSortThenMenuAndStoreInfo() {
		locate(39.915, 116.386, true);
		TakeOutActivity act = open(TakeOutActivity.class, null);
		// Stores load only after MainService has a location, so the test waits for all six.
		waitFor(() -> stores().size() == 6);
		assertEquals(List.of("桂林米粉", "好味快餐", "黄焖鸡米饭", "巷口小吃", "甜心饮品", "夜宵烧烤"), stores());
		act.findViewById(R.id.rl_fenglei_takeout).performClick();
		((ListView) act.findViewById(R.id.lv_first_m)).performItemClick(null, 1, 0); // 快餐简餐
		waitFor(() -> stores().equals(List.of("好味快餐", "黄焖鸡米饭")));
		act.findViewById(R.id.rl_sort_takeout).performClick();
		((ListView) act.findViewById(R.id.lv_second_m)).performItemClick(null, 1, 0); // 按距离
		// Sorting by distance reverses the two fast-food stores of the chosen category.
		waitFor(() -> stores().equals(List.of("黄焖鸡米饭", "好味快餐")));
		ListView lv = list(act, R.id.lv_takeout);
		View row = row(lv, 1);
		assertTrue(shows(row, "满30元减5元") && shows(row, "15元起送") && shows(row, "营业中"));
		// Click positions count the list's pull-to-refresh header, so position 2 is data row 1,
		// which the intent passes on as storePosition 1.
		lv.performItemClick(row, 2, 2);
		Intent menu = nextStarted();
		assertEquals(1, menu.getIntExtra("storePosition", -1));

		TakeOutFoodListActivity food = open(TakeOutFoodListActivity.class, menu);
		waitFor(() -> names().size() == 4);
		assertEquals(List.of("鱼香肉丝饭", "宫保鸡丁饭", "番茄蛋汤", "紫菜蛋花汤"), names()); // 销量排行
		ListView left = (ListView) food.findViewById(R.id.lv_left_food_list);
		assertTrue(shows(left.getAdapter().getView(0, null, left), "销量排行"));
		assertEquals("好味快餐", text(food, R.id.tv_store_name));
		// The store's minimum is 15, and nothing is in the cart yet.
		assertEquals("还差15元", text(food, R.id.tv_place_an_order));
		ListView right = (ListView) food.findViewById(R.id.lv_right_food_list);
		plus(row(right, 0), 1);
		// One 16.00 best seller passes the 15 minimum, so the bar changes to the order label.
		assertEquals("  ￥16.00", text(food, R.id.tv_all_price));
		assertEquals("下单", text(food, R.id.tv_place_an_order));
		// Left position 2 is the soups category, which narrows the right list to its two soups.
		left.performItemClick(null, 2, 0);
		waitFor(() -> names().equals(List.of("番茄蛋汤", "紫菜蛋花汤")));

		food.findViewById(R.id.ib_info).performClick();
		StoreInfoActivity info = open(StoreInfoActivity.class, nextStarted());
		assertEquals("好味快餐", text(info, R.id.tv_name_store));
		assertEquals("满30元减5元(在线支付专享)", text(info, R.id.tv_youhui));
		ListView reviews = list(info, R.id.plv);
		waitFor(() -> reviews.getCount() == 11); // a page of 10 after the header
		reviews.setSelection(10);
		// Showing the last row loads the next page, which here holds one more review: 12 rows, one
		// of them the header.
		waitFor(() -> reviews.getCount() == 12);
	}

	@Test
	public void takeOutWithoutAFixSaysSoWhenAskedToLoad() {
		// the first start, before MainService has had any fix
		ReflectionHelpers.setStaticField(MainService.class, "location", null);
		ReflectionHelpers.setStaticField(MainService.class, "mLocationClient", null);
		TakeOutActivity act = open(TakeOutActivity.class, null);
		ShadowDialog.getLatestDialog().cancel(); // the back key on "正在获取位置信息……"
		act.findViewById(R.id.rl_fenglei_takeout).performClick();
		((ListView) act.findViewById(R.id.lv_first_m)).performItemClick(null, 1, 0);
		// Asking for a category without a location gives a toast instead of a request, and the
		// store list stays empty.
		assertEquals("无法获取位置信息", toast());
		assertTrue(stores().isEmpty());
	}

	@Test
	public void searchOpensTheChosenStoresMenu() {
		locate(39.915, 116.386, true);
		TakeOutActivity take = open(TakeOutActivity.class, null);
		waitFor(() -> stores().size() == 6);
		TakeOutSearchActivity act = search(take, "米");
		ListView lv = list(act, R.id.lv_search);
		// Searching for "米" gives one goods match per store whose dish contains it.
		waitFor(() -> lv.getCount() == 6); // two header rows, four goods
		assertFalse(lv.getAdapter().isEnabled(1)); // the stores' header is no goods row
		assertTrue(shows(row(lv, 0), "鸡米花") && shows(row(lv, 0), "巷口小吃"));
		lv.performItemClick(row(lv, 0), 2, 0);
		// The controller is kept so the menu screen can be paused below, as leaving it would.
		ActivityController<TakeOutFoodListActivity> fc = Robolectric.buildActivity(TakeOutFoodListActivity.class, nextStarted()).setup();
		TakeOutFoodListActivity food = fc.get();
		assertEquals("巷口小吃", text(food, R.id.tv_store_name));
		waitFor(() -> names().equals(List.of("鸡米花", "炸串拼盘", "酸梅汤")));
		food.findViewById(R.id.ib_info).performClick();
		assertEquals("巷口小吃", text(open(StoreInfoActivity.class, nextStarted()), R.id.tv_name_store));
		food.findViewById(R.id.ll_back).performClick();
		// Pausing the menu opened from search must not overwrite the store list that
		// TakeOutActivity filled in MyApplication.
		fc.pause();
		assertEquals(6, stores().size()); // the list screen's stores as they were

		act = search(take, "米");
		// Adapter row 1 is a layout of its own holding the stores' section: its label, two
		// matching stores, then the goods' label.
		LinearLayout head = (LinearLayout) list(act, R.id.lv_search).getAdapter().getView(1, null, null);
		waitFor(() -> head.getChildCount() == 4); // 商家, two stores, 商品
		assertTrue(shows(head.getChildAt(1), "桂林米粉"));
		head.getChildAt(1).performClick();
		food = open(TakeOutFoodListActivity.class, nextStarted());
		waitFor(() -> names().equals(List.of("卤菜米粉", "牛腩米粉", "皮蛋瘦肉粥")));

		act = search(take, "奶茶"); // a resting store refuses to order
		ListView rest = list(act, R.id.lv_search);
		// One store, resting, with its header rows: three rows in all.
		waitFor(() -> rest.getCount() == 3);
		assertTrue(shows(row(rest, 0), "甜心饮品(休息中)"));
		rest.performItemClick(row(rest, 0), 2, 0);
		food = open(TakeOutFoodListActivity.class, nextStarted());
		assertEquals("甜心饮品(休息中)", text(food, R.id.tv_store_name));
		waitFor(() -> names().size() == 2);
		plus(row((ListView) food.findViewById(R.id.lv_right_food_list), 0), 2);
		// A resting store's menu still takes goods into the cart, but ordering from it stops at a
		// toast and starts no screen.
		food.findViewById(R.id.tv_place_an_order).performClick();
		assertEquals("该店铺休息中", toast());
		assertNull(nextStarted());
	}

	@Test
	public void convenienceCartSettlesAfterLoginAndOrdersCashOnDelivery() {
		// Kept as a controller so the store screen can be paused and resumed after the order,
		// which re-reads the emptied cart.
		ActivityController<BianLiDianActivity> sc = Robolectric.buildActivity(BianLiDianActivity.class).setup();
		ListView lv = list(sc.get(), R.id.lv_show_commoditys);
		waitFor(() -> MyApplication.getCommoditys().size() == 10);
		plus(row(lv, 0), 3); // 夹心饼干 8.90
		sc.get().findViewById(R.id.rl_sort_takeout).performClick();
		ShoppingCar cart = open(ShoppingCar.class, nextStarted());
		// Three at 8.90 make 26.70.
		assertEquals("￥26.70", text(cart, R.id.tv_price));
		assertEquals("3", text(cart, R.id.tv_commodity_count));
		ListView items = (ListView) cart.findViewById(R.id.lv_commoditys_shopping_car);
		View item = items.getAdapter().getView(0, null, items);
		Button settle = (Button) cart.findViewById(R.id.bt_settle_accounts);
		item.findViewById(R.id.ib_round_minus).performClick();
		assertEquals("￥17.80", text(cart, R.id.tv_price));
		assertFalse(settle.isEnabled()); // under the store's minimum of 20
		plus(item, 1);
		assertTrue(settle.isEnabled());
		settle.performClick();
		// Settling while logged out sends the user to LoginActivity; after loginDemo the same
		// button opens order confirmation.
		assertEquals("请先登录", toast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		loginDemo();
		settle.performClick();

		ConfirmAnOrder confirm = open(ConfirmAnOrder.class, nextStarted());
		assertEquals("便利店", text(confirm, R.id.tv_store_name));
		assertEquals("满15元减1元(在线支付专享)", text(confirm, R.id.tv_youhui));
		// The store's discount of 1 off over 15 applies only to online payment, so cash on
		// delivery keeps the full 26.70.
		assertEquals("￥26.70", text(confirm, R.id.tv_all_price)); // cash on delivery: no discount
		assertEquals("张小明", text(confirm, R.id.et_user_name_confirm));
		ListView goods = (ListView) confirm.findViewById(R.id.lv_order);
		assertTrue(shows(goods.getAdapter().getView(0, null, goods), "数量3"));
		confirm.findViewById(R.id.btn_order_ok).performClick();
		assertEquals("提交成功", toast());
		View order = firstOrder(nextStarted());
		assertTrue(shows(order, "￥26.70") && shows(order, "支付方式:货到付款") && shows(order, "订单状态:待接单"));
		// A submitted order empties the shared cart.
		assertTrue(MyApplication.getShopping_car_commditys().isEmpty());
		sc.pause().resume(); // back in the store, the cart is empty
		assertEquals("还差20元", text(sc.get(), R.id.tv_haicha));
		assertEquals(View.INVISIBLE, sc.get().findViewById(R.id.tv_red_circle).getVisibility());
	}

	@Test
	public void takeOutOrderPaidFromBalanceGetsTheDiscount() {
		loginDemo();
		ConfirmAnOrder confirm = takeOutConfirm(2); // 鱼香肉丝饭 16.00 of 好味快餐: 满30减5
		assertEquals("好味快餐", text(confirm, R.id.tv_store_name));
		assertEquals("满30元减5元(在线支付专享)", text(confirm, R.id.tv_youhui));
		assertEquals("￥32.00", text(confirm, R.id.tv_all_price));
		CheckBox yue = (CheckBox) confirm.findViewById(R.id.cb_yue);
		assertEquals("余额支付(余额￥200.00)", yue.getText().toString());
		yue.setChecked(true);
		// Paying from the balance takes the 5 off 32.00 over 30: 27.00.
		assertEquals("￥27.00", text(confirm, R.id.tv_all_price));
		confirm.findViewById(R.id.btn_order_ok).performClick();
		assertEquals("提交成功", toast());
		// The demo balance of 200.00 less 27.00 leaves 173.00.
		assertEquals("173.00", MyApplication.uib.getBalance());
		View order = firstOrder(nextStarted());
		assertTrue(shows(order, "￥27.00") && shows(order, "支付方式:余额"));
		assertTrue(MyApplication.getShopping_car_commditys().isEmpty());
	}

	@Test
	public void confirmOrderRefusesTheFormAndTheServersAnswers() {
		loginDemo();
		// 13 × 16.00 = 208.00, less 5 = 203.00, which is more than the 200.00 balance.
		ConfirmAnOrder confirm = takeOutConfirm(13); // 208.00, 203.00 from the balance
		EditText name = (EditText) confirm.findViewById(R.id.et_user_name_confirm), phone = (EditText) confirm.findViewById(R.id.et_telephone),
				address = (EditText) confirm.findViewById(R.id.et_address);
		View ok = confirm.findViewById(R.id.btn_order_ok);
		name.setText("");
		ok.performClick();
		assertEquals("请输入收货人", toast());
		name.setText("张小明");
		phone.setText("");
		ok.performClick();
		assertEquals("请输入联系电话", toast());
		// Ten digits: the length check refuses it before any request.
		phone.setText("1380000000");
		ok.performClick();
		assertEquals("联系电话不合法", toast());
		phone.setText("13800000000");
		address.setText("");
		ok.performClick();
		assertEquals("请确认收货地址！", toast());
		// Blank text passes the local empty check, so it reaches the server, whose refusal becomes
		// a generic failure toast.
		address.setText("  "); // the server refuses a blank address: message 1
		ok.performClick();
		assertEquals("提交失败", toast());
		address.setText("幸福小区3栋202");
		((CheckBox) confirm.findViewById(R.id.cb_yue)).setChecked(true);
		ok.performClick();
		assertEquals("余额不足", toast()); // 200.00: refused here
		// A local balance of 500 passes the screen's own check, so the request goes out; the
		// server still holds 200 and answers 2, which gives the same toast.
		MyApplication.uib.setBalance("500.00"); // a balance shown out of date: the server answers 2
		ok.performClick();
		assertEquals("余额不足", toast());
		// No failure moves the user on: nothing starts and the confirmation screen stays open.
		assertNull(nextStarted());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void quickOrderChecksTheFormAndIsListedInMyOrders() {
		locate(39.915, 116.386, true);
		BianLiDianActivity store = open(BianLiDianActivity.class, null);
		waitFor(() -> MyApplication.getCommoditys().size() == 10);
		// The quick-order entry checks the login first, like settling the cart.
		store.findViewById(R.id.tv_kuijie).performClick();
		assertEquals("请先登录", toast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		loginDemo();
		store.findViewById(R.id.tv_kuijie).performClick();
		KuijieActivity act = open(KuijieActivity.class, nextStarted());
		EditText address = (EditText) act.findViewById(R.id.et_address_1), phone = (EditText) act.findViewById(R.id.et_telephone),
				code = (EditText) act.findViewById(R.id.et_check_code), content = (EditText) act.findViewById(R.id.et_beizhu);
		// The address field is filled from the geocoder's first address line that locate set up.
		waitFor(() -> address.getText().toString().equals("北京市东城区幸福路1号"));
		assertEquals("13800000000", phone.getText().toString());
		View ok = act.findViewById(R.id.btn_order_ok);
		ok.performClick();
		assertEquals("请正确输入购物需求！", toast());
		content.setText("两瓶矿泉水");
		phone.setText("");
		ok.performClick();
		assertEquals("请输入联系电话", toast());
		// Twelve digits: refused as being of the wrong length.
		phone.setText("138000000001");
		ok.performClick();
		assertEquals("联系电话不合法", toast());
		phone.setText("13800000000");
		ok.performClick();
		assertEquals("请先获取验证码", toast());
		Button getCode = (Button) act.findViewById(R.id.btn_check_code);
		getCode.performClick();
		// The activity keeps the code it was sent in its code field, which stays null until the
		// request answers.
		waitFor(() -> act.code != null);
		assertEquals("30秒后可重发", getCode.getText().toString());
		assertFalse(getCode.isEnabled());
		phone.setText("13900000000");
		ok.performClick();
		// A code belongs to the phone number it was sent to, so changing the number demands a new
		// code.
		assertEquals("您更改了联系电话，请重新获取验证码", toast());
		phone.setText("13800000000");
		ok.performClick();
		assertEquals("请输入验证码", toast());
		// Appending a digit makes a code that can never match the one sent.
		code.setText(act.code + "0");
		ok.performClick();
		assertEquals("验证码错误", toast());
		code.setText(act.code);
		address.setText("");
		ok.performClick();
		assertEquals("请确认收货地址！", toast());
		address.setText("北京市东城区幸福路1号");
		ok.performClick();
		assertEquals("提交成功", toast());
		assertTrue(shows(firstOrder(nextStarted()), "订单状态:待接单"));
		OrderBean order = MyApplication.getMyOrderList().get(0);
		// A quick order keeps the user's free text as its only goods line.
		assertEquals("0", order.getQuickType()); // a quick order: its remarks are its goods
		assertEquals("两瓶矿泉水", order.getChildList().get(0).getcname());
	}

	@Test
	public void quickOrderWithoutAnAddressShowsLocationFailed() {
		// The geocoder gets an empty answer, so the quick-order screen has no address to show.
		locate(39.915, 116.386, false);
		loginDemo();
		BianLiDianActivity store = open(BianLiDianActivity.class, null);
		waitFor(() -> MyApplication.getCommoditys().size() == 10);
		store.findViewById(R.id.tv_kuijie).performClick();
		KuijieActivity act = open(KuijieActivity.class, nextStarted());
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), "无法获取当前地址，请确认是否已开启定位权限！"));
		assertEquals("定位失败", ((EditText) act.findViewById(R.id.et_address_1)).getHint().toString());
		// The dialog's yes button only closes it.
		dialog.findViewById(R.id.tv_dialog_yes).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Logged in: 好味快餐's best seller times n from the store list through its menu and cart to ConfirmAnOrder. */
	private static ConfirmAnOrder takeOutConfirm(int n) {
		locate(39.915, 116.386, true);
		TakeOutActivity take = open(TakeOutActivity.class, null);
		waitFor(() -> stores().size() == 6);
		ListView lv = list(take, R.id.lv_takeout);
		// Data row 1 of the store list is 好味快餐; click position 2 counts the header row.
		lv.performItemClick(row(lv, 1), 2, 1);
		TakeOutFoodListActivity food = open(TakeOutFoodListActivity.class, nextStarted());
		waitFor(() -> names().size() == 4);
		// Its best seller is the first row of the right list in its sales ranking.
		plus(row((ListView) food.findViewById(R.id.lv_right_food_list), 0), n);
		food.findViewById(R.id.tv_place_an_order).performClick();
		ShoppingCar cart = open(ShoppingCar.class, nextStarted());
		cart.findViewById(R.id.bt_settle_accounts).performClick();
		return open(ConfirmAnOrder.class, nextStarted());
	}

	/** Opens My Orders as the intent asks and returns the row of the newest order. */
	private static View firstOrder(Intent intent) {
		assertEquals(MyOrderActivity.class.getName(), intent.getComponent().getClassName());
		ListView lv = list(open(MyOrderActivity.class, intent), R.id.plv_order_contents_myorder);
		// The order list is read only after this short idle and once MyApplication holds at least
		// one order.
		idleFor(100);
		waitFor(() -> MyApplication.getMyOrderList().size() > 0);
		return row(lv, 0);
	}

	private static TakeOutSearchActivity search(TakeOutActivity take, String text) {
		// The search screen is started by the list screen, so the caller's TakeOutActivity must
		// still be open.
		take.findViewById(R.id.rl_search).performClick();
		TakeOutSearchActivity act = open(TakeOutSearchActivity.class, nextStarted());
		((EditText) act.findViewById(R.id.et_search)).setText(text);
		return act;
	}

	/** A location fix (and its address) for the location stand-in, and MainService as Android starts it. */
	private static void locate(double lat, double lon, boolean address) {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// MainService and the geocoder read this last known GPS location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "北京市东城区幸福路1号");
		// With address false the geocoder answers with no addresses, which the quick-order screen
		// reports as a failed location.
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(address ? List.of(a) : List.of());
		// Creating the service after the location is set lets it see that location on start.
		Robolectric.buildService(MainService.class).create();
	}

	private static List<String> stores() {
		List<String> r = new ArrayList<>();
		// A new list each call, so waitFor compares the current contents of MyApplication's
		// stores.
		MyApplication.getTakeOutList().forEach(s -> r.add(s.getNickname()));
		return r;
	}

	private static List<String> names() {
		List<String> r = new ArrayList<>();
		for (CommodityBean c : MyApplication.getCommoditys())
			r.add(c.getcname());
		return r;
	}

	private static ListView list(Activity act, int id) {
		// The ids name PullToRefreshListView wrappers; item positions on the inner list count its
		// header row.
		return ((PullToRefreshListView) act.findViewById(id)).getRefreshableView();
	}

	/** Row i of the list's own data (after its header rows). */
	private static View row(ListView lv, int i) {
		// Skipping getHeaderViewsCount rows makes i index the list's own data, so row(lv, 0) is
		// the first store or first goods.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	/**
	 * Each click adds one unit of that row's item to the shared cart.
	 */
	private static void plus(View row, int times) {
		for (int i = 0; i < times; i++)
			row.findViewById(R.id.ib_round_plus).performClick();
	}
}
