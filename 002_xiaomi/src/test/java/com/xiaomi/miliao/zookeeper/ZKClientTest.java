/*
 * Tests the ZooKeeper client layer against the embedded server that startZooKeeper brings up. It
 * covers how settings resolve per environment, the path prefix of the default client, the round
 * trip of each data type, ephemeral and sequential nodes, the action monitor, watch listeners and
 * the flat xconfig clients. Every test takes its clients from ZKFacade, so all of them share one
 * server and its nodes. JUnit runs the tests in no fixed order, and each test works under its own
 * root path: /data, /eph, /watched or /prefixed.
 */
package com.xiaomi.miliao.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.xiaomi.miliao.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZKClientTest {

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // start does nothing when a server is already up, so other test classes that call it in
        // the same JVM reuse the one server on PORT.
        EmbeddedZooKeeper.start();
    }

    /**
     * Properties equality compares entries, so the later asserts can check a round trip by value
     * against a freshly built copy.
     */
    private static Properties props(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        return props;
    }

    @Test
    public void settingsReadTheEnvironmentAndItsServers() {
        ZKSettings settings = ZKFacade.getZKSettings();
        assertEquals(EnvironmentType.ONEBOX, settings.getEnvironmentType());
        assertEquals("127.0.0.1:" + EmbeddedZooKeeper.PORT, settings.getZKServers());
        try {
            // The test expects a request from a test environment for production servers to throw
            // IllegalArgumentException rather than return an address.
            settings.getZKServers(EnvironmentType.LUGU);
            fail("a test environment reached a production one");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // STRESS has no servers set in the test configuration, and the settings are expected
            // to report that with the same exception.
            settings.getZKServers(EnvironmentType.STRESS);
            fail("no servers are set for STRESS");
        } catch (IllegalArgumentException expected) {
        }

        ZKSettings staging = new ZKSettings();
        staging.setEnviromentType(EnvironmentType.STAGING);
        // A STAGING list only has to include the embedded server among its entries, which is why
        // contains is used here instead of equality.
        assertTrue(staging.getZKServers().contains("127.0.0.1:" + EmbeddedZooKeeper.PORT));
    }

    @Test
    public void oneboxClientPrefixesPathsWithTheLocalIp() {
        ZKClient client = ZKFacade.getClient();
        assertEquals("/" + NetworkUtil.getLocalHostIp() + "/services/x", client.getRealPath("/services/x/"));
        client.createPersistent("/prefixed/node", true, "v");
        // The absolute-path client adds no prefix, so it must spell out the IP to find the node.
        // For the same reason it leaves /plain as it is.
        assertTrue(ZKFacade.getAbsolutePathClient().exists("/" + NetworkUtil.getLocalHostIp() + "/prefixed/node"));
        assertEquals("/plain", ZKFacade.getAbsolutePathClient().getRealPath("/plain"));
    }

    @Test
    public void dataRoundTripsThroughEachSerializer() {
        ZKClient client = ZKFacade.getClient();
        // Each value goes through the serializer picked by its type and must come back equal when
        // read with that type. The String holds a non-ASCII character, so its encoding and
        // decoding must agree.
        client.createPersistent("/data/props", true, props("a", "1"));
        assertEquals(props("a", "1"), client.getData(Properties.class, "/data/props"));

        assertTrue(client.updatePersistent("/data/text", "héllo"));
        assertEquals("héllo", client.getData(String.class, "/data/text"));

        client.createPersistent("/data/bytes", new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, client.getData(byte[].class, "/data/bytes"));

        // A Config parsed from the text a.b = 3 must read back with the path a.b resolving to 3.
        client.updatePersistent("/data/conf", ConfigFactory.parseString("a.b = 3"));
        assertEquals(3, client.getData(Config.class, "/data/conf").getInt("a.b"));

        // writeData is a conditional write. With the current version it succeeds and the node's
        // version moves on. A second call with the same, now stale, version must return false and
        // leave two in place.
        int version = client.getZKStat("/data/text").getVersion();
        assertTrue(client.writeData("/data/text", "two", version));
        assertFalse(client.writeData("/data/text", "three", version));
        assertEquals("two", client.getData(String.class, "/data/text"));

        // Child names come back without the parent path and in no guaranteed order, hence the
        // sort.
        assertEquals(Arrays.asList("bytes", "conf", "props", "text"), sorted(client.getChildrenNames("/data")));
        assertTrue(client.delete("/data/bytes"));
        // deleteRecursive must also remove the children conf, props and text that are still there.
        // ZooKeeper refuses a plain delete of a node that has children.
        assertTrue(client.deleteRecursive("/data"));
        assertFalse(client.exists("/data"));
    }

    private static List<String> sorted(List<String> list) {
        // Sorting a copy leaves the list that the client returned untouched.
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void ephemeralNodesAndSequences() {
        ZKClient client = ZKFacade.getClient();
        client.createPersistent("/eph", true);
        // An ephemeral node is tied to the client's session, and its stat reports that.
        client.createEphemeral("/eph/a", "1");
        assertTrue(client.getZKStat("/eph/a").isEphemeral());
        // The two booleans choose how an existing node is handled. The test expects both (false,
        // true) and (true, false) to leave /eph/a holding the new value.
        client.createEphemeral("/eph/a", "2", false, true);
        assertEquals("2", client.getData(String.class, "/eph/a"));
        client.createEphemeral("/eph/a", "3", true, false);
        assertEquals("3", client.getData(String.class, "/eph/a"));

        // With false, the returned path is logical, without the IP prefix. The default call
        // returns the real path, so first goes through getRealPath before the compare. ZooKeeper's
        // zero-padded counters make the later node sort after the earlier one.
        String first = client.createEphemeralSequential("/eph/seq-", "x", false);
        String second = client.createEphemeralSequential("/eph/seq-", "y");
        assertTrue(first, first.startsWith("/eph/seq-"));
        assertTrue(second, second.startsWith(client.getRealPath("/eph/seq-")));
        assertTrue(second.compareTo(client.getRealPath(first)) > 0);
    }

    @Test
    public void listenersAndTheActionMonitorAreTold() throws Exception {
        final ZKClient client = ZKFacade.getClient();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        ZKActionListener monitor = new ZKActionListener() {
            @Override
            public void onAction(ZKActionType actionType, ZKClient c, String path, Object data) {
                events.add(actionType + " " + path);
            }
        };
        // The monitor is subscribed only around the create, so the writes made later in this test
        // do not reach it.
        ZKActionMonitor.subscribe(monitor);
        client.createPersistent("/watched", true, props("k", "1"));
        ZKActionMonitor.unsubscribe(monitor);
        // The test expects CreatePersistent at the head of the queue and UpdatePersistent for the
        // same real path somewhere after it. peek reads the head without removing it.
        assertEquals("CreatePersistent " + client.getRealPath("/watched"), events.peek());
        assertTrue(events.contains("UpdatePersistent " + client.getRealPath("/watched")));
        // Clearing the queue lets the polls below see only events from the watches.
        events.clear();

        client.registerDataChanges(Properties.class, "/watched", new ZKDataChangeListener<Properties>() {
            @Override
            public void onChanged(String path, Properties data) {
                events.add("changed " + data.getProperty("k"));
            }
        });
        client.registerChildChanges("/watched", new ZKChildListener() {
            @Override
            public void onChanged(String parentPath, List<String> children) {
                events.add("children " + children);
            }
        });
        ZKDataDeleteListener deleteListener = new ZKDataDeleteListener() {
            @Override
            public void onDeleted(String path) {
                events.add("deleted");
            }
        };
        client.registerDataDelete("/watched", deleteListener);

        // Each poll waits up to ten seconds, since the watch events arrive asynchronously.
        client.updatePersistent("/watched", props("k", "2"));
        assertEquals("changed 2", events.poll(10, TimeUnit.SECONDS));
        client.createPersistent("/watched/child");
        assertEquals("children [child]", events.poll(10, TimeUnit.SECONDS));

        // With its listener removed, the delete must not produce deleted. The child listener,
        // however, is expected to get a null child list once /watched is gone. await checks for
        // that every 20 ms for up to ten seconds.
        client.unregisterDataDelete("/watched", deleteListener);
        client.deleteRecursive("/watched");
        assertTrue(EmbeddedZooKeeper.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("children null");
            }
        }));
        assertFalse(events.contains("deleted"));
    }

    @Test
    public void flatClientsReadXconfigFiles() {
        ZKClient absolute = ZKFacade.getAbsolutePathClient();
        // The files go in at the absolute xconfig paths, without the IP prefix, because the flat
        // clients below are expected to read them from there.
        absolute.createPersistent(ZKConstants.XCONFIG_PROPERTIES_PATH + "/app.properties", true, props("db", "x"));
        absolute.createPersistent(ZKConstants.XCONFIG_XML_PATH + "/app.xml", true, "<app/>");

        ZKFlatClient<Properties> properties = ZKFacade.getPropertiesClient();
        // The properties client accepts a name with or without the .properties suffix, and its
        // child list keeps the suffix. The xml client reads app.xml by the name app.
        assertEquals(props("db", "x"), properties.getData("app"));
        assertEquals(props("db", "x"), properties.getData("app.properties"));
        assertTrue(properties.exists("app"));
        assertTrue(properties.getChildren().contains("app.properties"));
        assertEquals("<app/>", ZKFacade.getXmlClient().getData("app"));
    }
}
