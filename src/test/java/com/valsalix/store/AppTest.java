/*
 * Shared base for Robolectric tests that drive the real screens against a local StoreServer. The
 * server starts once per JVM, and its address goes into the store.base_url system property. Before
 * each case, resetState rewinds the server and the app's shared state. Tests then act on screens
 * and use waitFor, toast and shows to wait for asynchronous results, which only arrive when the
 * main looper is pumped.
 */
package com.valsalix.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valsalix.store.act.LoginActivity;
import com.valsalix.store.util.MyApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

/** Base of the app's tests: the stand-in server on 127.0.0.1, and waiting on what screens show. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StoreServer server;

	@BeforeClass
	public static void startServer() {
		// Static and null-checked, so every test class in the run shares one server.
		if (server == null) {
			server = StoreServer.start(0);
			System.setProperty("store.base_url", server.baseUrl());
		}
	}

	/** Each case starts from the server's seed data, logged out, with an empty cart. */
	@Before
	public void resetState() {
		// The server goes back to its seed data first; MyApplication's shared collections are
		// cleared too, since they would otherwise carry over from the previous case.
		server.reset();
		MyApplication.setLoginState(0);
		MyApplication.uib = null;
		MyApplication.getShopping_car_commditys().clear();
		MyApplication.getCommoditys().clear();
		MyApplication.getOrderList().clear();
		MyApplication.getTakeOutList().clear();
		ShadowToast.reset();
	}

	/** Logs in through LoginActivity, as the main screen's login does. */
	protected static void login(String name, String password) {
		LoginActivity act = open(LoginActivity.class, null);
		((EditText) act.findViewById(R.id.login_input_name)).setText(name);
		((EditText) act.findViewById(R.id.login_input_password)).setText(password);
		act.findViewById(R.id.btn_login_Login_act).performClick();
		// If the screen never finishes, waitFor fails the test after 30 s.
		waitFor(act::isFinishing);
		// Drops the login toast, so the next toast() waits for one the test itself caused.
		ShadowToast.reset();
	}

	/** The demo user of the server's seed data. */
	protected static void loginDemo() {
		login("13800000000", "123456");
	}

	/** Pumps the main looper until the condition holds, for at most 30 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Runs whatever is queued on the main looper, such as posted callbacks, then sleeps 10
			// ms to let other threads work.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the next toast and returns its text. */
	protected static String toast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Reset after reading, so each call waits for a fresh toast instead of returning the same
		// one.
		ShadowToast.reset();
		return text;
	}

	/** The next activity the screen started, or null. */
	protected static Intent nextStarted() {
		// Takes the intent off Robolectric's queue, so a second call returns the one after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup drives the activity through create, start and resume, so its listeners are in
		// place when this returns.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** True when a visible TextView below the view shows exactly this text. */
	protected static boolean shows(View v, String text) {
		// A hidden view hides its whole subtree, and the match is on the exact, whole text.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
