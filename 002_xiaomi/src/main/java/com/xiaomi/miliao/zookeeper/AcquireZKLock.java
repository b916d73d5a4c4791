package com.xiaomi.miliao.zookeeper;

import com.xiaomi.miliao.common.DataUpdateListener;
import com.xiaomi.miliao.utils.NetworkUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acquire a lock with zookeeper.
 *
 */
public class AcquireZKLock {

    /**
     * The lock states.
     */
    public static enum AcquireLockState {
        // The lock is acquired.
        Acquired,
        // The lock is lost. If this happens, we just need to stop the service
        // immediately.
        Lost
    }

    /**
     * Instance logger, so log lines carry the runtime class name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The prefix of the nodes under the lock parent path.
     */
    private static final String LOCK_PREFIX = "lock-guid-";

    // The listener.
    private DataUpdateListener<AcquireLockState> listener;

    // The base path of the lock.
    private String lockParentPath;

    // This indicates whether the get-lock agent is running.
    private AtomicBoolean running = new AtomicBoolean(false);

    // This indicates whether the current process has acquired the lock.
    private AtomicBoolean acquiredLock = new AtomicBoolean(false);

    // The thread to get the lock.
    private AtomicReference<Thread> acquireThread = new AtomicReference<Thread>();

    // The path of current lock node.
    private String currentNodePath;

    // The name of current lock node.
    private String currentNodeName;

    // The name of current lowest node.
    private String currentLowestNodeName;

    // The delete listener of the current the lowest node.
    private NodeDeleteListener currentLowestNodeDeleteListener;

    // The zookeeper client. The application can pass it through constructor.
    private ZKClient client;

    // the shared object for coordinating.
    private Object lock = new Object();

    // The milliseconds to sleep on the acquired lock.
    private int sleepMilliSecsOnLockAcquired;

    /**
     * @param lockParentPath
     *            The base path of the lock.
     * @param listener
     *            The listener.
     */
    public AcquireZKLock(String lockParentPath,
            DataUpdateListener<AcquireLockState> listener) {
        // Uses the shared ZKFacade client and registers a shutdown hook.
        this(lockParentPath, ZKFacade.getClient(), true, 0, listener);
    }

    /**
     * @param lockParentPath
     *            The base path of the lock.
     * @param client
     *            The zookeeper client.
     * @param stopOnExit
     *            Indicates whether to stop the lock thread and lock thread on
     *            process exits.
     * @param listener
     *            The listener.
     */
    public AcquireZKLock(String lockParentPath,
            ZKClient client,
            boolean stopOnExit,
            DataUpdateListener<AcquireLockState> listener) {
        this(lockParentPath, client, stopOnExit, 0, listener);
    }

