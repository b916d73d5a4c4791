package com.xiaomi.miliao.counter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 多计数器接口
 */
public abstract class AbstractMultiCounter {
	/**
	 * 将指定名字的计数器累加1
	 * <p>
	 * 如果该计数器不存在，会创建一个，并将其初始化为0，再进行累加
	 * 
	 * @param name 计数器名称
	 * @return 累加后的值
	 * @see #add(String, long)
	 */
	public abstract long increment(final String name);

	/**
	 * 将指定名字的计数器累加某个值
	 * <p>
	 * 如果该计数器不存在，会创建一个，并将其初始化为0，再进行累加
	 * 
	 * @param name 计数器名称
	 * @param addend 累加值
	 * @return 累加后的值
	 * @see #increment(String)
	 */
	public abstract long add(final String name, long addend);

	/**
	 * 将指定名字的计数器值设置为value值
	 * <p>
	 * 如果该计数器不存在，那么会创建一个，并将其值设置为value
	 * 
	 * @param name 计数器名称
	 * @param value 设置的值
	 */
	public abstract void setValue(final String name, long value);

	/**
	 * 获取指定名字的计数器的当前值
	 * 
	 * @param name 计数器名称
	 * @return value 计数器的值
	 */
	public abstract long getValue(final String name);

	/**
	 * 判断是否存在某个名字的计数器
	 * 
	 * @param name 计数器名称
	 * @return 是否存在
	 */
	public abstract boolean hasCounter(final String name);

	/**
	 * 获取所有的计数器
	 * <p>
	 * 返回一个map，key为计数器的名字（路径），value为计数器值。
	 * <p>
	 * 返回的map是不可变的，因此一旦返回不再更新。
	 * 
	 * @return 计数器列表
	 */
	public abstract Map<String, Long> getCounters();

	/**
	 * 获取指定名称的计数器列表
	 * <p>
	 * 返回一个map，key为计数器的名字（路径），value为计数器值。
	 * 
	 * @param name 计数器名称
	 * @return 计数器列表
	 */
	public abstract Map<String, Long> getCounters(String name);

	/**
	 * 获取指定名称的计数器列表
	 * <p>
	 * 返回一个map，key为计数器的名字（路径），value为计数器值。
	 * 
	 * @param names 计数器名称列表
	 * @return 计数器列表
	 */
	public abstract Map<String, Long> getCounters(List<String> names);

	/**
	 * 获取所有的计数器的名称
	 * 
	 * @return 所有计数器的名称
	 */
	public abstract List<String> getNames();

	/**
	 * 空counter的实现
	 */
	public static class EmptyMultiCounter extends AbstractMultiCounter {

		@Override
		public long increment(String name) {
			return 0;
		}

		@Override
		public long add(String name, long addend) {
			return 0;
		}

		@Override
		public void setValue(String name, long value) {
		}

		@Override
		public long getValue(String name) {
			return 0;
		}

		@Override
		public boolean hasCounter(String name) {
			return false;
		}

		@Override
		public Map<String, Long> getCounters() {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, Long> getCounters(String name) {
			return Collections.emptyMap();
		}

		@Override
		public Map<String, Long> getCounters(List<String> names) {
			return Collections.emptyMap();
		}

		@Override
		public List<String> getNames() {
			return Collections.emptyList();
		}

	}
}
