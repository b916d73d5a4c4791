/*
 * Tests for the counter package: a counter keyed by name, reading it by path prefix, a static hook
 * that hands the counter to its listeners, and two auto-reset counters that report each reset and
 * a periodic summary. The path tests all share the data built by sample(). The auto-reset tests
 * run the counters' own timers and collect callback values into blocking queues, which they poll
 * with timeouts. They stop each counter in a finally block.
 */
package com.xiaomi.miliao.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xiaomi.miliao.common.DataUpdateListener;
import com.xiaomi.miliao.common.TimeSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class CounterTest {

    /**
     * Four names are set: "a/b" to 1, "a/b/c" to 5, "a/bc" to 7 and "x" to 1. "a/bc" starts with
     * the text "a/b" but is not below that path, and the path tests rely on that difference.
     */
    private static MultiCounter sample() {
        MultiCounter counter = new MultiCounter("a/b");
        counter.increment("a/b");
        counter.add("a/b/c", 5);
        counter.setValue("a/bc", 7);
        counter.increment("x");
        return counter;
    }

    @Test
    public void multiCounterCountsByName() {
        MultiCounter counter = sample();
        assertEquals(1, counter.getValue("a/b"));
        assertEquals(5, counter.getValue("a/b/c"));
        assertTrue(counter.hasCounter("a/bc"));
        assertEquals(4, counter.getNames().size());
        // reset zeroes the values but keeps every name, so four counters remain.
        counter.reset();
        assertEquals(0, counter.getValue("a/b/c"));
        assertEquals(4, counter.getCounters().size());
    }

    @Test
    public void getCountersByPathTakesThePathAndWhatLiesBelowIt() {
        MultiCounter counter = sample();
        Map<String, Long> expected = new HashMap<String, Long>();
        expected.put("a/b", 1L);
        expected.put("a/b/c", 5L);
        // Path "a/b" matches itself and "a/b/c" but not "a/bc". A trailing slash gives the same
        // result, and the empty path matches all four counters.
        assertEquals(expected, counter.getCounters("a/b"));
        assertEquals(expected, counter.getCounters("a/b/"));
        assertEquals(4, counter.getCounters("").size());
        assertEquals(Collections.singletonMap("a/bc", 7L), counter.getCounters("a/bc"));
    }

    @Test
    public void getCountersByPathsDropsPathsThatAnotherCovers() {
        MultiCounter counter = sample();
        // "a/b/c" lies below "a/b", so the three paths yield the counters x, a/b and a/b/c once
        // each. An empty list returns all four counters.
        List<String> paths = new ArrayList<String>(Arrays.asList("x", "a/b/c", "a/b"));
        Map<String, Long> found = counter.getCounters(paths);
        assertEquals(3, found.size());
        assertEquals(Long.valueOf(1), found.get("x"));
        assertEquals(4, counter.getCounters(new ArrayList<String>()).size());
    }

    @Test
    public void hookHandsTheCounterToItsListeners() {
        final List<AbstractMultiCounter> seen = new ArrayList<AbstractMultiCounter>();
        DataUpdateListener<AbstractMultiCounter> listener = new DataUpdateListener<AbstractMultiCounter>() {
            @Override
            public void onUpdated(AbstractMultiCounter data) {
                seen.add(data);
            }
        };
        // Registering a listener before any counter is set must not notify it. It then sees the
        // counter once on setCounter and once more when registered again, which makes two calls
        // with the same instance.
        MultiCounterHook.addCounterChangeListener(listener);
        MultiCounter counter = new MultiCounter();
        MultiCounterHook.setCounter(counter);
        MultiCounterHook.addCounterChangeListener(listener);
        assertEquals(2, seen.size());
        assertSame(counter, seen.get(0));
        assertSame(counter, seen.get(1));
    }

    @Test
    public void autoResetSingleCounterResetsAndSummarizes() throws Exception {
        // The spans are 100 ms and 300 ms. The test expects a reset report at each step and a
        // summary that holds three reset records.
        AutoResetSingleCounter counter = new AutoResetSingleCounter("single", TimeSpan.create(100),
                TimeSpan.create(300));
        final BlockingQueue<Long> resets = new LinkedBlockingQueue<Long>();
        final BlockingQueue<Collection<Record<AtomicLong>>> summaries = new LinkedBlockingQueue<Collection<Record<AtomicLong>>>();
        counter.setOnResetListener(new OnResetListener<AtomicLong>() {
            @Override
            public void onReset(Record<AtomicLong> record) {
                resets.add(record.getValue().get());
            }
        });
        counter.setOnSummaryListener(new OnSummaryListener<AtomicLong>() {
            @Override
            public void onSummary(Collection<Record<AtomicLong>> values) {
                summaries.add(values);
            }
        });
        // There are two increments before start, so the first reset reports 2. The next reset,
        // with nothing counted in between, reports 0.
        counter.increment();
        counter.increment();
        counter.start();
        try {
            assertEquals(Long.valueOf(2), resets.poll(5, TimeUnit.SECONDS));
            assertEquals(Long.valueOf(0), resets.poll(5, TimeUnit.SECONDS));
            Collection<Record<AtomicLong>> summary = summaries.poll(5, TimeUnit.SECONDS);
            // The summary lists the three reset records in the order they happened: 2, 0, 0.
            assertEquals("[2, 0, 0]", summary.toString());
        } finally {
            counter.stop();
        }
    }

    @Test
    public void autoResetMultiCounterResetsEachName() throws Exception {
        // Here the spans are 100 ms and 50 ms and the name "a" is given at construction. The test
        // expects one summary of a single record between the first and second resets.
        AutoResetMultiCounter counter = new AutoResetMultiCounter("multi", TimeSpan.create(100), TimeSpan.create(50),
                "a");
        final BlockingQueue<Map<String, AtomicLong>> resets = new LinkedBlockingQueue<Map<String, AtomicLong>>();
        final BlockingQueue<Integer> summaries = new LinkedBlockingQueue<Integer>();
        counter.setOnResetListener(new OnResetListener<Map<String, AtomicLong>>() {
            @Override
            public void onReset(Record<Map<String, AtomicLong>> record) {
                resets.add(record.getValue());
            }
        });
        counter.setOnSummaryListener(new OnSummaryListener<Map<String, AtomicLong>>() {
            @Override
            public void onSummary(Collection<Record<Map<String, AtomicLong>>> values) {
                summaries.add(values.size());
            }
        });
        // "b" is counted without being named at construction, and the reset map still holds both
        // names.
        counter.increment("a");
        counter.increment("b");
        counter.increment("b");
        counter.start();
        try {
            // Copying the map into a TreeMap sorts its keys, so the expected text does not depend
            // on the map's iteration order.
            assertEquals("{a=1, b=2}", new java.util.TreeMap<String, AtomicLong>(resets.poll(5, TimeUnit.SECONDS))
                    .toString());
            assertEquals(Integer.valueOf(1), summaries.poll(5, TimeUnit.SECONDS));
            // After a reset, both names stay in the map with the value 0.
            assertEquals("{a=0, b=0}", new java.util.TreeMap<String, AtomicLong>(resets.poll(5, TimeUnit.SECONDS))
                    .toString());
        } finally {
            // Stopping in finally halts the counter's timers even when an assertion fails.
            counter.stop();
        }
    }
}
