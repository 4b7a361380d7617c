/*
 * Covers the user centre, the profile editor and the head photo on StoreMainActivity and the
 * screens it starts. Because Robolectric does not pass activity results back by itself, each flow
 * opens the started screen, acts on it, and hands its result code to the caller with
 * receiveResult, as with the login the user tab asks for. The restart test clears MyApplication's
 * user and login state to show that the logged-in user comes back from the shared preferences. The
 * photo test follows the camera, the gallery and the crop intents, writes the cropped picture
 * where the app reads it, and checks the upload and the scaled bitmap shown.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.fragment.IndexFragment;
import com.valsalix.store.fragment.moreFragment;
import com.valsalix.store.fragment.userInfoFragment;
import com.valsalix.store.util.CircleImageView;
import com.valsalix.store.util.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 9-11: the user centre, the profile and the head photo. */
public class UserCentreTest extends AppTest {

	private static Fragment shown(StoreMainActivity main) {
		// Fragment changes land only after the main looper runs, so it idles before asking which
		// fragment fills the container.
		idleFor(100);
		return main.getSupportFragmentManager().findFragmentById(R.id.vp_store_main_act);
	}

	/** Taps the "我的" tab of a logged-out main screen and logs in the demo user on the login it asks for. */
	private static void loginOnUserTab(StoreMainActivity main) {
		main.findViewById(R.id.main_tab_user_center).performClick();
		Intent ask = nextStarted();
		LoginActivity login = open(LoginActivity.class, ask);
		type(login, R.id.login_input_name, "13800000000");
		type(login, R.id.login_input_password, "123456");
		login.findViewById(R.id.btn_login_Login_act).performClick();
		waitFor(login::isFinishing);
		// The login result must be handed back by hand before the main screen switches to the user
		// tab.
		shadowOf(main).receiveResult(ask, shadowOf(login).getResultCode(), null);
		idleFor(100);
	}

