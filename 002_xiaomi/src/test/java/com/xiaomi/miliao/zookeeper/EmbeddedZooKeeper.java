package com.xiaomi.miliao.zookeeper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A ZooKeeper server on loopback for the tests, the one that the test zookeeper_servers.properties names. It runs
 * until the test JVM ends.
 */
public final class EmbeddedZooKeeper {
    /**
     * This must match the port in the test zookeeper_servers.properties.
     */
    public static final int PORT = 21812;

    private static ServerCnxnFactory factory;
    private static File dir;

    private EmbeddedZooKeeper() {
    }

    public static synchronized void start() throws Exception {
        if (factory == null) {
            // The same directory is reused on restart so the data and sessions survive.
            dir = dir != null ? dir : Files.createTempDirectory("zookeeper").toFile();
            // 100 is the most client connections the server accepts.
            factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", PORT), 100);
            // 2000 is the tick time in milliseconds.
            factory.startup(new ZooKeeperServer(dir, dir, 2000));
        }
    }

    /**
     * Stops the server and starts it again on its data, so that the clients reconnect to their sessions.
     */
    public static synchronized void restart() throws Exception {
        factory.shutdown();
        // Clearing the factory lets start build a new one.
        factory = null;
        start();
    }

    /**
     * Waits until the condition holds, at most ten seconds.
     */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Checks the condition every 20 ms.
            Thread.sleep(20);
        }
        return true;
    }
}
