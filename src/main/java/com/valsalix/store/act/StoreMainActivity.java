/*
 * Hosts the main screen as three radio-button tabs that swap the index, user-info and more
 * fragments into one container. On create, the login state and cached user profile are read from
 * the "userInfo" preferences into MyApplication, and on destroy they are written back. The user
 * tab needs a login. When the user is logged out, it opens LoginActivity with request code 1, and
 * onActivityResult then either shows the user fragment or moves the check back to another tab.
 * lastPage records which fragment is on screen, so checking the same tab again does not replace
 * it.
 */
package com.valsalix.store.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valsalix.store.R;
import com.valsalix.store.base.BaseFragmentActivity;
import com.valsalix.store.bean.UserInfoBean;
import com.valsalix.store.fragment.IndexFragment;
import com.valsalix.store.fragment.moreFragment;
import com.valsalix.store.fragment.userInfoFragment;
import com.valsalix.store.util.MyApplication;

/**
 * 商家主页Activity
 */
public class StoreMainActivity extends BaseFragmentActivity implements OnCheckedChangeListener {
	RadioGroup rg_main;
	RadioButton rb_index, rb_user, rb_more;	
	FrameLayout vp_main; // 待显示的fragment容器
	IndexFragment index;
	userInfoFragment userInfo;
	moreFragment more;
	int lastPage = -1; // 上一个显示的fragment索引
	FragmentManager fm = getSupportFragmentManager();
	private boolean isFirst = true;
	private boolean gotoMyOrder; // true: 去我的订单 false: 反之
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 返回值表示:是否移除成功
		setContentView(R.layout.main);
		
		setLoginState();
		// 检查更新
		moreFragment.getServerVersion(this, true);
		
