/*
 * Keeps process-wide performance metrics as static state on top of one Yammer MetricsRegistry,
 * with four concurrent maps holding meters, timers, duration counters and histograms under a name
 * plus a type suffix. Recording calls such as count, countDuration and updateHistogram create each
 * metric on first use through get-or-create helpers that use putIfAbsent, so threads racing on a
 * new name end up sharing one instance. Readers walk the maps and flatten the values into
 * name-keyed maps or into a JSON document nested under the local IP and a group name. toMap,
 * getAllDoubleData and toJsonString clear each histogram after reading it, so their percentiles
 * cover only the samples taken since the last of these calls.
 */
package com.xiaomi.common.perfcounter;

import com.xiaomi.miliao.utils.NetworkUtil;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.stats.Snapshot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perf counter functions are used to track counters both as an instant value
 * and as an accumulative value. It is thread safe and it is based on
 * coda-hale's metrics package.
 * 
 * <br>
 * You can count any action like this: <br>
 * count("total-query", 1);
 * count("failed-query", 1);
 */
public class PerfCounter {
	/**
	 * No instance. PerfCounter is never thought to be instantiated.
	 */
	private PerfCounter() {
	}

	/**
	 * One registry creates every metric, but all read paths iterate the four maps below rather
	 * than the registry, so a metric is only reported if it was stored in a map.
	 */
	private static final MetricsRegistry mr = new MetricsRegistry();
	/**
	 * counter 使用meter的数据结构，便于计算counter的特殊值(cps等)
	 */
	private final static ConcurrentMap<String, Meter> meterMap = new ConcurrentHashMap<String, Meter>();
	/**
	 * Keys in this map end in ".TIMER". Keys in meterMap end in ".COUNTER", so the suffixes keep
	 * the maps' names apart when they are merged into one output.
	 */
	private final static ConcurrentMap<String, Timer> timerMap = new ConcurrentHashMap<String, Timer>();
	/**
	 * Keys end in ".DURATION". Each value is a running sum that only grows, not an average.
	 */
	private final static ConcurrentMap<String, Counter> durationMap = new ConcurrentHashMap<String, Counter>();
	/**
	 * Keys end in ".HIST". Samples are cleared by the readers that export percentiles.
	 */
	private final static ConcurrentMap<String, Histogram> histMap = new ConcurrentHashMap<String, Histogram>();

	/**
	 * Stays null until setGroup is called; getGroup hides that by returning the default group.
	 */
	private static String group = null;

	/**
	 * set MILO-SERVER Counter data group
	 * 
	 * @param groupString
	 *            the counter data group name
	 * 
	 */
	public static void setGroup(String groupString) {
		// A blank or null argument stores the default group instead, so the field never holds a
		// blank string after this call.
		if (StringUtils.isBlank(groupString)) {
			groupString = PerfCounterConstants.DEFAULT_GROUP;
		}
		group = groupString;
	}

	/**
	 * get current MILO-SERVER Counter data group name
	 * 
	 * return the MILO-SERVER Counter data group name
	 */
	public static String getGroup() {
		if (StringUtils.isBlank(group)) {
			return PerfCounterConstants.DEFAULT_GROUP;
		}

		return group;
	}

	/**
	 * count on a simple counter
	 * 
	 * @param name
	 *            the name of counter
	 * @param count
	 *            the amount to mark on a simple counter
	 */
	public static void count(final String name, final long count) {
		// Creates the meter on first use under name + ".COUNTER"; a blank name falls back to the
		// default name, so unnamed counts all share one meter.
		final Meter meter = getMeter(PerfCounter.class, name);
		meter.mark(count);
	}

	/**
	 * count on time counter
	 * 
	 * @param name
	 *            the name of counte
	 * @param duration
	 *            the cost time 
	 */
	public static void countDuration(final String name,
			final long duration) {
		// inc adds to a running total, so repeated calls accumulate; for example, durations 10 and
		// 30 give 40, not 20.
		final Counter counter = getDurationCounter(name);
		if (counter != null) {
			counter.inc(duration);
		}
	}

