/*
 * Holds one order of the order list together with the goods it contains in childList. Everything
 * the server sends is kept as a string. contentShow and showAll are display state, not order data:
 * kept on the bean, they start false and outlast any one row view.
 */
package com.valsalix.store.bean;

import java.util.ArrayList;

/**
 * 我的订单里的一个订单
 */
public class OrderBean {
	String orderId;
	String orderNum;
	String nickname; // 接单商家
	/**
	 * amount and counts start as "0" so an unfilled order still reads as numeric and empty.
	 */
	String amount;
	String counts;
	String payment; // 支付方式下标(OrderContentsAdapter.PAYMENT), null: 按type显示
	String type;
	String status;
	String quickType; // "0": 快捷订单
	String level; // 评价星级
	String context; // 评价内容
	/**
	 * Each entry is a CommodityBean, whose selected_num serves as the item's count in the order.
	 */
	ArrayList<CommodityBean> childList;
	boolean contentShow; // 评价是否展开
	boolean showAll; // 是否显示全部商品

	/**
	 * The adapter parses status and level as ints and compares quickType with "0", so they start
	 * as numbers ("1": not a quick order); payment stays null until set; childList is never null.
	 */
	public OrderBean() {
		orderId = "";
		orderNum = "";
		nickname = "";
		amount = "0";
		counts = "0";
		type = "";
		status = "0";
		quickType = "1";
		level = "0";
		context = "";
		childList = new ArrayList<CommodityBean>();
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCounts() {
		return counts;
	}

	public void setCounts(String counts) {
		this.counts = counts;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getQuickType() {
		return quickType;
	}

	public void setQuickType(String quickType) {
		this.quickType = quickType;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public ArrayList<CommodityBean> getChildList() {
		return childList;
	}

	/**
	 * Replaces the list object itself; passing null gives up the constructor's non-null list.
	 */
	public void setChildList(ArrayList<CommodityBean> childList) {
		this.childList = childList;
	}

	public boolean isContentShow() {
		return contentShow;
	}

	public void setContentShow(boolean contentShow) {
		this.contentShow = contentShow;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

}
