/*
 * Counts named events through a private MultiCounter and gives the base class a dated snapshot of
 * every count, zeroing the counts as it takes the snapshot. Both increment and getValueAndReset
 * are synchronized on this instance, so no increment can fall between the copy and the reset and
 * be lost.
 */
package com.xiaomi.miliao.counter;

import com.xiaomi.miliao.common.TimeSpan;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 带自动重置和汇总功能的多计数器
 * 
 * <p>
 * 本计数器每隔resetTimeSpan重置一次，每凑满summaryTimeSpan时间段内的重置次数后会做一次汇总
 */
public class AutoResetMultiCounter extends AbstractAutoResetCounter<Map<String, AtomicLong>> {
	/** 计数器 */
	private MultiCounter counter;

	/** 计数结果 */
	private Map<String, AtomicLong> values;

	/**
	 * 构造函数
	 * 
	 * @param description 计数器描述
	 * @param resetTimeSpan 重置时间间隔
	 * @param summaryTimeSpan 汇总统计时间间隔
	 * @param names 要进行计数的计数器名称列表
	 */
	public AutoResetMultiCounter(String description, TimeSpan resetTimeSpan, TimeSpan summaryTimeSpan,
			String... names) {
		super(description, resetTimeSpan, summaryTimeSpan);
		this.counter = new MultiCounter(names);
	}

	public final synchronized long increment(String name) {
		return counter.increment(name);
	}

	@Override
	protected synchronized Record<Map<String, AtomicLong>> getValueAndReset() {
		//拷贝
		Map<String, AtomicLong> copy = counter.getCurrentCopy();
		// reset keeps every name seen so far at zero, so later snapshots still list those names
		// with a count of 0.
		counter.reset();
		return new Record<Map<String, AtomicLong>>(new Date(), copy);
	}

}
