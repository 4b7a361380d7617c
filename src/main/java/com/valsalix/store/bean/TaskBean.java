package com.valsalix.store.bean;

/**
 * 积分任务 (Gson): id 任务类型(1..7), amount 完成次数, sum 获得积分
 */
public class TaskBean {
	String id;
	String amount;
	String sum;

	public String getId() {
		return id;
	}

	public String getAmount() {
		return amount;
	}

	public String getSum() {
		return sum;
	}

}
