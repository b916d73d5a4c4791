/*
 * Callback contract for ZooKeeper connection events, covering state changes and new sessions.
 * Default implements both methods as no-ops, so a subclass can override just one.
 */
package com.xiaomi.miliao.zookeeper;

import org.apache.zookeeper.Watcher;

public interface ZKStateListener {
    /**
     * Get notified for state event
     */
    void handleStateChanged(Watcher.Event.KeeperState state);

    /**
     * Get notified for session change.
     */
    void handleNewSession() throws Exception;

    public static class Default implements ZKStateListener {
        @Override
        public void handleStateChanged(Watcher.Event.KeeperState state) {
        }

        @Override
        public void handleNewSession() throws Exception {
        }
    }
}
