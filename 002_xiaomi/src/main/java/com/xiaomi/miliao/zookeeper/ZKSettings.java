/*
 * Works out which environment this process runs in and which ZooKeeper servers to use for a given
 * environment. The environment comes from the zookeeper.host system property or, failing that,
 * from the zookeeper.properties resource, and is cached on first lookup. Server strings come from
 * a lazily built ZookeeperServerProvider. It reads a properties resource once and maps each
 * environment either to a listed server string or to one resolved from a host:port domain through
 * ZkServerUtils. Public instance methods are synchronized, so the lazy fields are filled once per
 * instance.
 */
package com.xiaomi.miliao.zookeeper;

import com.xiaomi.miliao.utils.PropertyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一zk配置管理
 */
public final class ZKSettings {

    /**
     * Used when the zookeeper.servers.resourcefile system property is unset or blank.
     */
    private static final String DEFAULT_ZOOKEEPER_SERVERS_FILE = "zookeeper_servers.properties";
    private static final String ZOOKEEPER_SERVERS_FILE_KEY = "zookeeper.servers.resourcefile";
    private static final Logger logger = LoggerFactory.getLogger(ZKSettings.class);
    /**
     * Null until first resolved; setEnviromentType can overwrite it at any time.
     */
    private EnvironmentType environmentType;
    /**
     * Cached separately from environmentType and never reset, so its value is fixed after the
     * first call.
     */
    private EnvironmentType independentEnvironmentType;

    /**
     * Built on the first server lookup and reused, so the server resource is read at most once per
     * instance.
     */
    private ZookeeperServerProvider serverProvider;

    public synchronized EnvironmentType getEnvironmentType() {
        if (environmentType == null) {
            String zkHostSystemProperties = System.getProperty("zookeeper.host");
            if (StringUtils.isNotBlank(zkHostSystemProperties)) {
                // The system property takes precedence over the resource; the value is uppercased
                // to match constant names, and valueOf throws IllegalArgumentException if no
                // constant matches.
                environmentType = EnvironmentType.valueOf(zkHostSystemProperties.toUpperCase());
            } else {
                final Properties zk = loadProperties("zookeeper.properties");
                environmentType = EnvironmentType.valueOf(zk.getProperty("zookeeper.host").toUpperCase());
            }
        }
        return environmentType;
    }

    /**
     * 获取独立编译环境
     */
    public synchronized EnvironmentType getIndependentEnvironmentType() {
        if (independentEnvironmentType == null) {
            String zkHostSystemProperties = System.getProperty("zookeeper.host");
            String zkIndependentSystemProperties = System.getProperty("zookeeper.host.independent");
            // Both values are taken from the same source, so a system host is never combined with
            // an independent value from the resource.
            if (StringUtils.isNotBlank(zkHostSystemProperties)) {
                independentEnvironmentType = getIndependentEnvironmentType(zkHostSystemProperties,
                        zkIndependentSystemProperties);
            } else {
                final Properties zk = loadProperties("zookeeper.properties");
                String zkHost = zk.getProperty("zookeeper.host");
                String zkIndependent = zk.getProperty("zookeeper.host.independent");
                independentEnvironmentType = getIndependentEnvironmentType(zkHost, zkIndependent);
            }
        }
        return independentEnvironmentType;
    }

    private EnvironmentType getIndependentEnvironmentType(String host, String independent) {
        String independentEnvironment = host.toUpperCase();
        if (StringUtils.isNotBlank(independent)) {
            // For example host "a" and independent "b" give the constant name "A_B"; a blank
            // independent value leaves just "A".
            independentEnvironment = host.toUpperCase() + "_" + independent.toUpperCase();
        }
        return EnvironmentType.valueOf(independentEnvironment);

    }

    /**
     * Does not touch independentEnvironmentType or serverProvider; it only changes the environment
     * that later gate checks compare against.
     */
    public synchronized void setEnviromentType(EnvironmentType type) {
        environmentType = type;
    }

    public synchronized String getZKServers() {
        return getZKServers(getEnvironmentType());
    }

