/*
 * Drives the order list and message screens for the logged-in demo user against the server; every
 * test starts from the same eight orders. Rows are read through row(), which scrolls the wanted
 * row into layout first. Waits are on list counts, because each tab switch or refresh reloads
 * asynchronously and the pull header always sits at position 0. post() changes orders on the
 * server behind the screen's back, so rows turn stale and the client's refusals can be checked.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valsalix.store.AppTest;
import com.valsalix.store.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** My orders (MyOrderActivity, OrderContentsAdapter, AdapterInAdapter) and messages (NotifiAct). */
public class MyOrderTest extends AppTest {
	private StoreMainActivity main;

	/** Logs in and opens the user centre's entry, as a user reaches it; returns the started screen. */
	private Intent fromUserCentre(int entry) {
		// Login comes first, so the user-centre entries open their screens instead of the login
		// prompt that ordersNeedLoginAndCloseWhenItIsCancelled shows.
		loginDemo();
		main = open(StoreMainActivity.class, null);
		((RadioButton) main.findViewById(R.id.main_tab_user_center)).setChecked(true);
		// Checking the tab swaps the fragment on the looper; idling first lets the user-centre
		// views exist before the entry is looked up.
		idleFor(100);
		main.findViewById(entry).performClick();
		return nextStarted();
	}

	private MyOrderActivity openOrders() {
		MyOrderActivity act = open(MyOrderActivity.class, fromUserCentre(R.id.tv_my_order));
		idleFor(100);
		// Eight orders plus the header make 9, which marks the first page as loaded.
		waitFor(() -> list(act).getCount() == 9); // the header and the demo user's 8 orders
		return act;
	}

	private static ListView list(MyOrderActivity act) {
		return ((PullToRefreshListView) act.findViewById(R.id.plv_order_contents_myorder)).getRefreshableView();
	}

