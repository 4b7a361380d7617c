/*
 * Tests the points mall JiFenActivity and its side screens: the exchange dialog, task list, points
 * log, rules and sharing through WeChat or SMS. Several screens are often open at once on the same
 * account, so one can act while another holds stale state whose request the server then refuses.
 * Text changes are awaited with waitText, and lists whose children only appear after layout and
 * drawing use settle. The SMS share needs the Contacts provider and an isms binder registered
 * before the share screen is used.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.wxapi.WXEntryActivity;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class PointsTest extends AppTest {

	@Test
	public void mallNeedsLoginShowsUserAndSignsOnceADay() {
		// Without a login the mall toasts, starts LoginActivity and finishes itself.
		JiFenActivity out = open(JiFenActivity.class, null);
		assertEquals("请先登录", toast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(out.isFinishing());

		loginDemo();
		Intent mall = fromMoreTab(R.id.tv_jifen_service);
		// a and b come from the same intent and both load before either signs in, so a still
		// offers signing in after b has signed.
		JiFenActivity a = open(JiFenActivity.class, mall), b = open(JiFenActivity.class, mall);
		waitText(a, R.id.btn_qiandao, "今日签到+15");
		waitText(b, R.id.tv_jifen, "420积分");
		assertEquals("小明", text(b, R.id.tv_name));
		assertEquals("您已连续签到2天", text(b, R.id.tv_lianxu));
		assertEquals("今日签到+15", text(b, R.id.btn_qiandao));
		// The grid's items only exist after layout, hence settle; 300 is the cup's price.
		settle(() -> shows(b.findViewById(R.id.gb_commodity), "保温杯") && shows(b.findViewById(R.id.gb_commodity), "300"));
		b.findViewById(R.id.btn_qiandao).performClick();
		waitText(b, R.id.tv_jifen, "435积分");
		assertEquals("您已连续签到3天", text(b, R.id.tv_lianxu));
		assertEquals("今日已签到", text(b, R.id.btn_qiandao));
		assertFalse(b.findViewById(R.id.btn_qiandao).isEnabled());
		// the other mall screen still offers today's sign-in: the server refuses it
		a.findViewById(R.id.btn_qiandao).performClick();
		assertEquals("今日已签到", toast());
		// A fresh screen loads the signed-in state from the server and disables the button.
		JiFenActivity c = open(JiFenActivity.class, mall);
		waitText(c, R.id.btn_qiandao, "今日已签到");
		assertFalse(c.findViewById(R.id.btn_qiandao).isEnabled());
	}

	@Test
	public void exchangeChecksEveryFieldAndSpendsPoints() {
		loginDemo();
		// A controller lets the mall be paused while DialogAct is in front and resumed afterwards,
		// as the system would do. Resuming brings the balance back as 420 - 300 = 120.
		ActivityController<JiFenActivity> mc = Robolectric.buildActivity(JiFenActivity.class, null).setup();
		JiFenActivity mall = mc.get();
		GridView grid = mall.findViewById(R.id.gb_commodity);
		waitText(mall, R.id.tv_jifen, "420积分");
		settle(() -> shows(grid, "保温杯"));
		// Clicking the first grid item, the cup, starts DialogAct.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent x = nextStarted();
		mc.pause();
		DialogAct d = open(DialogAct.class, x);
		assertEquals("保温杯", text(d, R.id.tv_cname));
		String[] ok = { "张三", "13812345678", "幸福小区1栋" };
		// Blanks each of the three fields in turn, and any blank gets the same toast.
		for (int empty = 0; empty < 3; empty++) {
			String[] f = ok.clone();
			f[empty] = "";
			exchange(d, f);
			assertEquals("请完整填入信息", toast());
		}
		exchange(d, "张三", "1381234567", "幸福小区1栋");
		assertEquals("手机号输入有误，请检查！", toast());
		exchange(d, ok);
		assertEquals("兑换成功，请等待配送", toast());
		assertTrue(d.isFinishing());
		mc.resume();
		waitText(mall, R.id.tv_jifen, "120积分");

		// Same item from the same intent: 120 points cannot pay 300, so the dialog toasts and
		// stays open.
		DialogAct again = open(DialogAct.class, x);
		exchange(again, ok);
		assertEquals("积分不足", toast());
		assertFalse(again.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h2000dp")
	public void tasksLogByDayAndRules() {
		loginDemo();
		JiFenActivity mall = open(JiFenActivity.class, null);
		waitText(mall, R.id.btn_qiandao, "今日签到+15");
		mall.findViewById(R.id.btn_qiandao).performClick();
		waitText(mall, R.id.btn_qiandao, "今日已签到");

		mall.findViewById(R.id.btn_jifen_renwu).performClick();
		ListView tasks = open(IntegralTaskAct.class, nextStarted()).findViewById(R.id.lv_task);
		settle(() -> tasks.getChildCount() == 7);
		// Rows 0 and 3 are the order and sign-in tasks, with the points each earned today; sign-in
		// shows +15 after the sign-in above.
		View order = tasks.getChildAt(0), sign = tasks.getChildAt(3);
		assertTrue(shows(order, "下单") && shows(order, "未完成") && shows(order, "  +0"));
		assertTrue(shows(sign, "签到") && shows(sign, "已完成") && shows(sign, "  +15"));

		mall.findViewById(R.id.btn_jifen_jilu).performClick();
		IntegralLogAct log = open(IntegralLogAct.class, nextStarted());
		ExpandableListView days = ((PullToRefreshExpandableListView) log.findViewById(R.id.lv_log)).getRefreshableView();
		// Taken from group 0's view; the checks below on its text and visibility read this view.
		TextView loading = (TextView) ((ViewGroup) days.getAdapter().getView(0, null, days)).getChildAt(0);
		// the seed's log holds 1, 2, 3 and 5 days ago; the sign-in added today
		int[] ago = { 0, 1, 2, 3, 5 };
		// Each pull-up loads one more day, newest first. Until the day arrives, loading reads
		// 正在载入..., and it hides afterwards.
		for (int i = 0; i < ago.length; i++) {
			if (i > 0) {
				pullUp(days);
				assertEquals("正在载入...", loading.getText().toString());
			}
			// LocalDate.toString gives the yyyy-MM-dd form, which the list has to show as is.
			String day = LocalDate.now().minusDays(ago[i]).toString();
			settle(() -> shows(days, day) && loading.getVisibility() == View.GONE);
		}
		assertTrue(shows(days, "  +15") && shows(days, "  -100") && shows(days, "商品兑换") && shows(days, "上拉查看更早记录"));
		// A pull past the oldest record loads nothing: loading stays hidden, and the groups stay
		// at the five days plus one.
		pullUp(days);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(ago.length + 1, days.getExpandableListAdapter().getGroupCount());

		mall.findViewById(R.id.btn_jifen_guize).performClick();
		ShowTextAct rules = open(ShowTextAct.class, nextStarted());
		assertEquals("积分规则", text(rules, R.id.tv_title));
		assertEquals(mall.getString(R.string.integral_rule_content), text(rules, R.id.tv_content));
	}

	@Test
	public void newUserHasNoPointRecords() {
		// Registers a number that has no account yet, so it starts with no points and no log.
		RegisterActivity r = open(RegisterActivity.class, null);
		type(r, R.id.register_input_name, "13700000000");
		r.findViewById(R.id.btn_get_check_number).performClick();
		waitFor(() -> r.code != null);
		type(r, R.id.register_input_password, "654321");
		type(r, R.id.register_input_check_number, r.code);
		((CheckBox) r.findViewById(R.id.cb_readed_protocol)).setChecked(true);
		r.findViewById(R.id.btn_register).performClick();
		waitFor(r::isFinishing);
		login("13700000000", "654321");

		JiFenActivity mall = open(JiFenActivity.class, null);
		waitText(mall, R.id.tv_jifen, "0积分");
		assertEquals("今日签到+5", text(mall, R.id.btn_qiandao));
		mall.findViewById(R.id.btn_jifen_jilu).performClick();
		IntegralLogAct log = open(IntegralLogAct.class, nextStarted());
		ExpandableListView days = ((PullToRefreshExpandableListView) log.findViewById(R.id.lv_log)).getRefreshableView();
		// A new user's log shows only the hint for older records, in a single group.
		settle(() -> !log.isProgressDialogShowing() && shows(days, "上拉查看更早记录"));
		assertEquals(1, days.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void shareToWeChatReportsOncePerDay() {
		loginDemo();
		// The mall is paused while the share screens are in front; resuming it brings the balance
		// to 420 + 5 = 425.
		ActivityController<JiFenActivity> mc = Robolectric.buildActivity(JiFenActivity.class, null).setup();
		JiFenActivity mall = mc.get();
		waitText(mall, R.id.tv_jifen, "420积分");
		mall.findViewById(R.id.tv_fenxiang).performClick();
		Intent share = nextStarted();
		mc.pause();
		ActivityController<WXEntryActivity> wc = Robolectric.buildActivity(WXEntryActivity.class, share).setup();
		WXEntryActivity w = wc.get();
		w.findViewById(R.id.ib_wx).performClick();
		// Tapping the WeChat button gives no toast yet, because the reward waits for WeChat's
		// answer.
		idleFor(100);
		assertNull(ShadowToast.getLatestToast());
		// WeChat answers by starting the entry screen
		WXEntryActivity answer = open(WXEntryActivity.class, wxAnswer(BaseResp.ErrCode.ERR_OK));
		assertEquals("分享成功，积分+5", toast());
		assertTrue(answer.isFinishing());
		mc.resume();
		waitText(mall, R.id.tv_jifen, "425积分");

		// A second share on the same day: a denied answer toasts and leaves the screen open. An OK
		// answer then finishes it but earns nothing, as the daily limit has been reached.
		w.findViewById(R.id.ib_friend).performClick();
		// newIntent delivers the answer to the entry screen that is already open.
		wc.newIntent(wxAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED));
		assertEquals("发送被拒绝", toast());
		assertFalse(w.isFinishing());
		wc.newIntent(wxAnswer(BaseResp.ErrCode.ERR_OK));
		assertEquals("今日已达分享积分获取上限", toast());
		assertTrue(w.isFinishing());

		// A cancelled share finishes with no toast.
		WXEntryActivity cancelled = open(WXEntryActivity.class, wxAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
		assertTrue(cancelled.isFinishing());
		idleFor(100);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shareBySmsToAContactsNumber() throws Exception {
		// Both registrations come before the share screen: the contact queries go to Contacts and
		// SmsManager's service calls go to the proxy.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ShadowServiceManager.addBinderService("isms", ISms.class, smsService());
		loginDemo();
		WXEntryActivity w = open(WXEntryActivity.class, fromMoreTab(R.id.tv_fenxiang));
		w.findViewById(R.id.ib_msg).performClick();
		// The SMS button asks for a contact with ACTION_PICK. The result carries contact 7's URI,
		// and the screen offers that contact's numbers in a dialog titled with the name.
		ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
		shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
		ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("李雷", numbers.getTitle().toString());
		// The numbers arrive stripped of spaces and the +86 prefix: "+86 139 1234 5678" shows as
		// 13912345678, and "010 8888 6666" as 01088886666.
		assertEquals("13912345678", numbers.getItems()[0].toString());
		assertEquals("01088886666", numbers.getItems()[1].toString());
		numbers.clickOnItem(1);
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("01088886666", sms.getDestinationAddress());
		assertEquals(w.getString(R.string.share_text), String.join("", sms.getParts()));
		// Firing the last part's sent intent with RESULT_OK reports the message as sent, which
		// earns the share points and finishes the screen.
		sms.getSentIntents().get(sms.getParts().size() - 1).send(Activity.RESULT_OK); // sent
		assertEquals("分享成功，积分+5", toast());
		assertTrue(w.isFinishing());
	}

	/** The contacts app's data: contact 7 with two numbers. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A contact URI gets one row holding the id from its path and the name. Any other URI
			// gets the phone columns, filled only for Phone.CONTENT_URI with selection argument
			// "7".
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Data.DISPLAY_NAME });
				c.addRow(new Object[] { uri.getLastPathSegment(), "李雷" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER });
			if (uri.equals(Phone.CONTENT_URI) && "7".equals(args[0])) {
				c.addRow(new Object[] { "7", "+86 139 1234 5678" });
				c.addRow(new Object[] { "7", "010 8888 6666" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's SMS service, which SmsManager.divideMessage asks for the subscription and IMS. */
	private static ISms smsService() {
		// Each method answers by its return type: 1 for int, false for boolean, a new Binder for
		// IBinder, and null otherwise. SmsManager thus sees subscription 1 and no IMS.
		return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, m, args) -> {
			Class<?> r = m.getReturnType();
			return r == int.class ? (Object) 1 : r == boolean.class ? (Object) false : r == IBinder.class ? new Binder() : null;
		});
	}

	/** Opens the main screen's more tab and taps the entry; returns the screen it starts. */
	private static Intent fromMoreTab(int entry) {
		StoreMainActivity main = open(StoreMainActivity.class, null);
		((RadioButton) main.findViewById(R.id.main_tab_more)).setChecked(true);
		idleFor(100);
		main.findViewById(entry).performClick();
		return nextStarted();
	}

	/**
	 * Packs a BaseResp with the given code into the extras, the form in which the entry screen
	 * reads a WeChat answer.
	 */
	private static Intent wxAnswer(int errCode) {
		BaseResp r = new BaseResp();
		r.errCode = errCode;
		Bundle b = new Bundle();
		r.toBundle(b);
		return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b);
	}

	private static void exchange(DialogAct d, String... nameNumberAddress) {
		type(d, R.id.et_name, nameNumberAddress[0]);
		type(d, R.id.et_phone, nameNumberAddress[1]);
		type(d, R.id.et_address, nameNumberAddress[2]);
		d.findViewById(R.id.btn_sure).performClick();
	}

	/**
	 * A drag from y 600 up to y 100, all stamped at the same time; the upward move is what the
	 * pull-to-refresh list takes as a pull-up to load more.
	 */
	private static void pullUp(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static void waitText(Activity a, int id, String s) {
		waitFor(() -> text(a, id).equals(s));
	}

	/** Waits while letting layout and drawing run. */
	private static void settle(BooleanSupplier condition) {
		// Idles 20 ms before each check, so every poll also advances layout and drawing.
		waitFor(() -> {
			idleFor(20);
			return condition.getAsBoolean();
		});
	}
}
