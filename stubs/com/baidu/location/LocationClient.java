/*
 * A plain stand-in of Baidu location's LocationClient. It reports the device's last known fix from
 * the platform's LocationManager (the first of the gps, network and passive providers that has
 * one) with its address from android.location.Geocoder (the one getGeocoder gives, which a test
 * feeds through Robolectric's ShadowGeocoder.setFromLocation), or a BDLocation without an address
 * when there is no fix. Results are delivered on the main thread after start() or requestLocation().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static Geocoder geocoder;
	private static Context geocoderContext;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	/** The Geocoder that every LocationClient of this application asks for addresses. */
	public static Geocoder getGeocoder(Context context) {
		if (geocoder == null || geocoderContext != context.getApplicationContext()) {
			geocoderContext = context.getApplicationContext();
			geocoder = new Geocoder(geocoderContext);
		}
		return geocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	/**
	 * This stub's requestLocation returns nothing, unlike the Baidu client's, which returns a
	 * status code.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					BDLocation location = locate();
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
	}

	private BDLocation locate() {
		BDLocation result = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			try {
				fix = lm.getLastKnownLocation(provider);
			} catch (RuntimeException e) {
				// no permission or no such provider
			}
			if (fix != null) {
				break;
			}
		}
		if (fix == null) {
			return result;
		}
		result.setLatitude(fix.getLatitude());
		result.setLongitude(fix.getLongitude());
		try {
			List<Address> list = getGeocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++) {
					sb.append(list.get(0).getAddressLine(i));
				}
				result.setAddrStr(sb.length() > 0 ? sb.toString() : null);
			}
		} catch (Exception e) {
			// no geocoder or no network: the fix is reported without an address
		}
		return result;
	}
}