	/** The shown row of the pos-th order (1-based: row 0 is the pull header), null while not loaded. */
	private static View row(MyOrderActivity act, int pos) {
		ListView lv = list(act);
		// Returns null instead of failing, so waitShows can keep polling while the list is still
		// loading.
		if (lv.getCount() <= pos)
			return null;
		// setSelection scrolls the row into view and idle runs the layout. Child indexes count
		// from the first visible position: pos 5 with first visible 3 is child 2.
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void tap(MyOrderActivity act, int pos, int button) {
		row(act, pos).findViewById(button).performClick();
	}

	private static void waitShows(MyOrderActivity act, int pos, String shown) {
		waitFor(() -> {
			View r = row(act, pos);
			return r != null && shows(r, shown);
		});
	}

	/** Waits for the dialog that shows this text. */
	private static Dialog dialog(String text) {
		// Only the latest dialog is checked, and its text tells apart dialogs that follow one
		// another, such as the reason dialog and the WAIT confirmation.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The confirmation shown when cancelling an order the store has already taken; the cancel then
	 * rests with the back office.
	 */
	private static final String WAIT = "取消订单请求已提交，由于商家已接单并开始配送，请等待后台处理！";

	/** A call to the server as another client (the store, a second phone) makes it. */
	private static JSONObject post(String path, String... form) throws Exception {
		// Pairs become an urlencoded body: ("userId","1","remarks","a b") gives
		// userId=1&remarks=a+b. An odd number of strings throws on the last name's missing value.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		// With output enabled, HttpURLConnection sends a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status, so a refused call fails the test instead
		// of returning JSON.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(b);
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	@Test
	public void ordersShowTabsRowsAndPages() throws Exception {
		MyOrderActivity act = openOrders();
		// The selected tab shows orange text and a visible underline, and the others show neither.
		int orange = act.getResources().getColor(R.color.orange);
		assertEquals(orange, ((TextView) act.findViewById(R.id.tv_order_tab1)).getCurrentTextColor());
		assertFalse(orange == ((TextView) act.findViewById(R.id.tv_order_tab3)).getCurrentTextColor());
		assertEquals(View.VISIBLE, act.findViewById(R.id.v_rline1).getVisibility());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.v_rline3).getVisibility());

		// Row 1 is an ordinary order, row 2 a quick order that has only a remark and no goods or
		// payment footer, and row 3 is paid from the balance.
		View normal = row(act, 1);
		assertTrue(text(normal, R.id.tv_order_num).matches("订单号：\\d+"));
		for (String s : new String[] { "鱼香肉丝饭", "数量：1", "￥16.00", "番茄蛋汤", "商品总数:2", "￥22.00", "支付方式:货到付款",
				"订单状态:待接单", "取消订单" })
			assertTrue(s, shows(normal, s));
		View quick = row(act, 2);
		assertTrue(text(quick, R.id.tv_order_num).endsWith("(快捷)"));
		assertTrue(shows(quick, "帮忙带两瓶矿泉水和一包抽纸"));
		assertFalse(shows(quick, "数量：1") || quick.findViewById(R.id.tv_pay_myorder_footer).isShown());
		assertTrue(shows(row(act, 3), "支付方式:余额"));

		// four goods: three shown, then all, then three again
		ListView goods = (ListView) row(act, 5).findViewById(R.id.lv_orders);
		assertEquals(4, goods.getCount());
		assertEquals(2, goods.getLastVisiblePosition());
		tap(act, 5, R.id.btn_show_more);
		goods = (ListView) row(act, 5).findViewById(R.id.lv_orders);
		assertEquals(3, goods.getLastVisiblePosition());
		assertEquals("-收起商品", text(row(act, 5), R.id.btn_show_more));
		tap(act, 5, R.id.btn_show_more);
		assertEquals("+显示全部商品", text(row(act, 5), R.id.btn_show_more));
		assertEquals(2, ((ListView) row(act, 5).findViewById(R.id.lv_orders)).getLastVisiblePosition());

		// Each tab's status text and expected order count; the wait on n + 1 allows for the
		// header.
		String[][] tabs = { { "订单状态:待收货", "2" }, { "订单状态:待评价", "2" }, { "订单状态:已取消", "1" } };
		int[] ids = { R.id.tv_order_tab2, R.id.tv_order_tab3, R.id.tv_order_tab4 };
		for (int t = 0; t < 3; t++) {
			act.findViewById(ids[t]).performClick();
			int n = Integer.parseInt(tabs[t][1]);
			waitFor(() -> list(act).getCount() == n + 1);
			for (int p = 1; p <= n; p++)
				assertTrue(shows(row(act, p), tabs[t][0]));
			assertEquals(orange, ((TextView) act.findViewById(ids[t])).getCurrentTextColor());
		}

		// 11 orders: the second page loads when the list reaches its end
		for (int i = 0; i < 3; i++)
			assertEquals(0, post("phoneOrder/quickOrder", "userId", "1", "remarks", "酱油" + i, "address", "幸福小区3栋202")
					.getInt("message"));
		act.findViewById(R.id.tv_order_tab1).performClick();
		waitFor(() -> list(act).getCount() == 11);
		assertTrue(shows(row(act, 1), "酱油2"));
		// Called only for its scroll: selecting row 10, the last one loaded, takes the list to its
		// end.
		row(act, 10);
		waitFor(() -> list(act).getCount() == 12);
		assertTrue(shows(row(act, 11), "订单状态:已取消"));

		// Back and home both start StoreMainActivity and finish the screen; the second screen is
		// opened without an intent only to check the home button.
		act.findViewById(R.id.ll_back_myorder).performClick();
		assertEquals(StoreMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(act.isFinishing());
		MyOrderActivity again = open(MyOrderActivity.class, null);
		again.findViewById(R.id.ib_home).performClick();
		assertEquals(StoreMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void ordersNeedLoginAndCloseWhenItIsCancelled() {
		MyOrderActivity act = open(MyOrderActivity.class, null);
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A result of 0 with no data is how a cancelled login comes back, and the order screen
		// then closes.
		shadowOf(act).receiveResult(login, 0, null);
		assertTrue(act.isFinishing());
	}

	@Test
	public void cancelReceiveAndReviewOrders() throws Exception {
		MyOrderActivity act = openOrders();
		// status 0: confirm, and the order is cancelled
		tap(act, 1, R.id.btn_cancle_order);
		dialog("取消订单").findViewById(R.id.tv_dialog_yes).performClick();
		waitShows(act, 1, "订单状态:已取消");

		// status 1: a reason; "other" needs its text
		tap(act, 3, R.id.btn_cancle_order);
		Dialog reasons = dialog("请选择取消原因");
		EditText cause = (EditText) reasons.findViewById(R.id.et_cause);
		// The text field is enabled only while the last reason, rb_caus5, is checked. Confirming
		// it empty toasts and keeps the dialog open.
		assertFalse(cause.isEnabled());
		((RadioButton) reasons.findViewById(R.id.rb_caus5)).setChecked(true);
		assertTrue(cause.isEnabled());
		reasons.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入您的原因", toast());
		assertTrue(reasons.isShowing());
		cause.setText("临时出门");
		reasons.findViewById(R.id.btn_confirm).performClick();
		assertFalse(reasons.isShowing());
		dialog(WAIT).findViewById(R.id.tv_dialog_yes).performClick();
		assertFalse(row(act, 3).findViewById(R.id.btn_cancle_order).isShown());
		// Row 4 keeps the default reason, whose text appears in the second notice.
		tap(act, 4, R.id.btn_cancle_order);
		dialog("请选择取消原因").findViewById(R.id.btn_confirm).performClick();
		dialog(WAIT).findViewById(R.id.tv_dialog_yes).performClick();
		// Each cancel request leaves a notice for user 1 that carries the reason given.
		String notices = post("phoneOrder/queryMessage", "userId", "1").toString();
		assertTrue(notices.contains("取消申请已提交：临时出门") && notices.contains("取消申请已提交：等待太久，请尽快送达"));

		// receipt: status 1 becomes 2
		tap(act, 3, R.id.bn_mu_btn_myorder);
		dialog("确定已收到货？").findViewById(R.id.tv_dialog_yes).performClick();
		waitShows(act, 3, "订单状态:待评价");

		// review of order 5 (桂林米粉): stars are required
		act.findViewById(R.id.tv_order_tab3).performClick();
		waitFor(() -> list(act).getCount() == 4);
		// The first tap unfolds the review panel and relabels the button 收起.
		tap(act, 3, R.id.bn_mu_btn_myorder);
		idleFor(100);
		View r = row(act, 3);
		assertEquals("收起", text(r, R.id.bn_mu_btn_myorder));
		assertTrue(r.findViewById(R.id.ll_estimate).isShown());
		r.findViewById(R.id.btn_commit_estimate).performClick();
		// Committing without stars brings up a dialog, not a toast.
		dialog("请打分！").findViewById(R.id.tv_dialog_yes).performClick();
		((RatingBar) r.findViewById(R.id.rb_star)).setRating(4);
		assertEquals("比较满意！", text(r, R.id.tv_manyi));
		((EditText) r.findViewById(R.id.et_extimate)).setText("米粉很好吃");
		r.findViewById(R.id.btn_commit_estimate).performClick();
		// A committed review takes the order out of the 待评价 tab, so the 4 rows drop to 3.
		waitFor(() -> list(act).getCount() == 3);
		assertFalse(shows(row(act, 2), "接单商家:桂林米粉"));
		act.findViewById(R.id.tv_order_tab1).performClick();
		waitFor(() -> list(act).getCount() == 9);
		// In the full list the reviewed order is row 6, now 已评价. Unfolding it shows the saved
		// stars and text, read-only.
		r = row(act, 6);
		assertTrue(shows(r, "订单状态:已评价") && shows(r, "接单商家:桂林米粉"));
		tap(act, 6, R.id.bn_mu_btn_myorder);
		idleFor(100);
		r = row(act, 6);
		assertEquals(4f, ((RatingBar) r.findViewById(R.id.rb_star)).getRating(), 0);
		assertEquals("米粉很好吃", text(r, R.id.et_extimate));
		assertFalse(r.findViewById(R.id.btn_commit_estimate).isShown() || r.findViewById(R.id.et_extimate).isEnabled());
		// The first evaluation listed for bid 3 is the one just written, with the star value
		// coming back as the string "4".
		JSONObject review = post("phoneUsers/queryInformation", "bid", "3", "page", "1").getJSONArray("evaList").getJSONObject(0);
		assertEquals("米粉很好吃", review.getString("content"));
		assertEquals("4", review.getString("star"));
	}

	@Test
	public void serverRefusalsOfStaleRows() throws Exception {
		MyOrderActivity act = openOrders();
		// meanwhile the orders change on the server
		post("phoneOrder/cancelOrder", "orderId", "1");
		post("phoneOrder/takeOrder", "orderId", "3");
		post("phoneOrder/evaluation", "userId", "1", "orderId", "6", "level", "5", "content", "");

		tap(act, 1, R.id.btn_cancle_order);
		dialog("取消订单").findViewById(R.id.tv_dialog_yes).performClick();
		assertEquals("取消失败！", toast());
		tap(act, 3, R.id.btn_cancle_order);
		dialog("请选择取消原因").findViewById(R.id.btn_confirm).performClick();
		assertEquals("已开始送货，无法取消！", toast());
		tap(act, 3, R.id.bn_mu_btn_myorder);
		dialog("确定已收到货？").findViewById(R.id.tv_dialog_yes).performClick();
		assertEquals("订单异常！", toast());
		// Opening, folding and opening the panel again checks the fold before the refused commit.
		tap(act, 5, R.id.bn_mu_btn_myorder);
		idleFor(100);
		tap(act, 5, R.id.bn_mu_btn_myorder); // folds the review away again
		assertEquals("评价", text(row(act, 5), R.id.bn_mu_btn_myorder));
		assertFalse(row(act, 5).findViewById(R.id.ll_estimate).isShown());
		tap(act, 5, R.id.bn_mu_btn_myorder);
		idleFor(100);
		View r = row(act, 5);
		((RatingBar) r.findViewById(R.id.rb_star)).setRating(3);
		r.findViewById(R.id.btn_commit_estimate).performClick();
		assertEquals("评价失败", toast());
	}

	@Test
	public void messagesShowOrderNoticesAndClear() throws Exception {
		// Cancelling order 1 directly on the server adds a notice before the message screen loads.
		post("phoneOrder/cancelOrder", "orderId", "1");
		Intent intent = fromUserCentre(R.id.tv_message);
		assertEquals(NotifiAct.class.getName(), intent.getComponent().getClassName());
		NotifiAct act = open(NotifiAct.class, intent);
		ListView lv = ((PullToRefreshListView) act.findViewById(R.id.lv_noti)).getRefreshableView();
		// The header plus three notices.
		waitFor(() -> lv.getCount() == 4);
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1, the first notice, is the cancel just made.
		assertTrue(text(lv.getChildAt(1), R.id.tv_content).matches("您的订单\\d+已取消"));
		assertTrue(shows(lv, "欢迎使用社区便利店！"));
		assertTrue(act.findViewById(R.id.btn_clean).isShown());

		act.findViewById(R.id.btn_clean).performClick();
		// Clearing empties the list down to the header. It also deletes the notices on the server,
		// which the query and the freshly opened second screen confirm.
		waitFor(() -> lv.getCount() == 1);
		assertEquals(0, post("phoneOrder/queryMessage", "userId", "1").getJSONArray("notices").length());
		NotifiAct again = open(NotifiAct.class, intent);
		ListView lv2 = ((PullToRefreshListView) again.findViewById(R.id.lv_noti)).getRefreshableView();
		// Waits until the loading text is gone before checking the empty state, in which only the
		// header remains and the clean button is hidden.
		waitFor(() -> !shows(lv2, "正在载入..."));
		assertEquals(1, lv2.getCount());
		assertFalse(again.findViewById(R.id.btn_clean).isShown());
		again.findViewById(R.id.btn_back).performClick();
		assertTrue(again.isFinishing());
	}
}
