/*
 * Application subclass whose static members hold process-wide state and helpers: login state, the
 * shopping cart map and derived order list, other lazily created lists, and a registry of open
 * activities. Cart totals and the order list are both computed from the cart map's values. The
 * share flow runs showShare, then the ShareSDK callback, then showNotifi and notifiServer, which
 * posts to BASE_URL. Network helpers classify the active connection. All state is static and
 * unsynchronized, so every caller sees the same collections.
 */
package com.valsalix.store.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.act.LoginActivity;
import com.valsalix.store.bean.CommodityBean;
import com.valsalix.store.bean.OrderBean;
import com.valsalix.store.bean.TakeOutStoreBean;
import com.valsalix.store.bean.UserInfoBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {



	public static final int WIFI = 1;
	public static final int NET_2G = 2;
	public static final int NET_3G = 3;
	/**
	 * showShare and mustLogin test only for 0, so any nonzero value counts as logged in.
	 */
	private static int loginState;// 登录状态 0 is not , 1 is logined
	/**
	 * Cart keyed by string. getAllPrice, getAllSelectedCount and inflateOrderList all read its
	 * values, including entries whose selected count is "0".
	 */
	private static HashMap<String, CommodityBean> shopping_car_commoditys;
	public static final String[] fenglei = { "全部", "快餐简餐", "美味小吃",
			"米粉粥面", "甜点饮品", "其他特色" };
	public static final String[] sort = { "按星级", "按距离" };
	private static ArrayList<CommodityBean> commoditys;
	private static ArrayList<CommodityBean> order_list;
	private static ArrayList<OrderBean> my_order_list;
	private static ArrayList<TakeOutStoreBean> takeOutList;
	public static String userId;
	public static String channelId;
	public static UserInfoBean uib;
	/**
	 * Registry of activities, filled by addActivity and emptied by killActivity and
	 * killAllActivity; exitApp relies on it to finish every tracked screen.
	 */
	static ArrayList<Activity> actList = new ArrayList<Activity>();

	/**
	 * Created on first call, so callers never get null. Every caller shares and mutates the same
	 * list instance.
	 */
	public static ArrayList<TakeOutStoreBean> getTakeOutList() {
		if (takeOutList == null) {
			takeOutList = new ArrayList<TakeOutStoreBean>();
		}
		return takeOutList;
	}

	public static ArrayList<OrderBean> getMyOrderList() {
		if (my_order_list == null) {
			my_order_list = new ArrayList<OrderBean>();
		}
		return my_order_list;
	}

	public static ArrayList<CommodityBean> getOrderList() {
		if (order_list == null) {
			order_list = new ArrayList<CommodityBean>();
		}
		return order_list;
	}
	public static String[] mContent = { "无", "满28元减3元", "满48元减6元", "满78元减8元",
			"满15元减1元" };
	/**
	 * Read once when the class loads, so a later change of storage mount is not reflected.
	 */
	public static String rootPath = Environment.getExternalStorageDirectory()
			.getPath();

	/**
	 * When logged out, this shows a toast, opens LoginActivity and returns without sharing.
	 * Otherwise it initialises ShareSDK, configures the share sheet and registers a callback; only
	 * onComplete reports to the server.
	 */
	public static void showShare(final Context context) {
		if (getLoginState() == 0) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			context.startActivity(new Intent(context, LoginActivity.class));
		} else {
			ShareSDK.initSDK(context);
			OnekeyShare oks = new OnekeyShare();
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();
			// 设置通知样式
			oks.setNotification(R.drawable.launch, context.getString(R.string.app_name));
			oks.setTitle(context.getString(R.string.share));
			// titleUrl是标题的网络链接

			oks.setTitleUrl("http://www.shop.example");
			// text是分享文本
			oks.setText("枯地");
			oks.setImageUrl("http://f1.sharesdk.cn/imgs/2014/02/26/owWpLZo_638x960.jpg");
			oks.setCallback(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					Log.d("aaa", "分享失败");
					showNotifi(context, "分享失败");
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					// 分享成功后回调此方法
					showNotifi(context, "分享成功");
					// notifiServer reads MyApplication.uib, so uib must already be set by the time
					// a share completes.
					notifiServer(context);
					Log.d("aaa", "分享成功");
					// arg0表示分享平台
					// arg2表示平台返回信息的HashMap
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					// 取消分享后回调此方法
					// arg0表示分享平台
					Log.d("aaa", "用户取消分享");
				}
			});

			// 启动分享GUI
			oks.show(context);
		}
	}

	/**
	 * Every notification uses id 2005, so each new one replaces the previous one instead of
	 * stacking.
	 */
	public static void showNotifi(Context context, String text) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder nc = new NotificationCompat.Builder(context);
		nc.setTicker(text);
		nc.setSmallIcon(R.drawable.launch);
		nc.setContentText(text);
		nm.notify(2005, nc.build());
	}

	/**
	 * Posts the current userId to BASE_URL + "phonePublic/share" and reads the integer "message"
	 * field from the reply. A 0 or 1 each produce a notification; any other value is ignored. A
	 * missing or non-integer field is only logged. A transport failure shows a toast.
	 */
	public static void notifiServer(final Context context) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userId", MyApplication.uib.getUserid());
		client.post(BASE_URL+"phonePublic/share", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("aaa", "resp=" + response.toString());
						super.onSuccess(response);
						try {
							int result = response.getInt("message");
							switch (result) {
							case 0:
								showNotifi(context, "分享成功，积分+5");
								break;
							case 1:
								showNotifi(context, "今日");
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d("aaa", "asdfkjasd;fjas=" + e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {

						super.onFailure(error, content);
						Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
								.show();

					}
				});
	}

	/**
	 * Rebuilds the order list from cart entries whose selected count is not "0"; for example, a
	 * cart {A:"2", B:"0"} yields [A]. getOrderList() runs first so that order_list is non-null
	 * before the loop writes to the field directly.
	 */
	public static void inflateOrderList() {
		getOrderList().clear();
		ArrayList<CommodityBean> list = new ArrayList<CommodityBean>(
				MyApplication.getShopping_car_commditys().values());
		for (CommodityBean temp : list) {
			// This is a string comparison with "0", not a numeric one.
			if (!temp.getSelected_num().equals("0")) {
				order_list.add(temp);
			}
		}
	}

	public static ArrayList<CommodityBean> getCommoditys() {
		if (commoditys == null) {
			commoditys = new ArrayList<CommodityBean>();
		}
		return commoditys;
	}

	public static HashMap<String, CommodityBean> getShopping_car_commditys() {
		if (shopping_car_commoditys == null) {
			shopping_car_commoditys = new HashMap<String, CommodityBean>();
		}
		return shopping_car_commoditys;
	}

	/**
	 * Each line is the price string times the count string, built with BigDecimal to avoid binary
	 * rounding. For example, "12.5"×"2" plus "3"×"1" gives 28.0. An empty cart gives 0. A
	 * non-numeric string throws NumberFormatException.
	 */
	public static BigDecimal getAllPrice() {
		BigDecimal allPrice = new BigDecimal("0");
		for (CommodityBean temp : MyApplication.getShopping_car_commditys()
				.values()) {
			BigDecimal price = new BigDecimal(temp.getPrice())
					.multiply(new BigDecimal(temp.getSelected_num()));
			allPrice = allPrice.add(price);
		}
		return allPrice;
	}

	/**
	 * Sums the parsed counts, so "2" and "3" give 5. A non-integer count throws
	 * NumberFormatException.
	 */
	public static int getAllSelectedCount() {
		int allCount = 0;
		for (CommodityBean temp : MyApplication.getShopping_car_commditys()
				.values()) {
			allCount += Integer.parseInt(temp.getSelected_num());
		}
		return allCount;
	}

	public static void setLoginState(int loginState) {
		MyApplication.loginState = loginState;
	}

	public static int getLoginState() {
		return loginState;
	}

	public static void addActivity(Activity act) {
		if (act != null) {
			actList.add(act);
		}
	}

	/**
	 * Removes the entry that is the same object (==) as act, then finishes it unless it is already
	 * finishing. With null, no finish call is made.
	 */
	public static void killActivity(Activity act) {
		for (int i = 0; i < actList.size(); i++) {

			if (actList.get(i) == act) {
				actList.remove(i);
			}
		}
		if (act != null && !act.isFinishing()) {
			act.finish();
		}

	}

	/**
	 * Finishes everything first, then clears the list, so the loop never modifies the list it is
	 * iterating.
	 */
	public static void killAllActivity() {
		for (Activity act : actList) {
			if (act != null && !act.isFinishing()) {
				act.finish();
			}
		}
		actList.clear();
	}

	/**
	 * 退出整个应用程序
	 */
	public static void exitApp(Activity act) {
		// 销毁所有的Activity
		killAllActivity();
		// 关闭整个VM
		ActivityManager activityManager = (ActivityManager) act
				.getSystemService(Context.ACTIVITY_SERVICE);
		// After the tracked activities are finished, the package is restarted through
		// ActivityManager and System.exit(0) ends the process.
		activityManager.restartPackage(act.getPackageName());
		System.exit(0);
	}
	
	/**
	 * Returns null when no network is active; isNetConnected handles that case.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivity.getActiveNetworkInfo();
	}

	public static boolean isNetConnected(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null)
			return networkInfo.isConnected();
		return false;
	}

	/**
	 * Redirects to login and returns false when logged out. Callers should continue only on true.
	 */
	public static boolean mustLogin(Context context) {
		if (MyApplication.getLoginState() == 0) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			context.startActivity(new Intent(context, LoginActivity.class));
			return false;
		} else {
			return true;
		}
	}

	

	/**
	 * Returns -1 when not connected, WIFI (1) for Wi-Fi, NET_2G or NET_3G for the listed mobile
	 * subtypes, and 0 for any other subtype or connection type. For example, HSDPA gives 3, while
	 * a mobile subtype not listed here gives 0.
	 */
	public static int getNetType(Context context) {
		if (!isNetConnected(context)) {
			return -1;
		}
		NetworkInfo networkInfo = getNetworkInfo(context);
		int netType = 0;
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			netType = WIFI;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			Log.d("aaa", networkInfo.getSubtypeName());
			switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
				// CDMA网络类型为2G
				netType = NET_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				// W-CDMA及EVDO网络类型为3G
				netType = NET_3G;
				break;
			default:
				// 未知网络类型
				netType = 0;
			}
		}
		return netType;
	}
	/** The server's address: the system property store.base_url when set. */
	public static final String BASE_URL = System.getProperty("store.base_url",
			"http://203.0.113.10/convenience/");
}
