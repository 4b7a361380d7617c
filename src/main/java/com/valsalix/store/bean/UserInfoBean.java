/*
 * Holds the logged-in user as plain strings, shared app-wide as MyApplication.uib. Gson builds it
 * with the no-argument constructor and then sets only the keys present, so absent keys keep the
 * defaults. The order form and the user centre read it, and setBalance is also called locally
 * after a balance-paid order.
 */
package com.valsalix.store.bean;

/**
 * 用户信息Bean, filled by Gson from the server's user object (the field names are its keys).
 */
public class UserInfoBean {
	String userid;
	String username;
	/**
	 * When empty, the user centre shows username instead.
	 */
	String nickname;
	/**
	 * consignee, phonenum and homeaddress prefill the order form.
	 */
	String consignee; // 常用收货人
	String phonenum;
	String companyaddress;
	String homeaddress;
	String headphoto;
	/**
	 * Kept as a plain decimal string: ConfirmAnOrder parses it with new BigDecimal and writes it
	 * back with toPlainString after paying, so "50" less 30 becomes "20".
	 */
	String balance; // 余额
	String integral; // 积分
	String countday; // 连续签到天数
	String sign; // 今天是否签到 "0"/"1"

	/** Keys missing from the server's answer keep these values. */
	public UserInfoBean() {
		userid = "";
		username = "";
		nickname = "";
		consignee = "";
		phonenum = "";
		companyaddress = "";
		homeaddress = "";
		headphoto = "";
		balance = "0";
		integral = "0";
		countday = "0";
		sign = "0";
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getCompanyaddress() {
		return companyaddress;
	}

	public void setCompanyaddress(String companyaddress) {
		this.companyaddress = companyaddress;
	}

	public String getHomeaddress() {
		return homeaddress;
	}

	public void setHomeaddress(String homeaddress) {
		this.homeaddress = homeaddress;
	}

	public String getHeadphoto() {
		return headphoto;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getCountday() {
		return countday;
	}

	public void setCountday(String countday) {
		this.countday = countday;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