    public synchronized String getZKServers(EnvironmentType type) {
        EnvironmentType localEnvType = getEnvironmentType();
        // Gate check: a process whose own environment is not production may not ask for production
        // servers, while a production process may ask for any environment.
        if (!localEnvType.isProduction() && type.isProduction()) {
            throw new IllegalArgumentException(
                    "it is not allowed to connect " + type + " zkServers at " + localEnvType);
        }

        if (serverProvider == null) {
            String zookeeperServerFile = System.getProperty(ZOOKEEPER_SERVERS_FILE_KEY,
                    DEFAULT_ZOOKEEPER_SERVERS_FILE);
            // An explicitly blank property value also falls back to the default file.
            if (StringUtils.isBlank(zookeeperServerFile)) {
                zookeeperServerFile = DEFAULT_ZOOKEEPER_SERVERS_FILE;
            }
            serverProvider = new ZookeeperServerProvider(zookeeperServerFile);
        }
        return serverProvider.getZKServers(type);
    }

    /**
     * 根据指定环境获取zk服务,不在进行环境gate级别的控制(type >= getEnvironmentType())
     */
    @Deprecated
    public synchronized String getZKServersWithNoLocalCheck(EnvironmentType type) {
        // Same lazy setup as getZKServers, but without the environment gate check.
        if (serverProvider == null) {
            String zookeeperServerFile = System.getProperty(ZOOKEEPER_SERVERS_FILE_KEY,
                    DEFAULT_ZOOKEEPER_SERVERS_FILE);
            if (StringUtils.isBlank(zookeeperServerFile)) {
                zookeeperServerFile = DEFAULT_ZOOKEEPER_SERVERS_FILE;
            }
            serverProvider = new ZookeeperServerProvider(zookeeperServerFile);
        }
        return serverProvider.getZKServers(type);
    }

    private static Properties loadProperties(String name) {
        Validate.notNull(name, "name cannot be null.");

        // A leading "/" is added when it is missing, so "zookeeper.properties" becomes
        // "/zookeeper.properties".
        Properties result = new PropertyUtil()
                .getPropertiesFromResource(ZKSettings.class, name.startsWith("/") ? name : "/" + name);
        // Validate.notNull throws IllegalArgumentException when nothing could be loaded.
        Validate.notNull(result, "load properties from resources failed: " + name);

        return result;
    }

    /**
     * Holds the resource name and, after the first lookup, a table mapping every environment
     * constant to its server string.
     */
    static class ZookeeperServerProvider {
        private String resourceName;

        private Map<EnvironmentType, String> environmentToServersMap;

        ZookeeperServerProvider(String resourceName) {
            Validate.notNull(resourceName, "zookeeper server resource name");
            this.resourceName = resourceName;
        }

        public synchronized String getZKServers(EnvironmentType type) {
            // The whole table is filled on the first call; later calls only read it.
            if (environmentToServersMap == null) {
                environmentToServersMap = new HashMap<EnvironmentType, String>();
                Properties svrs = loadProperties(resourceName);

                for (EnvironmentType env : EnvironmentType.values()) {
                    // Keys use the lowercased constant name, so a constant X is looked up as
                    // "x.zookeeper.servers" and "x.zookeeper.domain".
                    String zkServers = svrs.getProperty(env.name().toLowerCase() + ".zookeeper.servers");
                    String zkDomain = svrs.getProperty(env.name().toLowerCase() + ".zookeeper.domain");
                    // An explicit server list wins, and the domain is resolved only when the list
                    // is blank.
                    if (StringUtils.isBlank(zkServers)) {
                        if (StringUtils.isNotBlank(zkDomain)) {
                            zkServers = ZkServerUtils.getZkServers(zkDomain);
                        }
                        if (StringUtils.isBlank(zkServers)) {
                            logger.warn("No ZK servers defined for " + env);
                        }
                    }
                    // A null or empty value is still stored, so the failure surfaces only when
                    // that environment is requested.
                    environmentToServersMap.put(env, zkServers);
                }
            }
            String zkServers = environmentToServersMap.get(type);
            // Throws IllegalArgumentException for a null or empty entry.
            Validate.notEmpty(zkServers, "ZK servers not found for " + type);

            return zkServers;
        }
    }
}
