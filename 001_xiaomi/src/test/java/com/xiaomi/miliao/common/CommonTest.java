/*
 * Unit tests for four helpers of the common package: a size-capped queue, a half-open range, a
 * time span read from and printed as day-and-clock text, and a file watcher that calls back when a
 * file changes. Each test builds its object directly and checks it with JUnit asserts. Only the
 * watcher test runs a background thread, so it must stop that thread in a finally block.
 */
package com.xiaomi.miliao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommonTest {

    @Test
    public void boundedQueueKeepsTheNewestItems() {
        // Capacity 3 with five items added through add, offer and addAll: the expected text shows
        // 1 and 2 dropped and the three newest kept in the order they were added.
        BoundedQueue<Integer> queue = new BoundedQueue<Integer>(3);
        queue.add(1);
        queue.offer(2);
        queue.addAll(Arrays.asList(3, 4, 5));
        assertEquals("[3,4,5]", queue.toString());
        // poll takes from the oldest end, so 3 comes out and two items remain.
        assertEquals(Integer.valueOf(3), queue.poll());
        assertEquals(2, queue.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void boundedQueueRefusesANonPositiveSize() {
        // A capacity of zero is expected to throw IllegalArgumentException.
        new BoundedQueue<Integer>(0);
    }

    @Test
    public void rangeHoldsItsLowerBoundButNotItsUpperBound() {
        // The range is half-open: 1 and 4 are inside, 5 and 0 are outside, and it prints as
        // "[1,5)". Reversed bounds must throw.
        Range<Integer> range = Range.create(1, 5);
        assertTrue(range.contains(1));
        assertTrue(range.contains(4));
        assertFalse(range.contains(5));
        assertFalse(range.contains(0));
        assertEquals("[1,5)", range.toString());
        try {
            Range.create(5, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void timeSpanParsesAndPrints() {
        // The text is an optional sign, days followed by a dot, then hours:minutes:seconds and a
        // fraction; ".5" reads as 500 ms, not 5.
        TimeSpan span = TimeSpan.parse("-1.02:03:04.5");
        assertTrue(span.isMinus());
        assertEquals(1, span.getDays());
        assertEquals(2, span.getHours());
        assertEquals(3, span.getMinutes());
        assertEquals(4, span.getSeconds());
        assertEquals(500, span.getMilliseconds());
        // Worked total: ((24+2)*60+3)*60+4 = 93784 s, so 93784*1000+500 = 93784500 ms, negated
        // because of the sign.
        assertEquals(-((((24L + 2) * 60 + 3) * 60 + 4) * 1000 + 500), span.getTotalMilliseconds());
        assertEquals("-1.02:03:04.500", span.toString());

        // Single-digit fields parse and print back with two digits, and a span with no days and no
        // milliseconds prints without those parts.
        assertEquals("00:01:30", TimeSpan.parse("0:1:30").toString());
        assertEquals(90000L, TimeSpan.parse("00:01:30").getTotalMilliseconds());
        assertEquals(1251L, TimeSpan.parse("00:00:01.251").getTotalMilliseconds());
        assertEquals("00:00:01.251", TimeSpan.parse("00:00:01.251").toString());
    }

    @Test
    public void timeSpanCreatesFromMillisecondsAndDescribesItself() {
        // 2 days, 1 minute and 7 ms print with a day part and a three-digit fraction; the
        // description names only the non-zero units and uses the singular "Minute" for one.
        TimeSpan span = TimeSpan.create(TimeUnit.DAYS.toMillis(2) + TimeUnit.MINUTES.toMillis(1) + 7);
        assertEquals("2.00:01:00.007", span.toString());
        assertEquals("2 Days 1 Minute 7 Milliseconds", span.getDescription());
    }

    @Test
    public void timeSpanRefusesMalformedText() {
        // Each string is missing fields or is out of range: 24 hours and 60 minutes exceed their
        // limits, and "x0" is not a number.
        for (String bad : new String[] { "", "12", "12:30", "24:00:00", "00:60:00", "x0:00:00" }) {
            try {
                TimeSpan.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void fileWatcherTellsOfAChange() throws Exception {
        File file = File.createTempFile("watched", ".txt");
        file.deleteOnExit();
        final CountDownLatch changed = new CountDownLatch(1);
        // The subclass overrides the change callback so that it counts down the latch.
        FileWatcher watcher = new FileWatcher(file, 20) {
            @Override
            protected void onFileChanged(File f) {
                changed.countDown();
            }
        };
        watcher.start();
        try {
            // Several polls pass while the file is untouched, and the callback must not have
            // fired.
            Thread.sleep(100);
            assertEquals(1, changed.getCount());
            // Moving the modification time back ten seconds changes it without writing to the
            // file; the latch must then reach zero within five seconds.
            assertTrue(file.setLastModified(file.lastModified() - 10000));
            assertTrue(changed.await(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the watcher thread from outliving the test when an
            // assertion fails.
            watcher.stop();
        }
    }
}
