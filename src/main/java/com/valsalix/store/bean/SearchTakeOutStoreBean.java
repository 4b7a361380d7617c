/*
 * Adds the discount text to the inherited store fields; it stays null until set.
 */
package com.valsalix.store.bean;

/**
 * 外卖搜索结果里的商家 (fastjson fills it through the public setters)
 */
public class SearchTakeOutStoreBean extends TakeOutStoreBean {
	String discount;

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

}