	/**
	 * Marks the meter by count, then records the per-event time time/count as both a duration
	 * increment and a histogram sample. For example, count=4 and time=100 add 4 events, 25 to the
	 * duration and one sample of 25. Integer division truncates, so time=10 with count=3 records
	 * 3. A zero count skips both steps, which avoids dividing by zero.
	 */
	public static void count(String name, long count, long time) {
		count(name, count);
		if (count != 0) {
			countDuration(name, time / count);
			updateHistogram(name, time / count);
		}
	}

	/**
	 * get meter counter instant value
	 * 
	 * @param name
	 *            the name of meter counter
	 * @return the current counter value
	 */
	public static long getCounterValue(final String name) {
		// getMeter creates a missing meter, so querying an unknown name registers a zero counter
		// that then appears in every later export.
		final Meter meter = getMeter(PerfCounter.class, name);
		if (meter != null) {
			return meter.count();
		}
		return 0;
	}

	/**
	 * get all counters
	 * 
	 * @return map of counters <name, meter>
	 */
	public static Map<String, Long> getCounters() {
		final Map<String, Long> map = new HashMap<String, Long>();
		// Iteration over a ConcurrentHashMap is weakly consistent: meters added during the loop
		// may or may not be included, and no exception is thrown.
		for (final String s : meterMap.keySet()) {
			final Meter counter = meterMap.get(s);
			if (StringUtils.isNotBlank(s)) {
				map.put(s, counter.count());
			}
		}
		return map;
	}

	/**
	 * get all counters under a given prefix
	 * 
	 * @param path
	 *            the prefix of the counter.
	 * 
	 * @return map of counters <name, meter>
	 */
	public static Map<String, Long> getCounters(final String path) {
		final Map<String, Long> map = new HashMap<String, Long>();

		if (StringUtils.isBlank(path))
			return getCounters();

		// A trailing separator is dropped so "a" and "a" plus the separator select the same keys.
		final String prefix = StringUtils.removeEnd(path,
				PerfCounterConstants.PATH_SEPARATOR_STRING);
		final int prefixLen = prefix.length();

		// A key matches if it starts with the prefix and either equals it or has the separator
		// character right after it. For example, the prefix "db" matches a key made of "db", the
		// separator and "read.COUNTER", but not "dbx.COUNTER". Because stored keys carry the
		// ".COUNTER" suffix, an exact match needs that suffix in the path.
		for (final String key : meterMap.keySet()) {
			if (key.startsWith(prefix)
					&& ((key.length() == prefixLen) || (key.charAt(prefixLen) == PerfCounterConstants.PATH_SEPARATOR_CHAR))) {

				final Meter counter = meterMap.get(key);
				if (counter != null)
					map.put(key, counter.count());
			}
		}
		return map;
	}

	/**
	 * get meter one minute rate
	 * 
	 * @param name
	 *            the name of meter
	 * @return one minute rate
	 */
	public static double getOneMinuteRate(final String name)
			throws CounterNotFound {
		// Unlike getCounterValue, this looks the meter up without creating it, so an unknown name
		// throws CounterNotFound with no message. Rates are events per second because getMeter
		// builds meters with TimeUnit.SECONDS.
		final String realName = getCounterRealName(name);
		final Meter meter = meterMap.get(realName);
		if (meter == null) {
			throw new CounterNotFound();
		}
		return meter.oneMinuteRate();
	}

	/**
	 * get meter five minute rate
	 * 
	 * @param name
	 *            the name of meter
	 * @return five minute rate
	 */
	public static double getFiveMinuteRate(final String name)
			throws CounterNotFound {
		final String realName = getCounterRealName(name);
		final Meter meter = meterMap.get(realName);
		if (meter == null) {
			throw new CounterNotFound();
		}
		return meter.fiveMinuteRate();
	}

	/**
	 * get meter fifteen rate
	 * 
	 * @param name
	 *            the name of meter
	 * @return fifteen minute rate
	 */
	public static double getFifteenMinuteRate(final String name)
			throws CounterNotFound {
		final String realName = getCounterRealName(name);
		final Meter meter = meterMap.get(realName);
		if (meter == null) {
			throw new CounterNotFound();
		}
		return meter.fifteenMinuteRate();
	}

