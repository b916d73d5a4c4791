/*
 * Holds one process-wide AbstractMultiCounter and a list of listeners in static state guarded by
 * the class lock. The counter can be set only once. Setting it notifies the listeners registered
 * so far, and a listener added after that is notified at once with the stored counter, so each
 * registered listener hears of the counter once, in whichever order the calls come.
 */
package com.xiaomi.miliao.counter;

import com.xiaomi.miliao.common.DataUpdateListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * MultiCounter的钩子类
 * <p>
 * 用来管理MultiCounter实例。需要一个地方来存放Counter引用，并且在新的counter传入时能立刻通知各个监听器进行改变。
 */
public final class MultiCounterHook {
	/** 缓存的MultiCounter实例 */
	private volatile static AbstractMultiCounter counter;

	/** 监听器列表 */
	private static List<DataUpdateListener<AbstractMultiCounter>> listeners = new ArrayList<DataUpdateListener<AbstractMultiCounter>>();

	/**
	 * 将监听器与钩子关联
	 * <p>
	 * 注意，当监听器被关联时，如果钩子中已经存在计数器了，会直接调用监听器的onUpdated方法。
	 * 
	 * @param listener 数据更新监听器
	 */
	public synchronized static void addCounterChangeListener(DataUpdateListener<AbstractMultiCounter> listener) {
		Validate.notNull(listener, "listener");
		if (counter != null) {
			// The listener runs while the class lock is held.
			listener.onUpdated(counter);
		}
		listeners.add(listener);
	}

	/**
	 * 将counter设置为新的counter
	 * <p>
	 * 设置counter时会立刻通知所有的监听器（如果有）。
	 * 
	 * @param newCounter 新的MultiCounter实例
	 */
	public synchronized static void setCounter(AbstractMultiCounter newCounter) {
		Validate.notNull(newCounter, "newCounter cannot be null");
		// A second call fails with IllegalArgumentException.
		Validate.isTrue(counter == null, "The counter had been set already");
		counter = newCounter;
		for (DataUpdateListener<AbstractMultiCounter> l : listeners) {
			l.onUpdated(newCounter);
		}
	}
}
