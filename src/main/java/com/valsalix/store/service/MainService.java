/*
 * Owns the location client while the service lives, and exposes it through static methods so
 * screens can start or stop locating without binding. Each fix is kept in a static field and
 * announced by the RECEIVE_LOCATION broadcast; receivers then read getLocation.
 */
package com.valsalix.store.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 后台服务：持有定位客户端，每次定位结果都保存下来并广播 RECEIVE_LOCATION
 */
public class MainService extends Service implements BDLocationListener {

	private static LocationClient mLocationClient;
	private static BDLocation location;// 最近一次的定位结果

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocation();
		// Nulled so a later startLocation sees no running service and logs instead of using a
		// stopped client.
		mLocationClient = null;
	}

	/** 开始定位（已开始时重新请求一次） */
	public static void startLocation() {
		if (mLocationClient == null) {
			Log.d("aaa", "MainService not running");
			return;
		}
		if (mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else {
			mLocationClient.start();
		}
	}

	/** 停止定位 */
	public static void stopLocation() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	public static BDLocation getLocation() {
		// Null until the first fix; because the field is static, the last fix outlives the
		// service.
		return location;
	}

	@Override
	public void onReceiveLocation(BDLocation newLocation) {
		// Stored before the broadcast, so a receiver calling getLocation gets this fix.
		location = newLocation;
		Log.d("aaa", "location=" + newLocation.getLatitude() + "," + newLocation.getLongitude() + " " + newLocation.getAddrStr());
		sendBroadcast(new Intent("RECEIVE_LOCATION"));
	}

}