	/**
	 * get the counter by name
	 * 
	 * @param name
	 *            name
	 * @return counter
	 */
	public static Counter getDurationCounter(final String name) {
		return getDurationCounter(PerfCounter.class, name);
	}

	/**
	 * get the timer by name
	 * 
	 * @param name
	 *            name
	 * 
	 * @return timer
	 */
	public static Timer getTimer(final String name) {
		// The blank check is done here because the private overload passes the name to the
		// registry unchanged. Without it, the registry would get a blank name even though the map
		// key falls back to the default name.
		Timer timer = null;
		if (StringUtils.isBlank(name)) {
			timer = getTimer(PerfCounter.class,
					PerfCounterConstants.DEFAULT_NAME);
		} else {
			timer = getTimer(PerfCounter.class, name);
		}
		return timer;
	}

	/**
	 * get the TimerMeanRate value
	 * 
	 * @param name
	 *            name
	 * @return TimerMeanRateValue
	 */
	public static double getTimerMeanRateValue(final String name) {
		// getTimer creates a missing timer, so this returns the new timer's mean rate rather than
		// taking the 0 branch.
		final Timer timer = getTimer(name);
		if (timer != null) {
			return timer.meanRate();
		}
		return 0;
	}

	/**
	 * get the timer min value
	 * 
	 * @param name
	 *            name
	 * @return timer min value
	 */
	public static double getTimerMinValue(final String name) {
		final Timer timer = getTimer(name);
		if (timer != null) {
			return timer.min();
		}
		return 0;
	}

	/**
	 * get the timer Max value
	 * 
	 * @param name
	 *            name
	 * @return timerMaxValue
	 */
	public static double getTimerMaxValue(final String name) {
		final Timer timer = getTimer(name);
		if (timer != null) {
			return timer.max();
		}
		return 0;
	}

	public static Histogram getHistogram(String name) {
		return getHistogram(PerfCounter.class, name);
	}

	/**
	 * getHistogram creates the histogram on first use, so hist is never null here.
	 */
	public static void updateHistogram(String name, long value) {
		final Histogram hist = getHistogram(name);
		hist.update(value);
	}

	/**
	 * get timer
	 * 
	 * @param clazz
	 * @param name
	 * @return timer
	 */
	private static Timer getTimer(@SuppressWarnings("rawtypes") final Class clazz,
			final String name) {
		// Get-or-create: look up, build a candidate and publish it with putIfAbsent. If another
		// thread published first, its timer is returned and this candidate is dropped, so all
		// callers share the one that is stored in the map.
		final String key = makeName(name, ".TIMER");
		Timer timer = timerMap.get(key);
		if (timer == null) {
			timer = mr.newTimer(clazz, name);
			final Timer oldTimer = timerMap.putIfAbsent(key, timer);
			if (oldTimer != null) {
				return oldTimer;
			}
		}
		return timer;
	}

	/**
	 * get the meter, with a default rate unit of per second
	 * 
	 * @param clazz
	 * @param name
	 * @return meter
	 */
	private static Meter getMeter(@SuppressWarnings("rawtypes") final Class clazz,
			final String name) {
		final String realName = getCounterRealName(name);
		Meter meter = meterMap.get(realName);
		if (meter == null) {
			// The meter is registered under the suffixed name with event type "Meter" and a
			// per-second unit, so its rates read as events per second.
			meter = mr.newMeter(clazz, realName, "Meter", TimeUnit.SECONDS);
			final Meter oldMeter = meterMap.putIfAbsent(realName, meter);
			if (oldMeter != null) {
				return oldMeter;
			}
		}
		return meter;
	}

	/**
	 * Examples: "q" becomes "q.COUNTER"; null or "" becomes the default name plus ".COUNTER". This
	 * is the only key form used by meterMap.
	 */
	private static String getCounterRealName(final String name) {
		String realName = PerfCounterConstants.DEFAULT_NAME;
		if (StringUtils.isNotBlank(name)) {
			realName = name;
		}
		realName = realName + ".COUNTER";
		return realName;
	}

