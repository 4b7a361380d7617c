/*
 * Shows the current user's photo, name, points and balance, and sends taps on its entries to the
 * matching screens. onCreateView wires the views once. onResume reads MyApplication.uib each time
 * the fragment comes back, so edits made elsewhere show up. onClick either starts an activity or
 * logs out by clearing uib and the saved login state.
 */
package com.valsalix.store.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valsalix.store.R;
import com.valsalix.store.act.AlterUsetInfoActivity;
import com.valsalix.store.act.JiFenActivity;
import com.valsalix.store.act.MyOrderActivity;
import com.valsalix.store.act.NotifiAct;
import com.valsalix.store.util.CircleImageView;
import com.valsalix.store.util.MyApplication;

/**
 * 个人中心: the logged-in user, and the ways to the profile, orders, messages, points and logout.
 */
public class userInfoFragment extends Fragment implements OnClickListener {
	CircleImageView civ_head_photo;
	TextView tv_user_name, tv_jifen_count, tv_yue_value;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout root's own layout params are not applied.
		View v = inflater.inflate(R.layout.user_center_store_main_act, null);
		civ_head_photo = (CircleImageView) v.findViewById(R.id.civ_head_photo);
		tv_user_name = (TextView) v.findViewById(R.id.tv_user_name);
		tv_jifen_count = (TextView) v.findViewById(R.id.tv_jifen_count);
		tv_yue_value = (TextView) v.findViewById(R.id.tv_yue_value);
		// Every entry goes to the one onClick, which tells them apart by id; each id must exist in
		// this layout or findViewById returns null and the call throws.
		int[] ids = { R.id.rl_user_base_info, R.id.tv_my_order, R.id.tv_message,
				R.id.tv_my_jifen, R.id.btn_log_out };
		for (int id : ids) {
			v.findViewById(id).setOnClickListener(this);
		}
		return v;
	}

	/** 每次显示时刷新, since the profile screen changes the user */
	@Override
	public void onResume() {
		super.onResume();
		// With no user there is nothing to show, and the views keep whatever they last had.
		if (MyApplication.uib == null)
			return;
		civ_head_photo.setImageUrl2(MyApplication.uib.getHeadphoto());
		String name = MyApplication.uib.getNickname();
		tv_user_name.setText(name == null || name.length() == 0 ? MyApplication.uib.getUsername() : name);
		tv_jifen_count.setText("积分：" + MyApplication.uib.getIntegral());
		tv_yue_value.setText("余额：￥" + MyApplication.uib.getBalance());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_user_base_info:
			startActivity(new Intent(getActivity(), AlterUsetInfoActivity.class));
			break;
		case R.id.tv_my_order:
			startActivity(new Intent(getActivity(), MyOrderActivity.class));
			break;
		case R.id.tv_message:
			startActivity(new Intent(getActivity(), NotifiAct.class));
			break;
		case R.id.tv_my_jifen:
			startActivity(new Intent(getActivity(), JiFenActivity.class));
			break;
		case R.id.btn_log_out:// 退出登录
			// Clears the user in memory and the loginState flag in the userInfo preferences. The
			// host activity must hold the main_tab_home RadioButton, which is checked to move back
			// to the home tab.
			MyApplication.uib = null;
			MyApplication.setLoginState(0);
			getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
					.putInt("loginState", 0).commit();
			((RadioButton) getActivity().findViewById(R.id.main_tab_home)).setChecked(true);
			break;
		}
	}
}
