/*
 * Serializable holder for one takeout store, with every value kept as a String and read or written
 * through plain getters and setters. The constructor gives number-like fields "0" and text fields
 * an empty string, so most getters return a non-null value before any setter runs.
 */
package com.valsalix.store.bean;

/**
 * 外卖的店铺Bean
 */
public class TakeOutStoreBean implements java.io.Serializable {
	/**
	 * The fields are package-private, so code in the same package can read or write them without
	 * going through the setters.
	 */
	String bid;
	String couns;
	String log;
	String nickname;
	String qisong;
	String star;
	String distance;
	String businessHours;
	String operatingstate;
	String full;
	String reduce;
	String balance;

	/**
	 * full and reduce are not given defaults here. They stay null until setFull or setReduce is
	 * called, while every other field starts as "0" or "".
	 */
	public TakeOutStoreBean() {
		bid = "";
		couns = "0";
		log = "";
		nickname = "";
		qisong = "0";
		star = "0";
		distance = "0";
		businessHours = "";
		operatingstate = "0";
		balance = "";
	}

	public String getFull() {
		return full;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public String getReduce() {
		return reduce;
	}

	public void setReduce(String reduce) {
		this.reduce = reduce;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getOperatingstate() {
		return operatingstate;
	}

	public void setOperatingstate(String operatingstate) {
		this.operatingstate = operatingstate;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getCouns() {
		return couns;
	}

	public void setCouns(String couns) {
		this.couns = couns;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getQisong() {
		return qisong;
	}

	public void setQisong(String qisong) {
		this.qisong = qisong;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

}
