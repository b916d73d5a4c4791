/*
 * Implements a counter that a background Timer resets every resetTimeSpan and summarizes once
 * enough resets fill summaryTimeSpan. On each tick, the subclass's getValueAndReset supplies a
 * Record. The reset listener sees it, then it goes into a queue bounded to maxSize. When index
 * reaches maxSize, the summary listener receives a copy of the queue. The constructor fixes
 * maxSize, and start must be called before any ticks happen.
 */
package com.xiaomi.miliao.counter;

import com.xiaomi.miliao.common.BoundedQueue;
import com.xiaomi.miliao.common.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带自动重置和汇总功能的计数器
 * 
 * <p>
 * 本计数器每隔resetTimeSpan重置一次，每凑满summaryTimeSpan时间段内的重置次数后会做一次汇总
 * 
 * @param <T> value类型泛型参数
 */
public abstract class AbstractAutoResetCounter<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAutoResetCounter.class);

	/** 计数器描述 */
	private String description;

	/** 汇总统计间隔 */
	private TimeSpan summaryTimeSpan;

	/** 重置间隔 */
	private TimeSpan resetTimeSpan;

	/** 最多累计的value个数 */
	private int maxSize;

	/** 当前累计到第几个value了 */
	private int index;

	/** 累加的值队列 */
	private BoundedQueue<Record<T>> queue;

	/** 最后一次重置的记录 */
	private Record<T> lastValue;

	/** 重置事件监听器 */
	private OnResetListener<T> onResetListener;

	/** 汇总事件监听器 */
	private OnSummaryListener<T> onSummaryListener;

	/** 计数器重置timer */
	private Timer timer;

	/** 计数器重置时启动的任务 */
	private ResetTask resetTask;

	/**
	 * 设置汇总监听器
	 * 
	 * @param listener 监听器
	 */
	public void setOnSummaryListener(OnSummaryListener<T> listener) {
		this.onSummaryListener = listener;
	}

	/**
	 * 设置重置监听器
	 * 
	 * @param listener 监听器
	 */
	public void setOnResetListener(OnResetListener<T> listener) {
		this.onResetListener = listener;
	}

	/**
	 * 构造函数
	 * 
	 * @param description        计数器描述
	 * @param resetTimeSpan      重置时间间隔
	 * @param summaryTimeSpan 汇总统计时间间隔
	 */
	public AbstractAutoResetCounter(String description, TimeSpan resetTimeSpan, TimeSpan summaryTimeSpan) {
		Validate.notNull(description, "description");
		Validate.notNull(resetTimeSpan, "resetTimeSpan");
		Validate.notNull(summaryTimeSpan, "summaryTimeSpan");
		this.description = description;
		this.summaryTimeSpan = summaryTimeSpan;
		this.resetTimeSpan = resetTimeSpan;

		LOGGER.debug("reset timespan {}", this.resetTimeSpan.getDescription());
		LOGGER.debug("summary timespan {}", this.summaryTimeSpan.getDescription());

		long resetTotal = resetTimeSpan.getTotalMilliseconds();
		long summaryTotal = summaryTimeSpan.getTotalMilliseconds();
		// Integer division gives the number of resets per summary: a 60000 ms reset with a 150000
		// ms summary gives 2. A summary shorter than the reset gives 1, so every reset also
		// summarizes.
		this.maxSize = summaryTotal < resetTotal ? 1 : (int) (summaryTotal / resetTotal);
		this.queue = new BoundedQueue<>(maxSize);
		this.timer = new Timer();
		this.resetTask = new ResetTask();
		LOGGER.debug(String.format("Counter %s, maxSize %d.", description, maxSize));
	}

	/**
	 * 開始
	 * <p>
	 * 本方法会让计数器开始工作
	 * 
	 * @see #stop()
	 */
	public void start() {
		long resetTime = resetTimeSpan.getTotalMilliseconds();
		// The same ResetTask instance is scheduled here and in start(Date), so java.util.Timer
		// rejects a second start call on this counter.
		timer.scheduleAtFixedRate(resetTask, resetTime, resetTime);
		LOGGER.debug(String.format("Start timer, period %d", resetTime));
	}

	/**
	 * 開始
	 * <p>
	 * 本方法会让计数器开始工作
	 * 
	 * @param firstTime the time at which first task execution should occur
	 * @see #stop()
	 */
	public void start(Date firstTime) {
		long resetTime = resetTimeSpan.getTotalMilliseconds();
		timer.scheduleAtFixedRate(resetTask, firstTime, resetTime);
		LOGGER.debug(String.format("Start timer, period %d", resetTime));
	}

	
	/**
	 * 停止
	 * <p>
	 * 本方法会让计数器停止工作
	 * 
	 * @see #start()
	 */
	public void stop() {
		if (timer != null) {
			LOGGER.debug("Stop timer");
			// A cancelled java.util.Timer accepts no new tasks, so after stop this counter cannot
			// be started again.
			timer.cancel();
		}
	}

	/** 重置计数器 */
	private class ResetTask extends TimerTask {
		@Override
		public void run() {
			// Catching Throwable keeps the Timer thread alive. An uncaught exception would end
			// that thread and silently stop all later resets.
			try {
				LOGGER.debug("Reset the counter");
				lastValue = getValueAndReset();
				if (onResetListener != null) {
					onResetListener.onReset(lastValue);
				}
				// The reset listener runs before the record is queued, so a listener exception
				// skips both the queueing and the index step for that tick.
				queue.offer(lastValue);
				index++;
				if (index == maxSize) {
					LOGGER.debug("Summary the counter");
					// 清零
					index = 0;
					// 调用监听器
					if (onSummaryListener != null) {
						// Passes a copy, so records offered on later ticks do not change the
						// collection the listener holds.
						onSummaryListener.onSummary(getAllValues());
					}
				}
			} catch (Throwable e) {
				LOGGER.error("Error in timer.", e);
			}
		}
	}

	/**
	 * 获取要累加的值，并且重置计数器
	 * 
	 * @return 目标记录
	 */
	protected abstract Record<T> getValueAndReset();

	/**
	 * 获取所有的value拷贝
	 * 
	 * @return 所有的value组成的Collection
	 */
	protected Collection<Record<T>> getAllValues() {
		return new ArrayList<Record<T>>(queue);
	}

}
