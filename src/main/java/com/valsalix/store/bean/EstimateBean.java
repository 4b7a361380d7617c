/*
 * Holds one store review as strings; with no setters its fields are set by Gson, and missing keys
 * stay null.
 */
package com.valsalix.store.bean;

/**
 * 店铺评价 (Gson): star 星级, content 内容, date 时间, nickname 评价人
 */
public class EstimateBean {
	String star;
	String content;
	String date;
	String nickname;

	public String getStar() {
		return star;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getNickname() {
		return nickname;
	}

}
