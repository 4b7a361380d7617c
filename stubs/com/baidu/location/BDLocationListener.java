/*
 * A plain stand-in of Baidu location's BDLocationListener: receives the results of LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
