/*
 * Robolectric tests of the home tab of the main screen: the launch flag that opens the order list,
 * the ad carousel and its dots, the seeded mall items and the entry rows, some of which need a
 * login. Each test reaches the main screen through mainScreen, then clicks views and checks the
 * intent each click started, through started or nextStarted. These read started intents one at a
 * time, so a test ends with assertNull(nextStarted()) to show that its clicks started nothing
 * more.
 */
package com.valsalix.store.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.act.BianLiDianActivity;
import com.valsalix.store.act.JiFenActivity;
import com.valsalix.store.act.LoginActivity;
import com.valsalix.store.act.MyOrderActivity;
import com.valsalix.store.act.StoreMainActivity;
import com.valsalix.store.act.TakeOutActivity;
import com.valsalix.store.act.WebShowAct;
import com.valsalix.store.act.WelcomAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class HomeTest extends AppTest {

	/** The main screen as the splash opens it. */
	static StoreMainActivity mainScreen() {
		// Idling 3000 ms gives the welcome screen time to start the main screen; that started
		// intent is then opened, so any extras the welcome screen put on it reach
		// StoreMainActivity.
		Robolectric.buildActivity(WelcomAct.class).setup();
		idleFor(3000);
		return open(StoreMainActivity.class, nextStarted());
	}

	/**
	 * Gives the class name of the next started screen, or null when none was started, so that it
	 * can be compared with assertEquals.
	 */
	static String started() {
		Intent i = nextStarted();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void launchWithGotoMyOrderOpensMyOrders() {
		Intent welcome = new Intent(RuntimeEnvironment.getApplication(), WelcomAct.class).putExtra("gotoMyOrder", true);
		Robolectric.buildActivity(WelcomAct.class, welcome).setup();
		idleFor(3000);
		Intent main = nextStarted();
		// The welcome screen must pass the flag on to the main screen, which opens MyOrderActivity
		// as soon as it is set up.
		assertTrue(main.getBooleanExtra("gotoMyOrder", false));
		ActivityController<StoreMainActivity> c = Robolectric.buildActivity(StoreMainActivity.class, main).setup();
		assertEquals(MyOrderActivity.class.getName(), started());
		c.pause().resume(); // only once
		assertNull(nextStarted());
	}

	@Test
	public void carouselWrapsTurnsByItselfAndOpensTheAd() {
		StoreMainActivity act = mainScreen();
		ViewPager vp = (ViewPager) act.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) act.findViewById(R.id.viewGroup);
		waitFor(() -> vp.getAdapter() != null);
		// Three ads give five pages: a copy of the last ad at 0, the ads at 1 to 3, and a copy of
		// the first ad at 4. The first ad is shown at page 1, and page p lights dot p - 1.
		assertEquals(5, vp.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertPage(vp, dots, 1);
		idleFor(100);
		// The pager also keeps neighbouring pages as children, so the page in view is found by its
		// left edge matching the scroll position rather than by its index.
		for (int i = 0; i < vp.getChildCount(); i++) // the page in view
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				vp.getChildAt(i).performClick();
		Intent web = nextStarted();
		assertEquals(WebShowAct.class.getName(), web.getComponent().getClassName());
		assertNull(nextStarted());
		WebView wv = (WebView) open(WebShowAct.class, web).findViewById(R.id.wv_);
		assertEquals(server.baseUrl() + "files/ad1.html", wv.getUrl());

		idleFor(7000);
		assertPage(vp, dots, 2);
		idleFor(7000);
		assertPage(vp, dots, 3);
		idleFor(7000); // the copy of the first ad, then the first itself
		assertPage(vp, dots, 1);
		vp.setCurrentItem(0); // swiping back to the copy of the last ad
		assertPage(vp, dots, 3);
		// Dot i leads to page i + 1, so clicking dot 1 shows page 2.
		dots.getChildAt(1).performClick();
		assertPage(vp, dots, 2);

		act.findViewById(R.id.main_tab_more).performClick(); // its view gone, the carousel stands still
		idleFor(7000);
		assertEquals(2, vp.getCurrentItem());
		act.findViewById(R.id.main_tab_home).performClick(); // and a new view turns again
		idleFor(100);
		ViewPager again = (ViewPager) act.findViewById(R.id.viewpager);
		// The new pager may start on any page, so its page is read first, and exactly one turn is
		// expected in the next 7000 ms.
		int shown = again.getCurrentItem();
		idleFor(7000);
		assertEquals(shown + 1, again.getCurrentItem());
	}

	private static void assertPage(ViewPager vp, ViewGroup dots, int page) {
		// Only the dot at index page - 1 may have been made from dotc, and every other dot from
		// dotn; for page 3 that means dot 2.
		assertEquals(page, vp.getCurrentItem());
		for (int i = 0; i < dots.getChildCount(); i++)
			assertEquals(i == page - 1 ? R.drawable.dotc : R.drawable.dotn,
					shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
	}

	/**
	 * Native graphics decode the served pictures with their real pixels, so the colour of each
	 * picture can be checked.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mallItemsShowPicturePointsAndName() {
		StoreMainActivity act = mainScreen();
		int[] pics = { R.id.ImageView01, R.id.ImageView02, R.id.ImageView03 };
		int[] points = { R.id.TextView01, R.id.TextView02, R.id.TextView03 };
		int[] names = { R.id.tv_cname1, R.id.tv_cname2, R.id.tv_cname3 };
		String[][] seed = { { "保温杯", "300" }, { "折叠雨伞", "200" }, { "抽纸一提", "100" } };
		int[] colours = { 0xff3c78d2, 0xff8c50b4, 0xff46aa50 }; // blue.png, purple.png, green.png
		for (int i = 0; i < 3; i++) {
			ImageView iv = (ImageView) act.findViewById(pics[i]);
			// Waiting for a bitmap 16 pixels wide skips whatever the view shows before the served
			// picture has arrived.
			waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 16);
			assertEquals(colours[i], ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0));
			assertEquals(seed[i][1], ((TextView) act.findViewById(points[i])).getText().toString());
			assertEquals(seed[i][0], ((TextView) act.findViewById(names[i])).getText().toString());
		}
	}

	@Test
	public void entriesOpenTheirScreensAndPointsNeedLogin() {
		StoreMainActivity act = mainScreen();
		act.findViewById(R.id.tv_pianlidian).performClick();
		assertEquals(BianLiDianActivity.class.getName(), started());
		act.findViewById(R.id.tv_take_out).performClick();
		assertEquals(TakeOutActivity.class.getName(), started());
		for (int id : new int[] { R.id.tv_jifeng_title, R.id.ll_jifen_commodity2 }) {
			act.findViewById(id).performClick();
			assertEquals("请先登录", toast());
			assertEquals(LoginActivity.class.getName(), started());
		}
		loginDemo();
		// Intents started before and during the login are dropped, so each check in the loop reads
		// only the intent of its own click.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (int id : new int[] { R.id.tv_jifeng_title, R.id.ll_jifen_commodity1, R.id.ll_jifen_commodity3 }) {
			act.findViewById(id).performClick();
			assertEquals(JiFenActivity.class.getName(), started());
		}
		assertNull(nextStarted());
	}
}
