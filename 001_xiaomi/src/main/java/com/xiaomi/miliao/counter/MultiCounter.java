/*
 * Keeps any number of named long counters in a concurrent map. Any update or value read on an
 * unknown name creates that counter at zero. Names act as slash-separated paths: the getCounters
 * overloads select each key equal to a path or below it, and a list of paths is first cut down to
 * those that no other listed path covers. reset swaps in a new map with the same names at zero
 * through a volatile field. getCurrentCopy and the no-argument getCounters return unmodifiable
 * copies.
 */
package com.xiaomi.miliao.counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * 多计数器
 * <p>
 * 本计数器可以管理多个计数器，通过名称区分。计数器可以动态创建，不要求一开始就把所有的名字都传入。
 */

public class MultiCounter extends AbstractMultiCounter {
	public static final String PATH_SEPARATOR_STRING = "/";
	public static final char PATH_SEPARATOR_CHAR = '/';
	public static final String TIME_SUFFIX = "#time";
	public static final String FAIL_SUFFIX = "_fail";

	/** 计数结果 */
	private volatile ConcurrentMap<String, AtomicLong> values;

	/**
	 * 无参构造函数，创建空计数器
	 */
	public MultiCounter() {
		this(new String[0]);
	}

	/**
	 * 构造函数
	 * 
	 * @param names 要进行计数的计数器名称列表
	 */
	public MultiCounter(String... names) {
		// Duplicate names collapse into one counter.
		this.values = createNewMap(Arrays.asList(names));
	}

	@Override
	public long increment(final String name) {
		return getRawValue(name).incrementAndGet();
	}

	@Override
	public long add(final String name, long addend) {
		return getRawValue(name).addAndGet(addend);
	}

	@Override
	public void setValue(final String name, long value) {
		getRawValue(name).set(value);
	}

	@Override
	public long getValue(final String name) {
		// Reading an unknown name also registers it at zero, so it then shows up in getNames and
		// in the copies.
		return getRawValue(name).longValue();
	}

	@Override
	public boolean hasCounter(final String name) {
		// Unlike getValue, this check never creates the counter.
		return values.containsKey(name);
	}

	/**
	 * 获取当前的计数结果Map深度拷贝
	 * 
	 * @return 当前的计数结果Map的深度拷贝
	 */
	public Map<String, AtomicLong> getCurrentCopy() {
		Map<String, AtomicLong> copy = new HashMap<String, AtomicLong>();
		for (Map.Entry<String, AtomicLong> entry : values.entrySet()) {
			// Each value goes into a new AtomicLong, so the copy does not change as counting goes
			// on. ConcurrentHashMap iteration is weakly consistent, so names added during the loop
			// may or may not appear.
			copy.put(entry.getKey(), new AtomicLong(entry.getValue().longValue()));
		}
		return Collections.unmodifiableMap(copy);
	}

	@Override
	public Map<String, Long> getCounters() {
		Map<String, Long> copy = new HashMap<String, Long>();
		for (Map.Entry<String, AtomicLong> entry : values.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().longValue());
		}
		return Collections.unmodifiableMap(copy);
	}

	private void getCountersHelper(String path, Map<String, Long> collection) {
		// A trailing slash is dropped, so "aa/bc/" and "aa/bc" select the same keys. With prefix
		// "aa/bc", the keys "aa/bc" and "aa/bc/c" match, but "aa/bcd" does not.
		String prefix = StringUtils.removeEnd(path, PATH_SEPARATOR_STRING);
		int prefixLen = prefix.length();
		for (Map.Entry<String, AtomicLong> entry : values.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(prefix) && /* 需要支持前缀本身找到 */(key.length() == prefixLen || /*
																	 * 子前缀，aa/bc/c starts with "aa/bc"
																	 */key
					.charAt(prefixLen) == PATH_SEPARATOR_CHAR)) {
				collection.put(key, entry.getValue().longValue());
			}
		}
	}

	@Override
	public Map<String, Long> getCounters(String path) {
		// 空字符串表示所有
		if (path.isEmpty()) {
			return getCounters();
		}

		Map<String, Long> ret = new HashMap<String, Long>();
		getCountersHelper(path, ret);

		return ret;
	}

	@Override
	public Map<String, Long> getCounters(List<String> paths) {
		// 空列表表示所有
		if (paths.size() == 0) {
			return getCounters();
		}

		// 把被别的路径前缀的剔除
		Collections.sort(paths);
		ArrayList<String> modPaths = new ArrayList<String>();
		for (int i = 0; i < paths.size();) {
			String prefix = paths.get(i);
			modPaths.add(prefix);
			i++;
			// 只有按路径分隔符划分的前缀才算覆盖
			String base = StringUtils.removeEnd(prefix, PATH_SEPARATOR_STRING);
			// Skips the paths that follow when they equal base or lie below it, and stops at the
			// first path that does not.
			while (i < paths.size()) {
				String cur = paths.get(i);
				// 同样剔除自己
				if (cur.startsWith(base)
						&& (cur.length() == base.length() || cur.charAt(base.length()) == PATH_SEPARATOR_CHAR)) {
					i++;
				} else {
					break;
				}
			}
		}

		Map<String, Long> ret = new HashMap<String, Long>();
		// A key matched by more than one kept path is simply put again with the same value.
		for (String path : modPaths) {
			getCountersHelper(path, ret);
		}
		return ret;
	}

	@Override
	public List<String> getNames() {
		return new ArrayList<String>(values.keySet());
	}

	/**
	 * 重置计数器
	 * <p>
	 * 重置会清空所有的计数，但不会删除计数器本身。
	 */
	public void reset() {
		// The old map's AtomicLongs are not zeroed. A new map is built from the current names and
		// published through the volatile field.
		values = createNewMap(values.keySet());
	}

	/** 创建一个新的结果值Map */
	private static ConcurrentMap<String, AtomicLong> createNewMap(Collection<String> names) {
		ConcurrentMap<String, AtomicLong> temp = new ConcurrentHashMap<String, AtomicLong>(names.size());
		for (String name : names) {
			temp.put(name, new AtomicLong(0));
		}
		return temp;
	}

	/**
	 * 获取指定名字的计数器的当前值（引用）
	 * <p>
	 * 如果该计数器不存在，会创建一个新的，并返回。
	 * 
	 * @param name 计数器名称
	 * @return 计数器的值（引用）
	 */
	private AtomicLong getRawValue(final String name) {
		Validate.notNull(name, "name");
		// A plain get serves the common case. On a miss, putIfAbsent makes two threads that race
		// on a new name both use whichever AtomicLong reached the map first.
		AtomicLong value = values.get(name);
		if (value == null) {
			value = new AtomicLong(0);
			AtomicLong oldValue = values.putIfAbsent(name, value);
			if (oldValue != null) {
				return oldValue;
			}
		}
		return value;
	}

}
