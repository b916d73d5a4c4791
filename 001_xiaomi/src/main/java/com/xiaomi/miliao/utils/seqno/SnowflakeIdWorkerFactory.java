package com.xiaomi.miliao.utils.seqno;

import com.xiaomi.miliao.utils.NetworkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowflakeIdWorkerFactory
{
    private static final Logger                   LOGGER                = LoggerFactory.getLogger(SnowflakeIdWorkerFactory.class.getName());

    public static final String                    PROP_KEY_WORKER_ID_PREFIX     = "com.xiaomi.miliao.utils.seqno.workerid.";

    private SnowflakeIdWorkerFactory() {
    }

    public static SnowflakeIdWorker registerIdWorker(String id, SnowflakeIdWorker idWorker)
    {
        if (StringUtils.isBlank(id))
        {
            throw new IllegalArgumentException("empty id");
        }
        if (null == idWorker)
        {
            throw new IllegalArgumentException("idWorker is null");
        }
        return sIdWorkerMap.put(id, idWorker);
    }

    /**
     * sleep a while before the factory is used.
     */
    public static void initialize()
    {
        try
        {
            Thread.sleep(3);
        }
        catch (InterruptedException ex)
        {
            // ignore the sleep exception.
            LOGGER.warn("failed to wait a while for SnowflakeIdWorkerFactory", ex);
        }
    }

    public static SnowflakeIdWorker getIdWorker(String id)
    {
        if (StringUtils.isBlank(id))
        {
            throw new IllegalArgumentException("empty id");
        }

        SnowflakeIdWorker result = sIdWorkerMap.get(id);
        if (null == result)
        {
            throw new IllegalArgumentException("the id worker is not found: " + id);
        }
        return result;
    }

    /**
     * you must pass the -D argument(JVM argument) with the "prefix.id.hostIp", where prefix is
     * PROP_KEY_WORKER_ID_PREFIX. the result is the value of that property.
     * 
     * @param id The identifier of the id worker, for example "ShortVideoId".
     * @return the worker id of this process.
     */
    public static long getProcessWorkerId(String id)
    {
        if (StringUtils.isBlank(id))
        {
            throw new IllegalArgumentException("empty id");
        }
        String prop = PROP_KEY_WORKER_ID_PREFIX + id + "." + NetworkUtil.getLocalHostIp();
        long workerId = Long.parseLong(System.getProperty(prop, "-1"));
        Validate.isTrue(workerId >= 0, "the worker id is invalid. prop=" + prop);

        LOGGER.warn("prop=" + prop + ", value=" + workerId);
        return workerId;
    }

    private static final Map<String, SnowflakeIdWorker> sIdWorkerMap = new ConcurrentHashMap<String, SnowflakeIdWorker>();


}
