/*
 * Exercises login, registration and password reset through their views. Fields are filled with
 * type and buttons clicked, and each outcome is judged by the toast it raises, whether the
 * activity finishes, and the result code, login state and preferences left behind. The answers
 * asserted depend on the phone number typed, so fixed numbers pick fixed outcomes.
 * RegisterActivity and ForgetPasswordActivity keep the received verification code in their code
 * field, which the tests type back in.
 */
package com.valsalix.store.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.valsalix.store.AppTest;
import com.valsalix.store.R;
import com.valsalix.store.util.MyApplication;

import org.junit.Test;

/** Jobs 6-8: login, register, forgotten password. */
public class AccountTest extends AppTest {

	/** Taps the view and returns the toast it shows. */
	private static String tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return toast();
	}

	/** Seconds left on a countdown button, 0 once it is back to "获取验证码". */
	private static int left(Button b) {
		String t = b.getText().toString();
		// Reads the number before the first 秒: "30秒后可重新获取" gives 30. Text without 秒 is the idle
		// label and gives 0, so a wait on left(b) <= t also ends once the countdown has finished.
		return t.contains("秒") ? Integer.parseInt(t.substring(0, t.indexOf('秒'))) : 0;
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsEachAnswerOfTheServer() {
		LoginActivity act = open(LoginActivity.class, null);
		// The empty name is reported before the password, so the password message only appears
		// once a name is typed.
		assertEquals("请填入用户名！", tap(act, R.id.btn_login_Login_act));
		type(act, R.id.login_input_name, "13800000000");
		assertEquals("请填入密码！", tap(act, R.id.btn_login_Login_act));
		// Each row holds the number, the password and the expected toast. The successful login
		// comes last because it finishes the activity, and the loop checks that every refusal
		// leaves it open.
		String[][] answers = { { "13800000000", "654321", "密码错误！" },
				{ "13900000000", "123456", "该帐户还在等待审核，请稍后重试！" }, { "13700000000", "123456", "帐户不存在" },
				{ "13800000000", "123456", "登录成功" } };
		for (String[] a : answers) {
			type(act, R.id.login_input_name, a[0]);
			type(act, R.id.login_input_password, a[1]);
			assertEquals(a[2], tap(act, R.id.btn_login_Login_act));
			assertEquals(a[2].equals("登录成功"), act.isFinishing());
		}
		// After the successful login, the result code, application state, user bean and the
		// userInfo preferences all carry the logged-in user; 13800000000 maps to userId "1".
		assertEquals(1, shadowOf(act).getResultCode());
		assertEquals(1, MyApplication.getLoginState());
		assertEquals("小明", MyApplication.uib.getNickname());
		assertEquals("1", act.getSharedPreferences("userInfo", 0).getString("userId", null));
		assertEquals(1, act.getSharedPreferences("userInfo", 0).getInt("loginState", 0));
	}

	@Test
	public void registeringLogsInStraightAway() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_register_Login_act).performClick();
		// The register click is captured as a started intent and the activity is opened from it,
		// so the receiveResult below can pass that same intent back as the request LoginActivity
		// made.
		Intent started = nextStarted();
		RegisterActivity reg = open(RegisterActivity.class, started);
		type(reg, R.id.register_input_name, "13600000000");
		Button get = (Button) reg.findViewById(R.id.btn_get_check_number);
		get.performClick();
		waitFor(() -> "30秒后可重新获取".equals(get.getText().toString()));
		assertFalse(get.isEnabled());
		type(reg, R.id.register_input_password, "abcdef");
		type(reg, R.id.register_input_check_number, reg.code);
		type(reg, R.id.et_register_tuijianren, "13800000000");
		assertEquals("注册成功", tap(reg, R.id.btn_register));
		assertTrue(reg.isFinishing());
		// Results do not travel between activities here, so the register screen's code and data
		// are handed to the login screen by hand. LoginActivity then logs in with the new account,
		// as the toast, finish and username show.
		shadowOf(login).receiveResult(started, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("登录成功", toast());
		assertTrue(login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals("13600000000", MyApplication.uib.getUsername());
	}

	@Test
	public void registerChecksEachFieldAndCountsThirtySecondsDown() {
		RegisterActivity reg = open(RegisterActivity.class, null);
		// Both screens share the application and the server, so other can ask for a code for the
		// number that reg registers first; this leads to the 注册失败 refusal below.
		RegisterActivity other = open(RegisterActivity.class, null); // a second phone asking for the same number
		Button get = (Button) reg.findViewById(R.id.btn_get_check_number);
		// Ten digits fail the number check on both the code button and the register button.
		type(reg, R.id.register_input_name, "1360000000");
		assertEquals("请正确输入手机号", tap(reg, R.id.btn_get_check_number));
		assertEquals("请正确输入手机号", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_name, "13800000000");
		assertEquals("该手机号已注册", tap(reg, R.id.btn_get_check_number));
		type(reg, R.id.register_input_name, "13600000000");
		assertEquals("请先获取验证码", tap(reg, R.id.btn_register));
		get.performClick();
		// Waiting for both the code and the disabled button means the number change below is
		// checked against a code that exists.
		waitFor(() -> reg.code != null && !get.isEnabled());
		type(reg, R.id.register_input_name, "13600000001");
		assertEquals("您修改了手机号，请重新获取验证码", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_name, "13600000000");
		assertEquals("请填入密码", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_password, "abcde");
		assertEquals("密码不能少于6位", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_password, "abcdef");
		assertEquals("请填入验证码", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_check_number, reg.code + "0");
		assertEquals("验证码不正确", tap(reg, R.id.btn_register));
		type(reg, R.id.register_input_check_number, reg.code);
		type(reg, R.id.et_register_tuijianren, "13600000000");
		assertEquals("推荐人不应与注册号码相同", tap(reg, R.id.btn_register));
		// The protocol link opens ShowTextAct. The checkbox starts checked: the first click
		// disables register and the second enables it again.
		reg.findViewById(R.id.tv_protocol).performClick();
		ShowTextAct terms = open(ShowTextAct.class, nextStarted());
		assertTrue(shows(terms.getWindow().getDecorView(), "服务协议"));
		CheckBox agree = (CheckBox) reg.findViewById(R.id.cb_readed_protocol);
		agree.performClick();
		assertFalse(reg.findViewById(R.id.btn_register).isEnabled());
		agree.performClick();
		assertTrue(reg.findViewById(R.id.btn_register).isEnabled());

		type(other, R.id.register_input_name, "13600000000");
		other.findViewById(R.id.btn_get_check_number).performClick();
		waitFor(() -> other.code != null);
		// Clearing the referrer, which equalled the number, lets reg pass its last check.
		type(reg, R.id.et_register_tuijianren, "");
		assertEquals("注册成功", tap(reg, R.id.btn_register));
		type(other, R.id.register_input_password, "abcdef");
		type(other, R.id.register_input_check_number, other.code);
		assertEquals("注册失败", tap(other, R.id.btn_register));
		assertFalse(other.isFinishing());

		// Samples the countdown at 25, 20, 15, 10 and 5 seconds left, checking each time that the
		// button stays disabled. t copies s because the lambda needs an effectively final value.
		for (int s = 25; s > 0; s -= 5) {
			int t = s;
			waitFor(() -> left(get) <= t);
			assertFalse(get.isEnabled());
		}
		waitFor(get::isEnabled);
		assertEquals("获取验证码", get.getText().toString());
	}

	@Test
	public void forgottenPasswordIsChangedAndTheNewOneLogsIn() {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.tv_forget_password_loing_act).performClick();
		ForgetPasswordActivity f = open(ForgetPasswordActivity.class, nextStarted());
		Button get = (Button) f.findViewById(R.id.btn_get_check_number);
		int commit = R.id.btn_find_password_commit;
		// The code button and commit each have their own message for a missing or ten-digit
		// number.
		assertEquals("请输入手机号", tap(f, commit));
		type(f, R.id.et_input_phone, "1380000000");
		assertEquals("请正确的手机号码", tap(f, R.id.btn_get_check_number));
		assertEquals("手机号有误！", tap(f, commit));
		type(f, R.id.et_input_phone, "13800000000");
		assertEquals("请先获取验证码", tap(f, commit));
		get.performClick();
		waitFor(() -> "30秒后可重新获取".equals(get.getText().toString()));
		assertFalse(get.isEnabled());
		type(f, R.id.et_input_phone, "13800000001");
		assertEquals("您修改了手机号，请重新获取验证码！", tap(f, commit));
		type(f, R.id.et_input_phone, "13800000000");
		assertEquals("请输入密码！", tap(f, commit));
		type(f, R.id.et_input_password, "65432");
		assertEquals("密码不少于6位", tap(f, commit));
		type(f, R.id.et_input_password, "654321");
		type(f, R.id.et_check_number, f.code + "0");
		assertEquals("验证码错误", tap(f, commit));
		type(f, R.id.et_check_number, f.code);
		assertEquals("修改成功", tap(f, commit));
		assertTrue(f.isFinishing());

		// The login screen is still open underneath. The old password 123456 is refused and 654321
		// accepted, showing that the server stored the change.
		type(login, R.id.login_input_name, "13800000000");
		type(login, R.id.login_input_password, "123456");
		assertEquals("密码错误！", tap(login, R.id.btn_login_Login_act));
		type(login, R.id.login_input_password, "654321");
		assertEquals("登录成功", tap(login, R.id.btn_login_Login_act));
	}

	@Test
	public void changingThePasswordOfAnUnknownNumberFails() {
		// This number has no account, since login answered 帐户不存在 for it, yet a code is still
		// issued. Only the commit fails, and the screen stays open.
		ForgetPasswordActivity f = open(ForgetPasswordActivity.class, null);
		type(f, R.id.et_input_phone, "13700000000");
		f.findViewById(R.id.btn_get_check_number).performClick();
		waitFor(() -> f.code != null);
		type(f, R.id.et_input_password, "654321");
		type(f, R.id.et_check_number, f.code);
		assertEquals("修改失败", tap(f, R.id.btn_find_password_commit));
		assertFalse(f.isFinishing());
	}
}