	/**
	 * get the counter
	 * 
	 * @param clazz
	 * @param name
	 * @return counter
	 */
	private static Counter getDurationCounter(@SuppressWarnings("rawtypes") final Class clazz,
			final String name) {
		// Same get-or-create pattern as getTimer, keyed by name + ".DURATION", so the durations
		// for "q" sit under "q.DURATION".
		final String realCounterName = makeName(name, ".DURATION");
		Counter counter = durationMap.get(realCounterName);
		if (counter == null) {
			counter = mr.newCounter(clazz, realCounterName, "DURATION");
			final Counter oldcounter = durationMap.putIfAbsent(realCounterName,
					counter);
			if (oldcounter != null) {
				return oldcounter;
			}
		}

		return counter;
	}

	private static Histogram getHistogram(@SuppressWarnings("rawtypes") final Class clazz,
			String name) {
		name = makeName(name, ".HIST");
		Histogram hist = histMap.get(name);
		if (hist == null) {
			// Passing true asks the library for a biased histogram, whose sample favours recent
			// values.
			hist = mr.newHistogram(clazz, name, true);
			Histogram oldHistogram = histMap.putIfAbsent(name, hist);
			if (oldHistogram != null) {
				return oldHistogram;
			}
		}
		return hist;
	}

	/**
	 * Same fallback as getCounterRealName but with the suffix as a parameter. For example,
	 * makeName(" ", ".HIST") gives the default name plus ".HIST".
	 */
	private static String makeName(String name, String suffix) {
		String realName = null;
		if (StringUtils.isBlank(name)) {
			realName = PerfCounterConstants.DEFAULT_NAME;
		} else {
			realName = name;
		}

		realName = realName + suffix;
		return realName;
	}

	/**
	 * Flattens meters, duration counters and histograms into longs; timers are not included.
	 * longValue truncates toward zero, so a rate of 0.9 per second is reported as 0.
	 */
	public static Map<String, Long> toMap() {
		final Map<String, Long> counters = new HashMap<String, Long>();
		final Iterator<Entry<String, Meter>> it = meterMap.entrySet().iterator();
		while (it.hasNext()) {
			final Entry<String, Meter> entry = it.next();
			counters.put(entry.getKey(), entry.getValue().count());
			// meanRate averages over the whole time since the meter was created, while the -1-min,
			// -5-min and -15-min entries are moving averages over those windows.
			counters.put(entry.getKey() + "-CPS", new Double(entry.getValue()
					.meanRate()).longValue());
			counters.put(
					entry.getKey() + "-CPS-1-min",
					new Double(entry.getValue().oneMinuteRate())
							.longValue());
			counters.put(
					entry.getKey() + "-CPS-5-min",
					new Double(entry.getValue().fiveMinuteRate())
							.longValue());
			counters.put(
					entry.getKey() + "-CPS-15-min",
					new Double(entry.getValue().fifteenMinuteRate())
							.longValue());
		}

		// Duration keys end in ".DURATION", so they cannot overwrite the ".COUNTER" meter entries
		// put into the same result map.
		for (final Entry<String, Counter> entry : durationMap.entrySet()) {
			counters.put(entry.getKey(), entry.getValue().count());
		}
		for (final Entry<String, Histogram> entry : histMap.entrySet()) {
			// Each percentile calls getSnapshot again, so the four values may come from slightly
			// different samples if updates arrive during the loop.
			counters.put(
					entry.getKey()
							+ "-75-percentile",
					new Double(entry.getValue().getSnapshot().get75thPercentile())
							.longValue());
			counters.put(
					entry.getKey()
							+ "-95-percentile",
					new Double(entry.getValue().getSnapshot().get95thPercentile())
							.longValue());
			counters.put(
					entry.getKey()
							+ "-99-percentile",
					new Double(entry.getValue().getSnapshot().get99thPercentile())
							.longValue());
			counters.put(
					entry.getKey() + "-999-percentile",
					new Double(entry.getValue().getSnapshot().get999thPercentile())
							.longValue());
			// Clearing drops all samples, so the next call of toMap, getAllDoubleData or
			// toJsonString sees only values recorded after this point.
			entry.getValue().clear();
		}

		return counters;
	}

