/*
 * Keeps one ZooKeeper client per environment and key in static maps, building each on first
 * request and handing back the same instance afterward. Overloads without an environment argument
 * read the current type from the shared ZKSettings, and the "independent" variants read its
 * independent type instead. Prefix clients are keyed by path prefix, and flat clients by parent
 * path, suffix and payload type. The default client per environment is a prefix client whose
 * prefix is an IP address for ONEBOX and null otherwise. The lookup-then-insert methods are
 * synchronized on the class, so concurrent callers cannot build two clients for one key.
 */
package com.xiaomi.miliao.zookeeper;

import com.xiaomi.miliao.utils.NetworkUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZKFacade {

    /**
     * Host name resolved only for the ONEBOX environment to work out the path prefix of the
     * default client.
     */
    private final static String ONEBOXHOST = "oneboxhost";

    private static Logger logger = LoggerFactory.getLogger(ZKFacade.class);

    private static ZKSettings settings = new ZKSettings();

    /**
     * The inner map's wildcard value type lets flat clients with different payload types share one
     * map; the key string keeps them apart.
     */
    private static Map<EnvironmentType, Map<String, ZKFlatClient<?>>> envToFlatClientsMap = new
            HashMap<EnvironmentType, Map<String, ZKFlatClient<?>>>();

    private static Map<EnvironmentType, Map<String, ZKClient>> envToPrefixClientsMap = new
            HashMap<EnvironmentType, Map<String, ZKClient>>();

    private static Map<EnvironmentType, ZKClient> envToAbsolutePathClientMap = new
            HashMap<EnvironmentType, ZKClient>();

    /**
     * Caches the result of getClient(EnvironmentType), so the IP prefix is resolved at most once
     * per environment.
     */
    private static Map<EnvironmentType, ZKClient> envToClientWithIpPrefixMap = new
            HashMap<EnvironmentType, ZKClient>();

    private ZKFacade() {
        throw new IllegalStateException("Shouldn't be instantiated.");
    }

    public static ZKSettings getZKSettings() {
        Validate.notNull(settings);
        return settings;
    }

    public static synchronized ZKClient getAbsolutePathClient() {
        return getAbsolutePathClient(settings.getEnvironmentType());
    }

    public static synchronized ZKClient getAbsolutePathClient(EnvironmentType environmentType) {
        ZKClient client = envToAbsolutePathClientMap.get(environmentType);

        if (client == null) {
            // The null prefix sets this client apart from the prefix clients, although both kinds
            // are ZKClient instances.
            client = new ZKClient(null, environmentType, getZKSettings().getZKServers
                    (environmentType));
            envToAbsolutePathClientMap.put(environmentType, client);
        }

        return client;
    }

    public static synchronized ZKClient getClient(String pathPrefix) {
        return getClient(pathPrefix, settings.getEnvironmentType());
    }

    public static synchronized ZKClient getClient(String pathPrefix,
                                                  EnvironmentType environmentType) {
        Map<String, ZKClient> clients = envToPrefixClientsMap.get(environmentType);

        if (clients == null) {
            clients = new HashMap<String, ZKClient>();
            envToPrefixClientsMap.put(environmentType, clients);
        }

        ZKClient c = clients.get(pathPrefix);

        if (c == null) {
            // The server list is read only here, when the client is created; later calls return
            // the cached client without consulting settings again.
            c = new ZKClient(pathPrefix, environmentType, getZKSettings().getZKServers(environmentType));
            clients.put(pathPrefix, c);
        }

        return c;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> ZKFlatClient<T> getFlatClient(String parentPath,
                                                                 String fileSuffix, Class<T> zkType) {
        return getFlatClient(parentPath, fileSuffix, zkType, settings.getEnvironmentType());
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> ZKFlatClient<T> getFlatClient(String parentPath, String
            fileSuffix, Class<T> zkType, EnvironmentType environmentType) {
        Map<String, ZKFlatClient<?>> clients = envToFlatClientsMap.get(environmentType);

        if (clients == null) {
            clients = new HashMap<String, ZKFlatClient<?>>();
            envToFlatClientsMap.put(environmentType, clients);
        }

        // Class.toString is appended, so "/a" + ".properties" + Properties.class gives
        // "/a.propertiesclass java.util.Properties".
        String key = parentPath + fileSuffix + zkType;
        ZKFlatClient<?> c = clients.get(key);

        if (c == null) {
            c = new ZKFlatClient<T>(parentPath, fileSuffix, zkType, environmentType, getZKSettings
                    ().getZKServers(environmentType));
            clients.put(key, c);
        }

        // The unchecked cast holds because zkType is part of the key, so the stored client was
        // built with the same T.
        return (ZKFlatClient<T>) c;
    }

    /**
     * Retrieves the client just for xcofig properties data.
     */
    public static ZKFlatClient<Properties> getPropertiesClient() {
        return getFlatClient(ZKConstants.XCONFIG_PROPERTIES_PATH, ZKConstants
                .XCONFIG_PROPERTIES_SUFFIX, Properties.class);
    }


    public static ZKFlatClient<Properties> getPropertiesClient(EnvironmentType environmentType) {
        return getFlatClient(ZKConstants.XCONFIG_PROPERTIES_PATH, ZKConstants
                .XCONFIG_PROPERTIES_SUFFIX, Properties.class, environmentType);
    }

    /**
     * Retrieves the client just for xcofig xml string data.
     */
    public static ZKFlatClient<String> getXmlClient() {
        return getFlatClient(ZKConstants.XCONFIG_XML_PATH, ZKConstants.XCONFIG_XML_SUFFIX, String
                .class);
    }

    public static ZKFlatClient<String> getXmlClient(EnvironmentType environmentType) {
        return getFlatClient(ZKConstants.XCONFIG_XML_PATH, ZKConstants.XCONFIG_XML_SUFFIX, String
                .class, environmentType);
    }

    public static synchronized ZKClient getClient() {
        return getClient(settings.getEnvironmentType());
    }

    /**
     * The independent environment type is read from settings on every call, and the result shares
     * the cache used by getClient(EnvironmentType).
     */
    public static synchronized ZKClient getIndependentClient() {
        return getClient(settings.getIndependentEnvironmentType());
    }

    public static synchronized ZKClient getAbsolutePathIndependentClient() {
        return getAbsolutePathClient(settings.getIndependentEnvironmentType());
    }

    public static synchronized ZKFlatClient<String> getXmlIndependentClient() {
        return getXmlClient(settings.getIndependentEnvironmentType());
    }

    public static synchronized ZKFlatClient<Properties> getPropertiesIndependentClient() {
        return getPropertiesClient(settings.getIndependentEnvironmentType());
    }

    public static synchronized ZKClient getClient(final EnvironmentType environmentType) {
        ZKClient zkClient = envToClientWithIpPrefixMap.get(environmentType);
        if (zkClient == null) {
            // For environments other than ONEBOX, the prefix is null, so the client lands in the
            // prefix map under a null key, which HashMap allows. It is still a separate instance
            // from the absolute path client.
            zkClient = getClient(getIpPrefix(environmentType), environmentType);
            envToClientWithIpPrefixMap.put(environmentType, zkClient);
        }

        return zkClient;
    }

    private static String getIpPrefix(final EnvironmentType environmentType) {
        if (environmentType == EnvironmentType.ONEBOX) {

            try {
                InetAddress inetAddr = InetAddress.getByName(ONEBOXHOST);
                if (inetAddr.isLoopbackAddress()) {
                    return NetworkUtil.getLocalHostIp();
                }
                return inetAddr.getHostAddress();
            } catch (UnknownHostException e) {
                // When the host cannot be resolved, a warning is logged and the local address is
                // used, so ONEBOX still gets a prefix.
                logger.warn("{} ip config not found", ONEBOXHOST, e);
                return NetworkUtil.getLocalHostIp();
            }
        } else {
            return null;
        }
    }
}