	/** The platform's media store, which Android asks to file a camera's output file; it files nothing here. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers any call with an empty bundle, so a camera request that files its output
			// here gets a result rather than a missing provider.
			return new Bundle();
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void userTabAsksForLoginShowsTheUserAndLeadsToItsEntries() {
		StoreMainActivity main = open(StoreMainActivity.class, null);
		RadioButton more = (RadioButton) main.findViewById(R.id.main_tab_more);
		more.performClick();
		main.findViewById(R.id.main_tab_user_center).performClick();
		Intent ask = nextStarted();
		assertEquals(LoginActivity.class.getName(), ask.getComponent().getClassName());
		LoginActivity cancelled = open(LoginActivity.class, ask);
		cancelled.findViewById(R.id.ll_back).performClick();
		// A cancelled login hands back its result code, and the main screen returns to the tab
		// that was checked before.
		shadowOf(main).receiveResult(ask, shadowOf(cancelled).getResultCode(), null);
		assertTrue(more.isChecked());
		assertTrue(shown(main) instanceof moreFragment);

		loginOnUserTab(main);
		assertTrue(shown(main) instanceof userInfoFragment);
		View root = main.findViewById(R.id.vp_store_main_act);
		// The user fragment shows the demo user's nickname, points and balance from the login
		// answer.
		assertTrue(shows(root, "小明") && shows(root, "积分：420") && shows(root, "余额：￥200.00"));
		int[] entries = { R.id.rl_user_base_info, R.id.tv_my_order, R.id.tv_message, R.id.tv_my_jifen };
		Class<?>[] screens = { AlterUsetInfoActivity.class, MyOrderActivity.class, NotifiAct.class, JiFenActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}

		// Logging out returns to the home tab and clears the login state both in MyApplication and
		// in the userInfo preferences.
		main.findViewById(R.id.btn_log_out).performClick();
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_home)).isChecked());
		assertTrue(shown(main) instanceof IndexFragment);
		assertEquals(0, MyApplication.getLoginState());
		assertEquals(0, main.getSharedPreferences("userInfo", 0).getInt("loginState", 1));
		main.findViewById(R.id.main_tab_user_center).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void profileRefusesBadFieldsAndKeepsAChangeAcrossARestart() {
		StoreMainActivity main = open(StoreMainActivity.class, null);
		loginOnUserTab(main);
		main.findViewById(R.id.rl_user_base_info).performClick();
		AlterUsetInfoActivity alter = open(AlterUsetInfoActivity.class, nextStarted());
		assertEquals("小明", ((EditText) alter.findViewById(R.id.et_user_name)).getText().toString());
		type(alter, R.id.et_user_name, "123456789012");
		alter.findViewById(R.id.btn_commit).performClick();
		// Twelve characters break the 11-character limit on nicknames.
		assertEquals("重设昵称不能超过11个字符", toast());
		type(alter, R.id.et_user_name, "小明明");
		// Ten digits: refused before any request.
		type(alter, R.id.et_phone_shouhuoren, "1381111222");
		alter.findViewById(R.id.btn_commit).performClick();
		assertEquals("联系电话不正确！", toast());
		type(alter, R.id.et_phone_shouhuoren, "13811112222");
		type(alter, R.id.et_shouhuoren, "李四");
		alter.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "提交成功"));

		// the app starts again: the user comes back from the preferences
		MyApplication.uib = null;
		MyApplication.setLoginState(0);
		StoreMainActivity again = open(StoreMainActivity.class, null);
		again.findViewById(R.id.main_tab_user_center).performClick();
		// No login is started: the saved state counts as logged in.
		assertNull(nextStarted());
		assertTrue(shown(again) instanceof userInfoFragment);
		assertTrue(shows(again.findViewById(R.id.vp_store_main_act), "小明明"));
		assertEquals("13811112222", MyApplication.uib.getPhonenum());
		// and the server has it: a new login brings it back
		loginDemo();
		assertEquals("小明明", MyApplication.uib.getNickname());
		assertEquals("李四", MyApplication.uib.getConsignee());
	}

	/** Taps the head photo, chooses in DialogHeadAct, answers the picker it starts; returns the crop request. */
	private static Intent choose(AlterUsetInfoActivity alter, int button, String action, Intent picked) {
		alter.findViewById(R.id.civ_head_photo).performClick();
		Intent dialog = nextStarted();
		DialogHeadAct d = open(DialogHeadAct.class, dialog);
		// The button closes DialogHeadAct with its result code, which the profile screen turns
		// into the camera or gallery request.
		d.findViewById(button).performClick();
		assertTrue(d.isFinishing());
		shadowOf(alter).receiveResult(dialog, shadowOf(d).getResultCode(), null);
		Intent pick = nextStarted();
		assertEquals(action, pick.getAction());
		// Only a RESULT_OK answer from the picker makes the profile screen go on to the crop
		// request.
		shadowOf(alter).receiveResult(pick, Activity.RESULT_OK, picked);
		Intent crop = nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app is drawn for real
	public void headPhotoIsChosenCroppedScaledUploadedAndShown() throws Exception {
		loginDemo();
		AlterUsetInfoActivity alter = open(AlterUsetInfoActivity.class, null);
		CircleImageView civ = (CircleImageView) alter.findViewById(R.id.civ_head_photo);
		// The photo loads asynchronously, so the first bitmap is kept to tell it apart from the
		// uploaded one later.
		waitFor(() -> civ.getDrawable() instanceof BitmapDrawable); // the seed photo
		Bitmap before = ((BitmapDrawable) civ.getDrawable()).getBitmap();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		civ.performClick();
		// With no external storage the camera choice stops at a toast, since the photo has no file
		// to go to.
		shadowOf(alter).receiveResult(nextStarted(), DialogHeadAct.RESULT_CAMERA, null);
		assertEquals("未找到存储卡，无法存储照片！", toast());
		assertNull(nextStarted());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The camera request needs a media store to answer, which MediaStoreProvider gives.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File sd = Environment.getExternalStorageDirectory();
		Intent crop = choose(alter, R.id.btn_camera, MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The camera writes to faceImage.jpg on external storage, and that file is what goes to
		// crop.
		assertEquals(Uri.fromFile(new File(sd, "faceImage.jpg")), crop.getData());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		crop = choose(alter, R.id.btn_picture, Intent.ACTION_GET_CONTENT, new Intent().setData(picture));
		assertEquals(picture, crop.getData());

		// the crop screen writes its picture where it was told to
		Bitmap cropped = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		sd.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(sd, "cropImageTemp.jpg"))) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(alter).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals("上传成功", toast());
		String url = MyApplication.uib.getHeadphoto();
		// The uploaded photo's address points at the test server.
		assertTrue(url.startsWith(server.baseUrl()));
		// The bitmap is compared by identity, so any newly loaded picture ends the wait.
		waitFor(() -> ((BitmapDrawable) civ.getDrawable()).getBitmap() != before);
		Bitmap shown = ((BitmapDrawable) civ.getDrawable()).getBitmap();
		// scaled to fit a quarter of the 320x470 screen: 400 halved three times
		assertEquals(50, shown.getWidth());
		assertEquals(50, shown.getHeight());
		// The centre pixel avoids any edge effects of the scaling; JPEG's loss allows a small
		// margin around pure red.
		int red = shown.getPixel(25, 25); // the picture's own colour, through JPEG and back
		assertTrue(Color.red(red) > 240 && Color.green(red) + Color.blue(red) < 30);
	}
}
