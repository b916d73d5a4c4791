package com.xiaomi.miliao.counter;

import java.util.Date;

/**
 * 记录
 * 
 * @param <U> value类型泛型参数
 */
public class Record<U> {

	/** 记录的时间 */
	private Date time;

	/** 这个时间记录的值 */
	private U value;

	/**
	 * 构造函数
	 * 
	 * @param time 时间
	 * @param value 这个时间记录的值
	 */
	public Record(Date time, U value) {
		this.time = time;
		this.value = value;
	}

	/**
	 * 获取时间
	 * 
	 * @return 记录的时间
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * 获取这个时间记录的值
	 * 
	 * @return 这个时间记录的值
	 */
	public U getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}

}
