/*
 * Checks that ZookeeperPropertiesProvider fills an annotated object from a Properties node. Keys
 * map to fields through FieldName, or else through the field's own name. When fill runs twice for
 * the same node, only one data watch is registered, and the object is filled again after the node
 * changes. Watch registrations are counted through ZKActionMonitor, and the node is written
 * through the prefixing client from ZKFacade.
 */
package com.xiaomi.utils.conf.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.miliao.zookeeper.EmbeddedZooKeeper;
import com.xiaomi.miliao.zookeeper.ZKActionListener;
import com.xiaomi.miliao.zookeeper.ZKActionMonitor;
import com.xiaomi.miliao.zookeeper.ZKActionType;
import com.xiaomi.miliao.zookeeper.ZKClient;
import com.xiaomi.miliao.zookeeper.ZKFacade;
import com.xiaomi.utils.conf.FieldName;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ZookeeperPropertiesProviderTest {

    /**
     * The annotation names the node /config/app and turns on reload after changes. timeout takes
     * the key app.timeout and name its own field name. The fields are volatile so that the test
     * thread sees values written by the reload.
     */
    @ZookeeperProviderConfig(path = "/config/app", autoReload = true)
    static class AppConfig {
        @FieldName("app.timeout")
        volatile int timeout;
        volatile String name;
    }

    @Test
    public void fillsFromTheNodeAndAgainWhenItChanges() throws Exception {
        EmbeddedZooKeeper.start();
        ZKClient client = ZKFacade.getClient();
        Properties props = new Properties();
        props.setProperty("app.timeout", "30");
        props.setProperty("name", "shop");
        client.createPersistent("/config/app", true, props);

        final AppConfig config = new AppConfig();
        final AtomicInteger registered = new AtomicInteger();
        ZKActionMonitor.subscribe(new ZKActionListener() {
            @Override
            public void onAction(ZKActionType actionType, ZKClient c, String path, Object data) {
                // Only RegisterDataChanges actions are counted. This subscription is never
                // removed, so it stays active for the rest of the JVM.
                if (actionType == ZKActionType.RegisterDataChanges) {
                    registered.incrementAndGet();
                }
            }
        });
        ZookeeperPropertiesProvider provider = new ZookeeperPropertiesProvider();
        provider.fill(AppConfig.class, config);
        provider.fill(AppConfig.class, config);
        assertEquals("one listener for the node", 1, registered.get());
        assertEquals(30, config.timeout);
        assertEquals("shop", config.name);

        // The same Properties, with timeout changed to 60, is written back. await then gives the
        // watch up to ten seconds to fill the field again.
        props.setProperty("app.timeout", "60");
        client.updatePersistent("/config/app", props);
        assertTrue(EmbeddedZooKeeper.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return config.timeout == 60;
            }
        }));
    }
}
