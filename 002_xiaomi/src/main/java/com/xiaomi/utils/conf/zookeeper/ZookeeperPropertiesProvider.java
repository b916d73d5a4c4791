/*
 * Fills a config object from a Properties node read from ZooKeeper at the path given by the
 * class's ZookeeperProviderConfig annotation. With autoReload on, the object is cached under the
 * node's real path and a listener refills it whenever that node's data changes.
 */
package com.xiaomi.utils.conf.zookeeper;

import com.xiaomi.miliao.zookeeper.ZKClient;
import com.xiaomi.miliao.zookeeper.ZKDataChangeListener;
import com.xiaomi.miliao.zookeeper.ZKFacade;
import com.xiaomi.utils.conf.ConfigUtils;
import com.xiaomi.utils.conf.IConfigProvider;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.Validate;

public class ZookeeperPropertiesProvider implements IConfigProvider {

    static class Cache {
        static ConcurrentMap<String, Object> instance = new ConcurrentHashMap<String, Object>();
    }

    public <T> void fill(Class<T> clazz, T object) {
        ZookeeperProviderConfig provider = clazz.getAnnotation(ZookeeperProviderConfig.class);
        // Validate.notNull throws IllegalArgumentException, so an unannotated class fails before
        // any ZooKeeper access.
        Validate.notNull(provider, "zookeepr config is null");

        String path = provider.path();

        ZKClient client = ZKFacade.getClient();
        Properties props = client.getData(Properties.class, path);

        Validate.notNull(props, "get properties from zk failed");
        ConfigUtils.fill(object, props);

        boolean autoReload = provider.autoReload();
        // putIfAbsent lets only the first object for a given real path register a listener; later
        // objects for that path are filled once but never reloaded.
        if (autoReload && Cache.instance.putIfAbsent(client.getRealPath(path), object) == null) {
            client.registerDataChanges(Properties.class, path, new DataChangeListener());
        }
    }

    static class DataChangeListener implements ZKDataChangeListener<Properties> {

        @Override
        public void onChanged(String path, Properties properties) {
            Object object = Cache.instance.get(path);
            if (object != null) {
                ConfigUtils.fill(object, properties);
            }
        }

    }

}
