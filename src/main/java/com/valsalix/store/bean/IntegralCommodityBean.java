/*
 * Points-shop item as four strings read through getters; any key absent from the server's answer
 * stays null.
 */
package com.valsalix.store.bean;

/**
 * 积分商城商品 (Gson): id, name, picture, integra 所需积分
 */
public class IntegralCommodityBean {
	String id;
	String name;
	String picture;
	String integra;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getIntegra() {
		return integra;
	}

}
