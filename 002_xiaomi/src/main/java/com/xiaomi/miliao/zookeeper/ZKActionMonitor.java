/*
 * Keeps one process-wide list of ZKActionListener subscribers and passes each triggered action to
 * all of them in subscription order. The static methods delegate to a single eager instance whose
 * synchronized methods guard the list, so a trigger holds the monitor until every listener has
 * returned.
 */
package com.xiaomi.miliao.zookeeper;

import java.util.ArrayList;
import java.util.List;

public class ZKActionMonitor {

    /**
     * Created at class load, so every static call shares this one list.
     */
    private static ZKActionMonitor instance = new ZKActionMonitor();

    private final List<ZKActionListener> subscribers;

    private ZKActionMonitor() {
        this.subscribers = new ArrayList<ZKActionListener>();
    }

    /**
     * @param listener
     *            The listener.
     * @return True if the listener is added; otherwise false.
     */
    public static boolean subscribe(ZKActionListener listener) {
        // Null listeners are refused here and never reach the list.
        if (listener == null) {
            return false;
        }

        return instance.internalSubscribe(listener);
    }

    /**
     * @param listener
     *            The listener.
     * @return True if the listener is removed; otherwise false.
     */
    public static boolean unsubscribe(ZKActionListener listener) {
        if (listener == null) {
            return false;
        }

        return instance.internalUnsubscribe(listener);
    }

    private synchronized boolean internalUnsubscribe(ZKActionListener listener) {
        // Removes only the first match, so a listener added twice stays subscribed once.
        return subscribers.remove(listener);
    }

    public static void triggerAction(ZKActionType actionType,
            ZKClient client,
            String path,
            Object data) {
        instance.internalTriggerAction(actionType, client, path, data);
    }

    private synchronized void internalTriggerAction(ZKActionType actionType,
            ZKClient client,
            String path,
            Object data) {
        // An exception from a listener ends the loop and propagates to the caller, so later
        // subscribers miss that action.
        for (ZKActionListener listener : subscribers) {
            listener.onAction(actionType, client, path, data);
        }
    }

    private synchronized boolean internalSubscribe(ZKActionListener listener) {
        // Duplicates are not checked, so a listener added twice gets each action twice.
        return subscribers.add(listener);
    }

    public static ZKActionMonitor instance() {
        return instance;
    }

    public synchronized List<ZKActionListener> subscribers() {
        // Returns a snapshot, so changes to the returned list leave the subscribers unchanged.
        return new ArrayList<ZKActionListener>(subscribers);
    }

}
