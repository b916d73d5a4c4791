/*
 * Publishes one service instance to ZooKeeper as an ephemeral node at
 * <root>/<serviceName>/Pool/<ip>:<port>, with host, port, service levels and any extra properties
 * as its data. register() creates the node once. A single-thread scheduler then checks it every
 * refresh period and recreates it if it has gone. A JVM shutdown hook calls shutdown(), which
 * stops the scheduler and deletes the node. Both entry points are synchronized and guarded by
 * volatile flags, so repeated calls do nothing.
 */
package com.xiaomi.zookeeper.service;

import com.xiaomi.miliao.utils.NetworkUtil;
import com.xiaomi.miliao.zookeeper.ZKClient;
import com.xiaomi.miliao.zookeeper.ZKFacade;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegister {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private final String serviceName;
    private final int port;
    private final String zkRootPath;
    private final String zkPoolPath;
    private final String ephemeralPath;
    private final Properties props;
    private final int refreshPeriodMs;
    private volatile boolean registered = false;
    private volatile boolean shutdowned = false;
    /**
     * Single worker thread that runs only the periodic re-check; it is stopped with shutdownNow()
     * in shutdown().
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     *
     * @param zkRootPath
     *            zookeeper root node path, e.g. /message_handler or /frontend_services
     * @param serviceName
     *            e.g. im_dispatch
     * @param ip
     *            if null or blank then get current host ip
     * @param port
     *            e.g. 9088
     * @param extraProps
     *            customized additional info
     */
    public ServiceRegister(String zkRootPath, String serviceName, String ip, int port, Properties extraProps) {
        this(zkRootPath, serviceName, ip, port, extraProps, Constants.DEFAULT_REFRESH_PERIOD_MS);
    }

    /**
     * A null or empty serviceName or zkRootPath makes Validate throw IllegalArgumentException
     * before any path is built.
     */
    ServiceRegister(String zkRootPath, String serviceName, String ip, int port, Properties extraProps, int refreshPeriodMs) {
        this.refreshPeriodMs = refreshPeriodMs;

        Validate.notEmpty(serviceName, "serviceName is null or empty");
        Validate.notEmpty(zkRootPath, "zkRootPath is null or empty");

        this.serviceName = serviceName;
        this.port = port;
        // Only one trailing slash is removed, so "/frontend_services/" with "im_dispatch" gives
        // the pool path "/frontend_services/im_dispatch/Pool".
        this.zkRootPath = StringUtils.removeEnd(zkRootPath, "/");
        this.zkPoolPath = this.zkRootPath + "/" + this.serviceName + "/Pool";

        this.props = new Properties();
        final String localIp = StringUtils.isBlank(ip) ? NetworkUtil.getLocalHostIp() : ip;
        // For example, with port 9088 this becomes ".../Pool/<ip>:9088", so each host and port
        // pair owns a distinct node.
        this.ephemeralPath = this.zkPoolPath + "/" + localIp + ":" + port;

        props.put(Constants.HOST, localIp);
        props.put(Constants.PORT, String.valueOf(port));

        // tryPutInt reads a JVM system property of the same name through Integer.getInteger and
        // falls back to 10 when it is absent or not an integer.
        tryPutInt(this.props, Constants.CLIENT_SERVICE_LEVEL, Constants.DEFAULT_SERVICE_LEVEL);
        tryPutInt(this.props, Constants.SERVER_SERVICE_LEVEL, Constants.DEFAULT_SERVICE_LEVEL);

        // Extra properties are copied last, so they override host, port or level entries that use
        // the same keys.
        if (extraProps != null) {
            props.putAll(extraProps);
        }

    }

    private void tryPutInt(Properties props, String key, int defaultValue) {
        int value = Integer.getInteger(key, defaultValue);
        props.put(key, String.valueOf(value));
    }

    private String normalizedLocalHostIp(String localBindIp) {
        return StringUtils.isBlank(localBindIp) ? NetworkUtil.getLocalHostIp() : localBindIp;
    }

    public synchronized void register() {
        if (registered) {
            logger.warn("The service had been registered already with path {}, ignore.", zkPoolPath);
            return;
        }

        // The first attempt runs on the caller's thread; if it throws, registered stays false and
        // a later call can try again.
        register(true);
        registered = true;

        // check register in refresh period
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching here keeps the periodic task alive, because an exception escaping a
                // scheduleAtFixedRate task cancels all its later runs.
                try {
                    register(false);
                } catch (Exception e) {
                    logger.error("Register zk node failed.", e);
                }
            }
        }, refreshPeriodMs, refreshPeriodMs, TimeUnit.MILLISECONDS);

        // One hook is added per successful register(), and the shutdowned flag makes any second
        // shutdown() call a no-op.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                shutdown();
            }
        });
    }

    public synchronized void shutdown() {
        if (!shutdowned) {
            scheduler.shutdownNow();
            ZKClient zkClient = ZKFacade.getClient();

            // The node may already be gone, for example after its session ended, so delete() is
            // only called when it still exists.
            if (zkClient.exists(this.ephemeralPath)) {
                zkClient.delete(this.ephemeralPath);
            }

            logger.info("Deleted ephemeral node in zk: {}", this.ephemeralPath);
            shutdowned = true;
        }
    }

    /**
     * When firstTime is true the node is always created; on periodic checks it is only recreated
     * when it is missing.
     */
    private void register(boolean firstTime) {
        ZKClient client = ZKFacade.getClient();

        // check path
        if (!client.exists(this.zkPoolPath)) {
            logger.info("Service pool path {} doesn't exist, create one.", this.zkPoolPath);
            client.createPersistent(this.zkPoolPath, true);
        }

        boolean exists = client.exists(this.ephemeralPath);
        if (exists && !firstTime) {
            return;
        }

        client.createEphemeral(this.ephemeralPath, props);
        logger.info("Registered zookeeper ephemeral node {}, with properties: \n{}",
                this.ephemeralPath, props);
    }

    interface Constants {
        String HOST = "host";
        String PORT = "port";
        String SERVER_SERVICE_LEVEL = "server.service.level";
        String CLIENT_SERVICE_LEVEL = "client.service.level";
        int DEFAULT_SERVICE_LEVEL = 10;
        /**
         * 60 * 1000 ms gives a one-minute re-check interval.
         */
        int DEFAULT_REFRESH_PERIOD_MS = 60 * 1000;
    }
}