	/**
	 * Passing null makes the overload use the current group from getGroup.
	 */
	public static String toJsonString() {
		return toJsonString(null);
	}

	/**
	 * 根据groupName获取 Counter 中的数据，格式化成Json字符串返回
	 * 
	 * @param groupName
	 *            Counter 的 groupName,若不填则使用当前group
	 * */
	public static String toJsonString(String groupName) {
		String realGroupName = null;

		// A blank argument falls back to getGroup, which itself falls back to the default group.
		if (StringUtils.isBlank(groupName)) {
			realGroupName = getGroup();
		} else {
			realGroupName = groupName;
		}

		JSONObject jo = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The result has the shape {timestamp, data: {local IP: {group: {metric: {value, type,
			// unit}}}}}. The four helpers write into one object, and their distinct suffixes keep
			// their keys from overwriting each other.
			getTimerData(data);
			getMeterData(data);
			getDurationData(data);
			getHistogramData(data);
			jo.put(realGroupName, data);
		} catch (JSONException e) {
			return null;
		}

		JSONObject endpointJo = new JSONObject();
		JSONObject resultJo = new JSONObject();
		try {
			endpointJo.put(getLocalIp(), jo);
			// The timestamp is the time of the export, in milliseconds since the epoch, not the
			// time the values were recorded.
			resultJo.put(PerfCounterConstants.KEY_TIME_STAMP,
					System.currentTimeMillis());
			resultJo.put(PerfCounterConstants.KEY_DATA, endpointJo);
		} catch (JSONException e) {
			return null;
		}
		return resultJo.toString();
	}

	/**
	 * Writes five entries per meter: the mean rate, the 1-, 5- and 15-minute rates under suffixed
	 * keys, and the raw count under the bare key.
	 */
	private static void getMeterData(JSONObject jo) throws JSONException {
		for (String key : meterMap.keySet()) {
			Meter meter = meterMap.get(key);
			JSONObject data = new JSONObject();
			data.put(PerfCounterConstants.KEY_VALUE, meter.meanRate());
			data.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UNIT_CPS);
			jo.put(key + "-CPS", data);

			JSONObject data1 = new JSONObject();
			data1.put(PerfCounterConstants.KEY_VALUE, meter.oneMinuteRate());
			data1.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data1.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UNIT_CPS);
			jo.put(key + "-CPS-1-min", data1);

			JSONObject data2 = new JSONObject();
			data2.put(PerfCounterConstants.KEY_VALUE, meter.fiveMinuteRate());
			data2.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data2.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UNIT_CPS);
			jo.put(key + "-CPS-5-min", data2);

			JSONObject data3 = new JSONObject();
			data3.put(PerfCounterConstants.KEY_VALUE,
					meter.fifteenMinuteRate());
			data3.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data3.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UNIT_CPS);
			jo.put(key + "-CPS-15-min", data3);
			
			JSONObject data4 = new JSONObject();
			// The count is the only entry with the counter unit; the four rates use the per-second
			// unit.
			data4.put(PerfCounterConstants.KEY_VALUE, meter.count());
			data4.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data4.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UNIT_COUNTER);
			jo.put(key, data4);
		}
	}

	/**
	 * Writes the cumulative sum of each duration counter under its ".DURATION" key, labeled with
	 * the UINT_MS unit constant.
	 */
	private static void getDurationData(JSONObject jo) throws JSONException {
		for (String key : durationMap.keySet()) {
			Counter counter = durationMap.get(key);
			JSONObject data = new JSONObject();
			data.put(PerfCounterConstants.KEY_VALUE, counter.count());
			data.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
			jo.put(key, data);
		}
	}

	private static void getTimerData(JSONObject jo) throws JSONException {
		for (String key : timerMap.keySet()) {
			JSONObject data = new JSONObject();
			Timer timer = timerMap.get(key);
			// mean is the average of the timings recorded into this timer.
			data.put(PerfCounterConstants.KEY_VALUE, timer.mean());
			data.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
			data.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
			jo.put(key, data);
		}
	}

	private static void getHistogramData(JSONObject jo) throws JSONException {
		for (String key : histMap.keySet()) {
			Histogram hist = histMap.get(key);
			if (hist != null) {
				// One snapshot feeds all four percentiles here, unlike toMap, so the values are
				// consistent with each other.
				Snapshot ss = hist.getSnapshot();

				JSONObject data = new JSONObject();
				data.put(PerfCounterConstants.KEY_VALUE, ss.get75thPercentile());
				data.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
				data.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
				jo.put(key + "-75-percentile", data);

				JSONObject data1 = new JSONObject();
				data1.put(PerfCounterConstants.KEY_VALUE, ss.get95thPercentile());
				data1.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
				data1.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
				jo.put(key + "-95-percentile", data1);

				JSONObject data2 = new JSONObject();
				data2.put(PerfCounterConstants.KEY_VALUE, ss.get99thPercentile());
				data2.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
				data2.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
				jo.put(key + "-99-percentile", data2);

				JSONObject data3 = new JSONObject();
				data3.put(PerfCounterConstants.KEY_VALUE, ss.get999thPercentile());
				data3.put(PerfCounterConstants.KEY_TYPE, PerfCounterConstants.TYPE_AS_IS);
				data3.put(PerfCounterConstants.KEY_UNIT, PerfCounterConstants.UINT_MS);
				jo.put(key + "-999-percentile", data3);

				// Clearing after the snapshot makes each export window-based. Calling toMap or
				// getAllDoubleData between exports removes samples that this method would
				// otherwise report.
				hist.clear();
			}
		}
	}

	/**
	 * @return 返回meterMap和durationMap中的所有数据,key为counter的path, value为counter的值
	 */
	public static Map<String, Long> getAllLongData() {
		// Holds only the counts, with no rates or percentiles, so unlike toMap it leaves the
		// histograms untouched.
		final Map<String, Long> counters = new HashMap<String, Long>();
		final Iterator<Entry<String, Meter>> it = meterMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			final Entry<String, Meter> entry = it.next();
			counters.put(entry.getKey(), entry.getValue().count());
		}

		for (final Entry<String, Counter> entry : durationMap.entrySet()) {
			counters.put(entry.getKey(), entry.getValue().count());
		}

		return counters;
	}

	/**
	 * Holds the rates and percentiles as doubles without truncation. Like toMap, it clears each
	 * histogram after reading it.
	 */
	public static Map<String, Double> getAllDoubleData() {
		final Map<String, Double> counters = new HashMap<String, Double>();
		final Iterator<Entry<String, Meter>> it = meterMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			final Entry<String, Meter> entry = it.next();
			counters.put(entry.getKey() + "-CPS", entry.getValue().meanRate());
			counters.put(
					entry.getKey() + "-CPS-1-min",
					entry.getValue().oneMinuteRate());
			counters.put(
					entry.getKey() + "-CPS-5-min",
					entry.getValue().fiveMinuteRate());
			counters.put(
					entry.getKey() + "-CPS-15-min",
					entry.getValue().fifteenMinuteRate());
		}
		for (final Entry<String, Histogram> entry : histMap.entrySet()) {
			// As in toMap, each percentile takes its own snapshot before the histogram is cleared
			// below.
			counters.put(entry.getKey()
					+ "-75-percentile", entry.getValue().getSnapshot()
					.get75thPercentile());
			counters.put(entry.getKey()
					+ "-95-percentile", entry.getValue().getSnapshot()
					.get95thPercentile());
			counters.put(entry.getKey()
					+ "-99-percentile", entry.getValue().getSnapshot()
					.get99thPercentile());
			counters.put(entry.getKey()
					+ "-999-percentile", entry.getValue().getSnapshot()
					.get999thPercentile());
			entry.getValue().clear();
		}

		return counters;
	}

	/**
	 * The IP becomes the top-level key under the data key in toJsonString.
	 */
	private static String getLocalIp() {
		return NetworkUtil.getLocalHostIp();
	}
}