    /**
     * @param lockParentPath
     *            The base path of the lock.
     * @param client
     *            The zookeeper client.
     * @param stopOnExit
     *            Indicates whether to stop the lock thread and lock thread on
     *            process exits.
     * @param sleepMilliSecsOnLockAcquired
     *            How many milliseconds that the process should sleep on the
     *            lock acquired event.
     * @param listener
     *            The listener.
     */
    public AcquireZKLock(String lockParentPath,
            ZKClient client,
            boolean stopOnExit,
            int sleepMilliSecsOnLockAcquired,
            DataUpdateListener<AcquireLockState> listener) {
        // A null or empty parent path is rejected before the client is touched.
        Validate.notEmpty(lockParentPath, "Lock parent path is empty or null.");

        // A null listener is replaced by the default one, so the listener is never null.
        this.listener = (listener == null) ? new DataUpdateListener.DefaultDataUpdateListener<AcquireLockState>()
                : listener;

        this.lockParentPath = lockParentPath;
        this.client = client;
        this.sleepMilliSecsOnLockAcquired = sleepMilliSecsOnLockAcquired;

        this.client.createPersistent(lockParentPath, true);
        this.client.registerStateChangesListener(new StateChangeListener());

        // Close the resources when stopping the process.
        if (stopOnExit) {
            // On JVM exit, stop() deletes this node so the next waiter can take the lock.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    AcquireZKLock.this.stop();
                }
            });
        }
    }

    public void start() {
        logger.info("Start getting the lock.");

        // Guards against two concurrent start() calls. The node exists before running is set, so
        // the acquire loop always has a node name to compare.
        synchronized (this) {
            Validate.isTrue(!running.get(), "Already running.");
            createLockNode();
            running.set(true);
        }

        // Called outside the block above. It is synchronized itself and starts the loop thread.
        tryGetLock();
    }

    public void stop() {
        // Deleting our node frees the lock for the next waiter; it also vanishes when the session
        // ends.
        deleteLockNode();

        unregisterDeleteListener(getLowestNodePath());
        running.set(false);
        // Clearing the thread reference and notifying makes the loop's while-condition fail, so
        // the thread exits.
        acquireThread.set(null);

        notifyNextTry();

        logger.info("Stopped getting the lock {}",
                currentNodePath);
    }

    /**
     * Notify the listener with the changed state.
     */
    private void updateState(final AcquireLockState state) {
        // Each update runs on its own thread, so neither the delay nor the listener blocks the
        // acquire loop or ZooKeeper callbacks. Two updates close together may therefore reach the
        // listener in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state == AcquireLockState.Acquired
                            && sleepMilliSecsOnLockAcquired > 0) {
                        Thread.sleep(sleepMilliSecsOnLockAcquired);
                    }

                    listener.onUpdated(state);
                } catch (Exception e) {
                    logger.error("Error in listener when updating state {}",
                            state,
                            e);
                }
            }
        }).start();
    }

    private synchronized void tryGetLock() {
        logger.info("tryGetLock");
        // Only one loop thread runs at a time. If one exists, it is woken to re-check instead.
        if (acquireThread.get() != null) {
            notifyNextTry();
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when stop() clears running or the thread reference, or when
                // another thread replaces it.
                while (running.get() && acquireThread.get() == Thread.currentThread()) {
                    try {
                        // Get lowest node name.
                        String lowestNode = getLowestNodeName();

                        // The node with the lowest sequence number holds the lock. A null lowest
                        // name, when there are no children, never matches.
                        if (currentNodeName.equals(lowestNode)) {
                            updateState(AcquireLockState.Acquired);
                            logger.info("Got the lock: {}", currentNodeName);
                            unregisterDeleteListener(getLowestNodePath());
                            acquiredLock.set(true);
                            acquireThread.set(null);
                            break;
                        } else if (currentLowestNodeDeleteListener == null) {
                            currentLowestNodeName = lowestNode;
                            logger.info("The next lowest node name is {}.",
                                    currentLowestNodeName);

                            // Register delete event.
                            String nextLowestPath = getLowestNodePath();
                            // The listener is registered before the existence check, so a deletion
                            // between the two steps is not missed.
                            registerDeleteListener(nextLowestPath);
                            // If the lowest node doesn't exist, we can go on;
                            // otherwise, we have to wait for the next lowest
                            // node being deleted.
                            if (!client.exists(nextLowestPath)) {
                                // The node was already gone, so the loop re-checks at once without
                                // waiting.
                                unregisterDeleteListener(nextLowestPath);
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error in getting lock thread.", e);
                    }

                    // Wakes early on notify; otherwise it re-checks after 30 * 1000 = 30000 ms, in
                    // case a deletion event was missed.
                    waitNextTry(30 * 1000);
                    logger.info("Try to get the lock in next time");
                }
            }
        });
        acquireThread.set(thread);
        thread.start();
    }

    /**
     * @param timeout
     *            The timeout to wait.
     */
    private void waitNextTry(int timeout) {
        synchronized (lock) {
            try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                logger.error("Exception when waiting for the deletion of the next lowest node.",
                        e);
            }
        }
    }

    private void notifyNextTry() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private synchronized void registerDeleteListener(String path) {
        if (currentLowestNodeDeleteListener == null) {
            currentLowestNodeDeleteListener = new NodeDeleteListener();
            client.registerDataDelete(path, currentLowestNodeDeleteListener);
        }
    }

    private synchronized void unregisterDeleteListener(String path) {
        if (currentLowestNodeDeleteListener != null) {
            client.unregisterDataDelete(path, currentLowestNodeDeleteListener);
            currentLowestNodeDeleteListener = null;
        }
    }

    private String getLowestNodePath() {
        return lockParentPath + "/" + currentLowestNodeName;
    }

    private String getLowestNodeName() {
        String lowestNode = null;
        long min = Long.MAX_VALUE;

        // Children must be LOCK_PREFIX plus digits. For example, "lock-guid-0000000007" gives 7,
        // and any other name makes parseLong throw. Returns null when there are no children.
        List<String> nodes = client.getChildrenNames(lockParentPath);
        for (String node : nodes) {
            // Get the next minimum lock.
            long seq = Long.parseLong(StringUtils.removeStart(node,
                    LOCK_PREFIX));
            if (seq < min) {
                lowestNode = node;
                min = seq;
            }
        }

        return lowestNode;
    }

    /**
     * Create current lock node.
     */
    private void createLockNode() {
        try {
            // Ephemeral sequential node: the server appends an increasing sequence number, and the
            // node is removed when the session ends. The node data is the local IP.
            currentNodePath = client.createEphemeralSequential(
                    lockParentPath + "/" + LOCK_PREFIX,
                    NetworkUtil.getLocalHostIp(),
                    false);

            logger.info("Created lock node: {}", currentNodePath);
        } catch (Exception e) {
            logger.error("Error when creating node {}", currentNodePath, e);
            // Rethrown, so start() fails before running is set.
            throw e;
        }
        // Last path segment. "/p/lock-guid-0000000003" becomes "lock-guid-0000000003".
        currentNodeName = StringUtils.substringAfterLast(currentNodePath, "/");
    }

    /**
     * Delete current lock node.
     */
    private void deleteLockNode() {
        try {
            logger.info("Deleting lock node: {}", currentNodePath);
            client.delete(currentNodePath);
        } catch (Exception e) {
            logger.error("Error when deleting node {}", currentNodePath, e);
        }
    }

    /**
     * @return True if current lock node exists. False if it doesn't.
     */
    private boolean lockNodeExist() {
        try {
            return client.exists(currentNodePath);
        } catch (Exception e) {
            logger.error("Error when checking node {}", currentNodePath, e);
            return false;
        }
    }

    private class StateChangeListener implements ZKStateListener {

        public void handleNewSession() throws Exception {
            // Do nothing.
        }

        public void handleStateChanged(Watcher.Event.KeeperState state) {
            logger.info("State changed to {}", state);
            switch (state) {
                case SyncConnected:
                    // A holder ignores reconnects. Only a running waiter re-checks.
                    if (acquiredLock.get()) {
                        logger.info("The process has a lock already, skip.");
                    } else if (running.get()) {
                        if (!lockNodeExist()) {
                            logger.info(
                                    "The lock node '{}' doesn't exist, try to create a new one.",
                                    currentNodePath);
                            // If the session expired, the ephemeral node is gone. A fresh node is
                            // created at the back of the queue.
                            deleteLockNode();
                            createLockNode();
                        }

                        tryGetLock();
                    }
                    break;
                case Disconnected:
                    // Ownership is no longer guaranteed once disconnected, so a holder reports
                    // Lost and must compete again.
                    if (!acquiredLock.get()) {
                        logger.info("The process doesn't have a lock. skip.");
                    } else {
                        acquiredLock.set(false);
                        updateState(AcquireLockState.Lost);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private class NodeDeleteListener implements ZKDataDeleteListener {

        // Once the watched lowest node is deleted, drop this listener and
        // re-try getting the lock.
        public void onDeleted(String path) {
            // The listener is dropped first, so the loop registers a new one on the next lowest
            // node.
            unregisterDeleteListener(getLowestNodePath());

            notifyNextTry();
        }

    }

}