		// The gotoMyOrder extra is only remembered here. onResume acts on it after the tabs have
		// been set up.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			gotoMyOrder = b.getBoolean("gotoMyOrder");
		}
		init();
		control();
	}

	void setLoginState() {
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		MyApplication.setLoginState(sp.getInt("loginState", 0));
		// Only a stored state of 1 rebuilds the profile. When a key is absent, numeric fields
		// default to "0" and text fields to an empty string.
		if (MyApplication.getLoginState() == 1) {
			UserInfoBean uib = new UserInfoBean();
			uib.setUsername(sp.getString("userName", ""));
			uib.setBalance(sp.getString("balance", "0"));
			uib.setCompanyaddress(sp.getString("companyAddress", ""));
			uib.setConsignee(sp.getString("consignee", ""));
			uib.setCountday(sp.getString("countDay", "0"));
			uib.setHeadphoto(sp.getString("headPhoto", ""));
			uib.setHomeaddress(sp.getString("homeAddress", ""));
			uib.setIntegral(sp.getString("integral", "0"));
			uib.setNickname(sp.getString("nickname", ""));
			uib.setPhonenum(sp.getString("phoneNum", ""));
			uib.setSign(sp.getString("sign", "0"));
			uib.setUserid(sp.getString("userId", ""));
			MyApplication.uib = uib;
		}
	}
	
	private void control() {
		rb_index.setOnCheckedChangeListener(this);
		rb_more.setOnCheckedChangeListener(this);
		rb_user.setOnCheckedChangeListener(this);
		// Listeners are attached first so that this check fires onCheckedChanged. That shows the
		// index fragment, because lastPage starts at -1.
		rb_index.setChecked(true);
	}

	public void init() {
		index = new IndexFragment();
		more = new moreFragment();
		userInfo = new userInfoFragment();
		vp_main = (FrameLayout) findViewById(R.id.vp_store_main_act);
		rb_index = (RadioButton) findViewById(R.id.main_tab_home);
		rb_user = (RadioButton) findViewById(R.id.main_tab_user_center);
		rb_more = (RadioButton) findViewById(R.id.main_tab_more);
		rg_main = (RadioGroup) findViewById(R.id.rg_main_tab_group);
	}

	@Override
	protected void onResume() {
		if (gotoMyOrder) {
			// The flag is cleared before starting, so later resumes do not open MyOrderActivity
			// again.
			gotoMyOrder = false;
			startActivity(new Intent(this, MyOrderActivity.class));
		}
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) { // 登录返回
			// Still logged out after returning, so the user tab stays checked although no fragment
			// changed, and the check moves back. A lastPage of 0 or 1 returns to the index tab, 2
			// returns to the more tab, and -1 leaves the check where it is.
			if (MyApplication.getLoginState() == 0) {
				switch (lastPage) {
				case 0:
					rb_index.setChecked(true);
					break;
				case 1:
					rb_index.setChecked(true);
					break;
				case 2:
					rb_more.setChecked(true);
					break;

				default:
					break;
				}
			} else {
				// The fragment is shown here directly, because the user tab was already checked
				// before login and its check will not fire again.
				showFragment(1);
				lastPage = 1;
			}
		}
	}

	public void loginAct() {
		startActivityForResult(new Intent(this, LoginActivity.class), 1);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The RadioGroup also sends unchecks with isChecked false, and these are ignored, so each
		// tab switch is handled once.
		if (isChecked) {
			int id = buttonView.getId(); // 获取被选中的RadioButton id属性
			switch (id) {
			
			case R.id.main_tab_home: // 快店主页
				if (lastPage != 0) { 
					showFragment(0);
					lastPage = 0;
				}
				break;
			case R.id.main_tab_user_center: // 个人信息
				// Opening the login screen leaves lastPage unchanged; onActivityResult decides
				// which tab ends up shown.
				if (MyApplication.getLoginState() == 0) {
					loginAct();
				} else {
					if (lastPage != 1) {
						showFragment(1);
						lastPage = 1;
					} 
				}
				break;
			case R.id.main_tab_more: // 更多
				if (lastPage != 2) {
					showFragment(2);
					lastPage = 2;
				}
				break;

			default:
				break;
			}
		}
	}

	void showFragment(int page) {
		switch (page) {
		case 0:
			// Each replace swaps in the single fragment instance created in init, so every tab
			// reuses one object.
			fm.beginTransaction().replace(R.id.vp_store_main_act, index)
			.commit();
			break;
		case 1:
			fm.beginTransaction().replace(R.id.vp_store_main_act, userInfo)
			.commit();
			break;
		case 2:
			fm.beginTransaction().replace(R.id.vp_store_main_act, more)
			.commit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves under the same keys that setLoginState reads, and commit writes them before
		// returning.
		if (MyApplication.getLoginState() != 0) {
			if (MyApplication.uib != null) {
				SharedPreferences sp = getSharedPreferences(
						"userInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("userName", MyApplication.uib.getUsername());
				editor.putString("balance", MyApplication.uib.getBalance());
				editor.putString("companyAddress", MyApplication.uib.getCompanyaddress());
				editor.putString("consignee", MyApplication.uib.getConsignee());
				editor.putString("countDay", MyApplication.uib.getCountday());
				editor.putString("headPhoto", MyApplication.uib.getHeadphoto());
				editor.putString("homeAddress", MyApplication.uib.getHomeaddress());
				editor.putString("integral", MyApplication.uib.getIntegral());
				editor.putString("nickname", MyApplication.uib.getNickname());
				editor.putString("phoneNum", MyApplication.uib.getPhonenum());
				editor.putString("sign", MyApplication.uib.getSign());
				editor.putString("userId", MyApplication.uib.getUserid());
				editor.putInt("loginState", MyApplication.getLoginState());
				editor.commit();
				// After saving, every tracked activity is closed and the process exits. With
				// loginState 0 or a null uib, neither saving nor exiting happens.
				MyApplication.killAllActivity();
				System.exit(0);
			}
		}
	}
}
