package com.xiaomi.miliao.counter;

/**
 * AutoResetCounter重置事件监听器
 * 
 * @param <U> value类型泛型参数
 */
public interface OnResetListener<U> {

	/**
	 * 重置之后监听器会被调用
	 * 
	 * @param record 重置时的记录
	 */
	void onReset(Record<U> record);

}
