/*
 * Tests for the utilities package: Snowflake-style ID generation and its argument checks, a named
 * registry of ID workers whose per-host worker IDs come from system properties, number conversion
 * and default values by type, and setting log4j levels by logger name. Most tests work on fresh
 * objects. The factory and log-level tests change state shared by the whole process: a static
 * registry, a system property and log4j loggers.
 */
package com.xiaomi.miliao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.miliao.utils.seqno.SnowflakeIdWorker;
import com.xiaomi.miliao.utils.seqno.SnowflakeIdWorkerFactory;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void snowflakeIdsIncreaseAndCarryTheirTimestamp() {
        // A worker with worker ID 5 and the default bit widths.
        SnowflakeIdWorker worker = new SnowflakeIdWorker(5);
        long before = System.currentTimeMillis();
        long last = -1;
        // Each of ten thousand IDs drawn in a tight loop must be larger than the one before it.
        for (int i = 0; i < 10000; i++) {
            long id = worker.nextId();
            assertTrue(id > last);
            last = id;
        }
        long after = System.currentTimeMillis();
        long timestamp = worker.getTimestamp(last);
        // The timestamp decoded from the last ID must fall between the clock readings taken before
        // and after generation.
        assertTrue(timestamp >= before && timestamp <= after);
        // Shifting right by the sequence bits and masking with 1023, which is ten bits, recovers
        // worker ID 5. The worker field therefore sits just above the sequence.
        assertEquals(5, (last >> SnowflakeIdWorker.DEFAULT_SEQUENCEBITS) & 1023);
        // The last ID is at or above the minimum ID for its own millisecond and below the minimum
        // for the next millisecond.
        assertTrue(worker.getMinSeqnoByTimestamp(timestamp) <= last);
        assertTrue(worker.getMinSeqnoByTimestamp(timestamp + 1) > last);
    }

    @Test
    public void snowflakeRefusesBadArguments() {
        // Each row is rejected: worker 8 with a width of 3, where 7 with 3 is accepted below;
        // second argument 2 or 13; third argument 4 or 13; and a negative worker ID.
        long[][] bad = { { 8, 3, 12 }, { 0, 2, 12 }, { 0, 13, 12 }, { 0, 10, 4 }, { 0, 10, 13 }, { -1, 10, 12 } };
        for (long[] args : bad) {
            try {
                new SnowflakeIdWorker(args[0], args[1], args[2], 0);
                fail(java.util.Arrays.toString(args));
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(7, new SnowflakeIdWorker(7, 3, 12, 0).getWorkerId());
    }

    @Test
    public void snowflakeFactoryKeepsWorkersAndReadsTheWorkerIdOfThisHost() {
        SnowflakeIdWorker worker = new SnowflakeIdWorker(1);
        // Registering under a new name returns null, and lookup then gives back the same instance.
        assertNull(SnowflakeIdWorkerFactory.registerIdWorker("VideoId", worker));
        assertSame(worker, SnowflakeIdWorkerFactory.getIdWorker("VideoId"));
        try {
            // An unregistered name throws IllegalArgumentException.
            SnowflakeIdWorkerFactory.getIdWorker("NoSuchId");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Without a property for this host, reading the worker ID must fail.
            SnowflakeIdWorkerFactory.getProcessWorkerId("VideoId");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The key is the prefix, the worker name, a dot and this host's IPv4 text, such as prefix
        // + "VideoId.10.0.0.8". Its value 12 becomes the worker ID.
        System.setProperty(SnowflakeIdWorkerFactory.PROP_KEY_WORKER_ID_PREFIX + "VideoId."
                + NetworkUtil.getLocalHostIp(), "12");
        assertEquals(12, SnowflakeIdWorkerFactory.getProcessWorkerId("VideoId"));
    }

    @Test
    public void typeUtilConvertsNumbersAndGivesDefaults() {
        TypeUtil typeUtil = new TypeUtil();
        // Numbers convert to the wanted primitive or boxed numeric type. A non-number, or a
        // non-numeric target such as String, comes back unchanged.
        assertEquals(3L, typeUtil.tryConvertNumber(3, long.class));
        assertEquals(3, typeUtil.tryConvertNumber(3L, Integer.class));
        assertEquals((short) 3, typeUtil.tryConvertNumber(3, short.class));
        assertEquals(3.0, typeUtil.tryConvertNumber(3, Double.class));
        assertEquals(3.0f, typeUtil.tryConvertNumber(3, float.class));
        assertEquals("x", typeUtil.tryConvertNumber("x", int.class));
        assertEquals(3, typeUtil.tryConvertNumber(3, String.class));

        // Collection types, interface or concrete, default to the empty collections. Primitives
        // default to zero or false, and boxed types and void default to null.
        assertEquals(Collections.EMPTY_LIST, typeUtil.getDefaultReturn(List.class));
        assertEquals(Collections.EMPTY_SET, typeUtil.getDefaultReturn(java.util.HashSet.class));
        assertEquals(Collections.EMPTY_MAP, typeUtil.getDefaultReturn(java.util.Map.class));
        assertEquals(0, typeUtil.getDefaultReturn(int.class));
        assertEquals(0L, typeUtil.getDefaultReturn(long.class));
        assertEquals(0D, typeUtil.getDefaultReturn(double.class));
        assertEquals(false, typeUtil.getDefaultReturn(boolean.class));
        assertEquals((byte) 0, typeUtil.getDefaultReturn(byte.class));
        assertEquals((char) 0, typeUtil.getDefaultReturn(char.class));
        assertNull(typeUtil.getDefaultReturn(Integer.class));
        assertNull(typeUtil.getDefaultReturn(void.class));
    }

    @Test
    public void logLevelUtilSetsTheLevelOfALog4jLogger() {
        // The level name is matched regardless of case, and an empty logger name sets the root
        // logger.
        LogLevelUtil.setLogLevel("com.example.dao", "DEBUG");
        assertEquals(Level.DEBUG, Logger.getLogger("com.example.dao").getLevel());
        LogLevelUtil.setLogLevel("com.example.dao", "error");
        assertEquals(Level.ERROR, Logger.getLogger("com.example.dao").getLevel());
        LogLevelUtil.setLogLevel("", "WARN");
        assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
    }
}
