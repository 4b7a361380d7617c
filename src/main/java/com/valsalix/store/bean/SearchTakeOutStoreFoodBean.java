/*
 * Adds one food's name, picture and price to the inherited store fields, all strings with no
 * defaults, so a key missing from the answer leaves its getter returning null.
 */
package com.valsalix.store.bean;

/**
 * 外卖搜索结果里的商品(cname, picture, price)及其商家 (fastjson fills it through the public setters)
 */
public class SearchTakeOutStoreFoodBean extends TakeOutStoreBean {
	String cname;
	String picture;
	String price;

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

}
