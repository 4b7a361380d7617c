/*
 * Checks the cold start. After 3 s of looper time the splash has started StoreMainActivity and
 * finished itself. The main screen opened from that intent holds IndexFragment in its container
 * and fills the first name view once the server answers.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.fragment.IndexFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

	@Test
	public void splashOpensMainScreenWithHomeTab() {
		WelcomAct welcome = Robolectric.buildActivity(WelcomAct.class).setup().get();
		idleFor(3000);
		Intent main = nextStarted();
		assertEquals(StoreMainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		StoreMainActivity act = open(StoreMainActivity.class, main);
		idleFor(100);
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.vp_store_main_act) instanceof IndexFragment);
		TextView name = (TextView) act.findViewById(R.id.tv_cname1);
		waitFor(() -> name.getText().length() > 0);
	}
}
