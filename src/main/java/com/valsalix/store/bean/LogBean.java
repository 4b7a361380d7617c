/*
 * One points record, read-only through getters; createDate stays a string and is never parsed
 * here.
 */
package com.valsalix.store.bean;

/**
 * 积分记录 (Gson): id 类型(1..7), integral 积分, createDate "yyyy-MM-dd HH:mm:ss"
 */
public class LogBean {
	String id;
	String integral;
	String createDate;

	public String getId() {
		return id;
	}

	public String getIntegral() {
		return integral;
	}

	public String getCreateDate() {
		return createDate;
	}

}
