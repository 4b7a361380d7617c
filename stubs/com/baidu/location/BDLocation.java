/*
 * A plain stand-in of Baidu location's BDLocation: one result of LocationClient. A failed
 * location has no address (getAddrStr() is null).
 */
package com.baidu.location;

public class BDLocation {

	private double latitude, longitude;
	private String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
