/*
 * Robolectric tests of the more tab of the main screen. They cover the version check at start and
 * on request, the APK download it offers, clearing the cache, and the switch that stops pictures
 * on 2G. They also cover the help, about and phone rows, and feedback and sharing, which need a
 * login. moreTab and versionDialog both wait on ShadowDialog's latest dialog, which is a
 * ProgressDialog until the server has answered the check, so they wait that out before reading a
 * dialog or switching tabs.
 */
package com.valsalix.store.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.act.AboutUsActivity;
import com.valsalix.store.act.FankuiAct;
import com.valsalix.store.act.LoginActivity;
import com.valsalix.store.act.ShowTextAct;
import com.valsalix.store.act.StoreMainActivity;
import com.valsalix.store.act.WebShowAct;
import com.valsalix.store.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends AppTest {

	/** The main screen after its start-up version check has answered, on the more tab. */
	private static StoreMainActivity moreTab() {
		StoreMainActivity act = HomeTest.mainScreen();
		// When it has nothing to say, the start-up check may leave its wait dialog on top but
		// hidden, so either case ends the wait.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		act.findViewById(R.id.main_tab_more).performClick();
		idleFor(100);
		return act;
	}

	/** The version dialog the check shows, once the server has answered. */
	private static Dialog versionDialog() {
		// Only the type is waited on; the test then asserts that the dialog of the answer is
		// showing.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("检查版本", text(d, R.id.tv_dialog_title));
		return d;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void upToDateCheckIsSilentAtStartAndSaysSoOnRequest() {
		// Robolectric's package manager answers the app's own package lookups from this record, so
		// setting it before the main screen starts decides which version the check compares with
		// the server's.
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.versionCode = 2; // the server's version is installed
		installed.versionName = "2.0";
		StoreMainActivity act = moreTab();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // nothing but the wait
		act.findViewById(R.id.tv_update_version).performClick();
		Dialog d = versionDialog();
		assertEquals("当前版本：2.0\n当前版本无需更新。", text(d, R.id.tv_dialog_message));
		// With nothing to update, the yes button is hidden, and the no button, labelled 确定, only
		// closes the dialog.
		assertEquals(View.GONE, d.findViewById(R.id.tv_dialog_yes).getVisibility());
		assertEquals("确定", text(d, R.id.tv_dialog_no));
		d.findViewById(R.id.tv_dialog_no).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedWithProgress() throws Exception {
		// The download writes to external storage, so the storage must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StoreMainActivity act = HomeTest.mainScreen();
		Dialog atStart = versionDialog();
		// The installed version is 1.0 by default and the server offers 2.0, so the check speaks
		// up at start, unlike in the up-to-date test.
		assertEquals("最新版本：2.0\n当前版本：1.0", text(atStart, R.id.tv_dialog_message));
		assertEquals("暂不更新", text(atStart, R.id.tv_dialog_no));
		atStart.findViewById(R.id.tv_dialog_no).performClick();
		assertFalse(atStart.isShowing());

		act.findViewById(R.id.main_tab_more).performClick();
		idleFor(100);
		act.findViewById(R.id.tv_update_version).performClick();
		Dialog d = versionDialog();
		assertEquals("立即更新", text(d, R.id.tv_dialog_yes));
		d.findViewById(R.id.tv_dialog_yes).performClick();
		assertFalse(d.isShowing());
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download posts notification 1111 and updates it. The wait ends once its text reports
		// completion, and the progress must then read 100.
		waitFor(() -> shadowOf(nm).getNotification(1111) != null && "下载完成，点击安装".equals(
				shadowOf(nm).getNotification(1111).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		Notification n = shadowOf(nm).getNotification(1111);
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("下载新版本", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The file is named after the offered version, so version 2.0 is saved as
		// store/store2.0.apk under external storage.
		File apk = new File(Environment.getExternalStorageDirectory(), "store/store2.0.apk");
		assertEquals(apk.getPath(), shadowOf(n.contentIntent).getSavedIntent().getData().getPath());
		byte[] served;
		try (InputStream in = new URL(server.baseUrl() + "files/store2.0.apk").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void updateWithoutStorageEndsWithAMessage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		moreFragment.updateFile = null; // no update was downloaded before
		StoreMainActivity act = HomeTest.mainScreen();
		// With the storage removed, accepting the offer shows the toast 下载失败 at once and posts no
		// download notification.
		versionDialog().findViewById(R.id.tv_dialog_yes).performClick();
		assertEquals("下载失败", toast());
		assertNull(shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1111));
	}

	@Test
	public void clearCacheEmptiesItAndDisablesTheRow() throws Exception {
		// 40 * 1024 = 40960 bytes, and 40960 / 1048576 ≈ 0.039 MB, which the tab shows rounded to
		// two decimals as 0.04MB.
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.tmp").toPath(), new byte[40 * 1024]);
		StoreMainActivity act = moreTab();
		TextView size = (TextView) act.findViewById(R.id.tv_cache_count);
		View row = act.findViewById(R.id.ll_clear_cache);
		assertEquals("0.04MB", size.getText().toString());
		assertTrue(row.isEnabled());
		row.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("清除缓存", text(d, R.id.tv_dialog_title));
		d.findViewById(R.id.tv_dialog_yes).performClick();
		assertFalse(d.isShowing());
		// Confirming the dialog empties the cache directory, shows 0.00MB and disables the row.
		assertEquals("0.00MB", size.getText().toString());
		assertFalse(row.isEnabled());
		assertEquals(0, act.getCacheDir().listFiles().length);
	}

	@Test
	public void twoGSwitchIsKeptAcrossARestartAndStopsPicturesOn2G() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active mobile connection of type GPRS makes the device count as being on 2G.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED));
		CheckBox cb = (CheckBox) moreTab().findViewById(R.id.cb_2g_net_down);
		// The box starts ticked; unticking it stores false under "down" in the "store"
		// preferences.
		assertTrue(cb.isChecked());
		cb.performClick();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE).getBoolean("down", true));
		// A new main screen reads the saved choice when it starts.
		StoreMainActivity act = HomeTest.mainScreen();
		ImageView pic = (ImageView) act.findViewById(R.id.ImageView01);
		TextView name = (TextView) act.findViewById(R.id.tv_cname1);
		waitFor(() -> "保温杯".equals(name.getText().toString()));
		// The shown names prove the data has arrived. One more second of wall-clock time gives any
		// picture request the chance to finish, and nopicture must still be shown after it.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(R.drawable.nopicture, shadowOf(pic.getDrawable()).getCreatedFromResId());

		act.findViewById(R.id.main_tab_more).performClick();
		idleFor(100);
		cb = (CheckBox) act.findViewById(R.id.cb_2g_net_down);
		assertFalse(cb.isChecked());
		cb.performClick(); // ticked: the pictures of the next start load
		ImageView loaded = (ImageView) HomeTest.mainScreen().findViewById(R.id.ImageView01);
		// On this fresh start, the picture must be replaced by a downloaded bitmap.
		waitFor(() -> loaded.getDrawable() instanceof BitmapDrawable
				&& shadowOf(loaded.getDrawable()).getCreatedFromResId() != R.drawable.nopicture);
	}

	@Test
	public void helpAboutCompanySiteAndServiceNumber() {
		StoreMainActivity act = moreTab();
		act.findViewById(R.id.tv_used_help).performClick();
		// Help opens ShowTextAct with the title 使用帮助 and the use_help text.
		Activity help = open(ShowTextAct.class, nextStarted());
		assertEquals("使用帮助", ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(act.getString(R.string.use_help), ((TextView) help.findViewById(R.id.tv_content)).getText().toString());

		act.findViewById(R.id.tv_about_us).performClick();
		Activity about = open(AboutUsActivity.class, nextStarted());
		// The link on the about screen opens the site given by yuming in WebShowAct.
		about.findViewById(R.id.tv_url).performClick();
		Activity web = open(WebShowAct.class, nextStarted());
		WebView wv = (WebView) web.findViewById(R.id.wv_);
		String site = act.getString(R.string.yuming);
		assertEquals(site, wv.getUrl());
		shadowOf(wv).pushEntryToHistory(site); // the page loaded, then a link followed in it
		shadowOf(wv).pushEntryToHistory(site + "contact.html");
		// Back first steps through the web view's history, and it finishes the screen only when no
		// history is left.
		web.onBackPressed();
		assertEquals(site, wv.getUrl());
		assertFalse(web.isFinishing());
		web.onBackPressed();
		assertTrue(web.isFinishing());

		act.findViewById(R.id.ll_telephone).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel://" + act.getString(R.string.call), dial.getDataString());
	}

	@Test
	public void feedbackAndShareNeedLoginAndFeedbackIsSent() {
		StoreMainActivity act = moreTab();
		// Without a login, both rows show the toast 请先登录 and open LoginActivity.
		for (int id : new int[] { R.id.tv_yijian_fankui, R.id.tv_fenxiang }) {
			act.findViewById(id).performClick();
			assertEquals("请先登录", toast());
			assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
		loginDemo();
		// Intents started before this point are dropped, so the next reads match the clicks that
		// follow.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		act.findViewById(R.id.tv_fenxiang).performClick();
		assertEquals(WXEntryActivity.class.getName(), nextStarted().getComponent().getClassName());
		act.findViewById(R.id.tv_yijian_fankui).performClick();
		FankuiAct fk = open(FankuiAct.class, nextStarted());
		Dialog before = ShadowDialog.getLatestDialog();
		fk.findViewById(R.id.btn_commit).performClick(); // empty: nothing sent
		idleFor(500);
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		EditText content = (EditText) fk.findViewById(R.id.et_content);
		content.setText("  "); // blanks: the server refuses
		fk.findViewById(R.id.btn_commit).performClick();
		assertEquals("提交失败", toast());
		// A refused submission keeps the screen open for another try, while a successful one
		// finishes it.
		assertFalse(fk.isFinishing());
		content.setText("晚上也能送水吗");
		fk.findViewById(R.id.btn_commit).performClick();
		assertEquals("提交成功", toast());
		assertTrue(fk.isFinishing());
	}
}
