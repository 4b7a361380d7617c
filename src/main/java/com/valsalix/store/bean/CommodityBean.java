/*
 * One item of goods with its price, monthly sales and the number picked, all kept as strings. The
 * same bean object can sit in the goods lists, the cart and the order at once, so a count changed
 * through one of them shows in the others.
 */
package com.valsalix.store.bean;

/**
 * 商品Bean: 便利店、外卖店的商品，也是购物车和订单里的一项
 */
public class CommodityBean {
	String id;
	String cname;
	String num; // 月售
	String picture;
	String price;
	String selected_num; // 选中数量

	/**
	 * Text fields start as "", counts and the price as "0", so a bean that only got a name (a
	 * quick order's remarks) reads as no goods.
	 */
	public CommodityBean() {
		id = "";
		cname = "";
		num = "0";
		picture = "";
		price = "0";
		selected_num = "0";
	}

	/** 选中数量加上delta(+1或-1) */
	public void chang_selected_num(int delta) {
		// Example: "2" with -1 gives "1", and "0" with -1 gives "-1"; a non-numeric count makes
		// parseInt throw NumberFormatException.
		selected_num = (Integer.parseInt(selected_num) + delta) + "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getcname() {
		return cname;
	}

	public void setcname(String cname) {
		this.cname = cname;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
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

	public String getSelected_num() {
		return selected_num;
	}

	public void setSelected_num(String selected_num) {
		this.selected_num = selected_num;
	}

}
