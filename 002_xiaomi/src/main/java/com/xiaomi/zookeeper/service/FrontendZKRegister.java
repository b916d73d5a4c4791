/*
 * Registers a frontend service and port in ZooKeeper under a root path that an optional
 * system-property prefix can change.
 */
package com.xiaomi.zookeeper.service;

import org.apache.commons.lang.StringUtils;

public class FrontendZKRegister extends ServiceRegister {
    public static final String DefaultZKRootPath = "/frontend_services";

    public FrontendZKRegister(String serviceName, int port) {
        this(getDefaultZKRootPath(), serviceName, port, Constants.DEFAULT_REFRESH_PERIOD_MS);
    }

    FrontendZKRegister(String zkRootPath, String serviceName, int port, int refreshPeriodMs) {
        super(zkRootPath, serviceName, null, port, null, refreshPeriodMs);
    }

    static String getDefaultZKRootPath() {
        String prefix = System.getProperty("frontend.register.zk.prefix", "");
        // For example, the prefix "//a" strips to "a", giving "/a/frontend_services"; an empty
        // prefix gives "/frontend_services".
        prefix = prefix.isEmpty() ? "" : "/" + StringUtils.stripStart(prefix, "/");

        return prefix + DefaultZKRootPath;
    }
}
