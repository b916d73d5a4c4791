/*
 * Counts one kind of event in a single AtomicLong and gives the base class a dated snapshot of the
 * count, then sets the count back to zero.
 */
package com.xiaomi.miliao.counter;

import com.xiaomi.miliao.common.TimeSpan;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 带自动重置和汇总功能的单计数器
 * 
 * <p>
 * 本计数器每隔resetTimeSpan重置一次，每凑满summaryTimeSpan时间段内的重置次数后会做一次汇总
 */
public class AutoResetSingleCounter extends AbstractAutoResetCounter<AtomicLong> {
	/** 计数值 */
	private AtomicLong atomicLong;

	/**
	 * 构造函数
	 * 
	 * @param description 计数器描述
	 * @param resetTimeSpan 重置时间间隔
	 * @param summaryTimeSpan 汇总统计时间间隔
	 */
	public AutoResetSingleCounter(String description, TimeSpan resetTimeSpan, TimeSpan summaryTimeSpan) {
		super(description, resetTimeSpan, summaryTimeSpan);
		this.atomicLong = new AtomicLong(0);
	}

	/**
	 * Returns the count including this event, counted since the last getValueAndReset.
	 */
	public final long increment() {
		return atomicLong.incrementAndGet();
	}

	@Override
	protected Record<AtomicLong> getValueAndReset() {
		// The count is copied into a new AtomicLong, so the record stays fixed while counting goes
		// on in atomicLong.
		Record<AtomicLong> record = new Record<AtomicLong>(new Date(), new AtomicLong(atomicLong.get()));
		atomicLong.set(0);
		return record;
	}

}
