package com.xiaomi.miliao.counter;

import java.util.Collection;

/**
 * AutoResetCounter汇总事件监听器
 * 
 * @param <U> value类型泛型参数
 */
public interface OnSummaryListener<U> {

	/**
	 * 汇总时监听器会被调用
	 * 
	 * @param values 累加的值列表
	 */
	void onSummary(Collection<Record<U>> values);
}
