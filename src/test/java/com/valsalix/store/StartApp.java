/*
 * Drives the real splash and main screens under Robolectric with native graphics and captures what
 * a user would see. start() runs the splash, then rebuilds the main screen from the intent the
 * splash started. It then polls until the data and the picture have arrived, and finally hands the
 * decor view to print for text output and to a Canvas for the PNG.
 */
package com.valsalix.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.store.act.StoreMainActivity;
import com.valsalix.store.act.WelcomAct;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test of the default run: launches WelcomAct against the
 * server named by store.base_url, pumps the main looper (a bounded while) until the main screen has
 * its data and the carousel's current page its picture, prints the screen's visible texts and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(WelcomAct.class).setup();
		// Three seconds of looper time let the splash's delayed start run. Robolectric only
		// records the started intent rather than launching it, so StoreMainActivity is built from
		// that intent by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StoreMainActivity act = Robolectric.buildActivity(StoreMainActivity.class, main).setup().get();
		TextView name = (TextView) act.findViewById(R.id.tv_cname1);
		ViewPager carousel = (ViewPager) act.findViewById(R.id.viewpager);
		// Each round advances the looper 10 ms of virtual time and sleeps 10 ms of real time, so
		// work on other threads, which virtual time does not advance, can finish and post back.
		// After 500 rounds the loop gives up and the screen is captured as it stands.
		for (int i = 0; i < 500 && (name.getText().length() == 0 || !showsPicture(carousel)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		View root = act.getWindow().getDecorView();
		print(root);
		// Relies on the layout pass that setup() ran: with a zero width or height, createBitmap
		// throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so target/ is resolved against the working directory and must
		// already exist, or the stream constructor throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	/** Whether the carousel's current page (the one at its scroll position) shows a picture. */
	private static boolean showsPicture(ViewPager carousel) {
		// Pages lie side by side, so the current one is the child whose left edge equals the
		// scroll offset. With pages 720 px wide and scrollX 1440, that is the child at left 1440.
		// No match, as before the first layout, gives false.
		for (int i = 0; i < carousel.getChildCount(); i++) {
			View page = carousel.getChildAt(i);
			if (page.getLeft() == carousel.getScrollX())
				return ((ImageView) page).getDrawable() != null;
		}
		return false;
	}

	/**
	 * Depth-first walk in child order. An invisible or gone view cuts off its whole subtree.
	 * Buttons and edit fields print too, being TextViews.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
