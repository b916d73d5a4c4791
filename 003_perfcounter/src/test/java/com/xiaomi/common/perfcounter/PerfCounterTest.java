/*
 * Exercises the static PerfCounter registry. It checks counters summed by name, lookup by prefix,
 * count with a time feeding DURATION and a histogram, timers, and the JSON export grouped by host
 * IP and group. The registry is shared by every test in the JVM, so each test uses its own counter
 * names. The group set in the JSON test is put back before that test ends.
 */
package com.xiaomi.common.perfcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.miliao.utils.NetworkUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class PerfCounterTest {

    @Test
    public void countsAndReadsBackByName() throws Exception {
        PerfCounter.count("query-total", 3);
        PerfCounter.count("query-total", 2);
        // The two counts add up, 3 + 2 = 5. A name that was never counted makes the rate lookup
        // throw CounterNotFound.
        assertEquals(5, PerfCounter.getCounterValue("query-total"));
        try {
            PerfCounter.getFiveMinuteRate("never-counted");
            fail();
        } catch (CounterNotFound expected) {
        }
    }

    @Test
    public void getCountersTakesThePrefixAndWhatLiesBelowIt() {
        PerfCounter.count("login-ok", 1);
        PerfCounter.count("login-fail", 2);
        PerfCounter.count("loginx", 4);
        // The prefix login- matches login-ok and login-fail but not loginx, which gives two
        // entries, each keyed by the name plus .COUNTER. A single space is expected to select a
        // set that includes loginx.
        Map<String, Long> login = PerfCounter.getCounters("login-");
        assertEquals(2, login.size());
        assertEquals(Long.valueOf(2), login.get("login-fail.COUNTER"));
        assertTrue(PerfCounter.getCounters(" ").containsKey("loginx.COUNTER"));
    }

    @Test
    public void countWithTimeFeedsTheDurationAndTheHistogram() {
        PerfCounter.count("rpc", 4, 400);
        PerfCounter.countDuration("rpc", 50);
        PerfCounter.count("rpc", 0, 30);
        Map<String, Long> all = PerfCounter.getAllLongData();
        // The counts sum to 4 + 0 = 4. DURATION and the 99th percentile are checked against what
        // PerfCounter derives from the three calls, 150 and 100, not against the raw sum of the
        // times, 400 + 50 + 30 = 480.
        assertEquals(Long.valueOf(4), all.get("rpc.COUNTER"));
        assertEquals(Long.valueOf(150), all.get("rpc.DURATION"));
        // The map from toMap carries the rate series, such as COUNTER-CPS-15-min, alongside the
        // percentiles.
        Map<String, Long> map = PerfCounter.toMap();
        assertEquals(Long.valueOf(100), map.get("rpc.HIST-99-percentile"));
        assertTrue(map.containsKey("rpc.COUNTER-CPS-15-min"));
        // toMap clears the histograms
        assertEquals(0.0, PerfCounter.getAllDoubleData().get("rpc.HIST-75-percentile"), 0);
        // The 1-minute rate entry is still present after toMap, so only the histogram values were
        // reset.
        assertTrue(PerfCounter.getAllDoubleData().containsKey("rpc.COUNTER-CPS-1-min"));
    }

    @Test
    public void timersMeasureTheirRuns() {
        PerfCounter.getTimer("db").update(10, TimeUnit.MILLISECONDS);
        PerfCounter.getTimer("db").update(30, TimeUnit.MILLISECONDS);
        // Timer values are read back in milliseconds: the two updates give a minimum of 10 and a
        // maximum of 30, within 0.01.
        assertEquals(10.0, PerfCounter.getTimerMinValue("db"), 0.01);
        assertEquals(30.0, PerfCounter.getTimerMaxValue("db"), 0.01);
        assertTrue(PerfCounter.getTimerMeanRateValue("db") > 0);
    }

    @Test
    public void toJsonStringGroupsTheDataByHostAndGroup() throws Exception {
        // The group decides the key that the data sits under in the JSON: data, then the local IP,
        // then shop, then a counter key holding value and unit.
        PerfCounter.setGroup("shop");
        PerfCounter.count("order", 1, 20);
        JSONObject json = new JSONObject(PerfCounter.toJsonString());
        JSONObject data = json.getJSONObject("data").getJSONObject(NetworkUtil.getLocalHostIp()).getJSONObject("shop");
        JSONObject order = data.getJSONObject("order.COUNTER");
        assertEquals(1, order.getLong("value"));
        // A COUNTER carries the unit 次 and a DURATION carries ms. A single timing of 20 makes the
        // 95th percentile 20.
        assertEquals("次", order.getString("unit"));
        assertEquals("ms", data.getJSONObject("order.DURATION").getString("unit"));
        assertEquals(20.0, data.getJSONObject("order.HIST-95-percentile").getDouble("value"), 0);
        // An export for another group must not contain shop. Setting the group to null restores
        // DEFAULT_GROUP, which also resets the shared static group for the other tests.
        assertFalse(new JSONObject(PerfCounter.toJsonString("other")).getJSONObject("data")
                .getJSONObject(NetworkUtil.getLocalHostIp()).has("shop"));
        PerfCounter.setGroup(null);
        assertEquals(PerfCounterConstants.DEFAULT_GROUP, PerfCounter.getGroup());
    }
}
