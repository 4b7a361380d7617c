/*
 * One notice's text and time, both strings, left null when absent.
 */
package com.valsalix.store.bean;

/**
 * 消息通知 (Gson): message 内容, createtime 时间
 */
public class NoticeBean {
	String message;
	String createtime;

	public String getMessage() {
		return message;
	}

	public String getCreatetime() {
		return createtime;
	}

}
