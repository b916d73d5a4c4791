/*
 * Builds 64-bit ids by packing three fields into one long: milliseconds since a start epoch, a
 * worker number and a per-millisecond counter. The constructor checks the bit widths and
 * precomputes the shifts and mask. nextId is synchronized because it reads and updates the shared
 * last-timestamp and counter fields. The helper methods reverse the layout to recover the time of
 * an id, or to build the smallest id for a given millisecond.
 */
package com.xiaomi.miliao.utils.seqno;

/**
 * <p>
 * A Snowflake id worker is defined by its ID, workerId bits length, sequence bits
 * length and start timestamp.
 * </p>
 * 
 */
public class SnowflakeIdWorker
{
    public static final long DEFAULT_TWEPOCH        = 1358568738000L;
    public static final long DEFAULT_WORKDERIDBITS  = 10L;
    public static final long DEFAULT_SEQUENCEBITS   = 12L;

    private final long       twepoch;
    private final long       workerId;
    private final long       workerIdBits;
    private final long       sequenceBits;
    private final long       workerIdShift;
    private final long       timestampLeftShift;
    private final long       sequenceMask;

    private long             sequence       = 0L;
    /**
     * Starting at -1 means the first call never matches the current time, so the counter starts at
     * zero.
     */
    protected long           lastTimestamp  = -1L;



    public SnowflakeIdWorker(long workerId) {
        this(workerId, DEFAULT_WORKDERIDBITS, DEFAULT_SEQUENCEBITS, DEFAULT_TWEPOCH);
    }



    /**
     * 
     * @param workerId : the worker id, from 0.
     * @param workerIdBits : the number of bits to keep the worker id.
     * @param sequenceBits : the number of bits to keep the sequence.
     * @param twepoch : the start timestamp(in ms). 
     */
    public SnowflakeIdWorker(long workerId, long workerIdBits, long sequenceBits, long twepoch)
    {
        // check param.
        if (workerIdBits > 12L || workerIdBits <= 2L)
        {
            throw new IllegalArgumentException(String.format("workerIdBits is bad: %d", workerIdBits));
        }
        if (sequenceBits > 12L || sequenceBits <= 4L)
        {
            throw new IllegalArgumentException(String.format("sequenceBits is bad: %d", sequenceBits));
        }

        // With 10 bits, -1L << 10 leaves the low ten bits zero; inverting it gives 1023, so worker
        // ids 0..1023 are accepted.
        long maxWorkerId = ~(-1L << workerIdBits);
        if (workerId > maxWorkerId || workerId < 0)
        {
            throw new IllegalArgumentException(String.format("workerId is bad: %d", workerId));
        }

        // init.
        this.workerIdShift = sequenceBits;
        // With the defaults, the timestamp sits above bit 22, the worker id occupies bits 12 to
        // 21, and the counter fills the low 12 bits.
        this.timestampLeftShift = sequenceBits + workerIdBits;
        this.sequenceMask = ~(-1L << sequenceBits);

        this.workerId = workerId;
        this.workerIdBits = workerIdBits;
        this.sequenceBits = sequenceBits;
        this.twepoch = twepoch;
    }

    public long getWorkerId()
    {
        return workerId;
    }

    public long getWorkerIdBits()
    {
        return workerIdBits;
    }

    public long getSequenceBits()
    {
        return sequenceBits;
    }

    public synchronized long nextId()
    {
        long timestamp = timeGen();

        // Within one millisecond the counter wraps through the mask. With 12 bits, the 4097th call
        // wraps it to 0 and waits for the next millisecond.
        if (this.lastTimestamp == timestamp)
        {
            this.sequence = (this.sequence + 1) & sequenceMask;
            if (this.sequence == 0)
            {
                timestamp = tilNextMillis(this.lastTimestamp);
            }
        }
        else
        {
            this.sequence = 0;
        }

        // This is checked after any wait, so a clock that moved backwards throws instead of
        // repeating earlier ids.
        if (timestamp < this.lastTimestamp)
        {
            throw new InvalidSystemClockException(String.format(
                    "Clock moved backwards.  Refusing to generate id for %d milliseconds",
                    this.lastTimestamp - timestamp));
        }

        lastTimestamp = timestamp;

        // With default bits, timestamp equal to twepoch + 1, worker 3 and sequence 5, the id is
        // 4194304 | 12288 | 5 = 4206597.
        long id = 
                      getMinSeqnoByTimestamp(timestamp)
                    | workerId << workerIdShift
                    | sequence;

        return id;
    }

    private long tilNextMillis(long lastTimestamp)
    {
        long timestamp = timeGen();
        // Busy-waits on the clock without sleeping.
        while (timestamp <= lastTimestamp)
        {
            timestamp = timeGen();
        }
        return timestamp;
    }

    private long timeGen()
    {
        return System.currentTimeMillis();
    }

    public long getTimestamp(long seqno) {
        return getTimestamp(seqno, timestampLeftShift, twepoch);
    }

    public long getMinSeqnoByTimestamp(long timestamp) {
        return getMinSeqnoByTimestamp(timestamp, timestampLeftShift, twepoch);
    }

    public static long getTimestamp(long seqno, long timestampLeftShift, long twepoch) {
        // The right shift drops the worker and counter bits. For example, 4206597 >> 22 is 1, and
        // adding twepoch gives the millisecond back.
        return (seqno >> timestampLeftShift) + twepoch;
    }

    public static long getMinSeqnoByTimestamp(long timestamp, long timestampLeftShift, long twepoch) {
        // This is the id with worker and counter both zero, so any id made in that millisecond is
        // at least this value.
        return (timestamp - twepoch) << timestampLeftShift;
    }
}
