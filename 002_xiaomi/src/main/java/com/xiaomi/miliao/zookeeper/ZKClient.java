/*
 * Wraps a ZkClient that is shared per EnvironmentType. Path-taking operations first map the
 * caller's path through getRealPath. Payloads are serialized and deserialized with the serializer
 * ZKSerializeHelper picks for the data's class. Most writes and registrations are reported to
 * ZKActionMonitor. ClientHolder counts how many instances use each connection: the constructor
 * takes a reference and close releases it, so operations work only while the shared client is
 * still open. Each registration wraps the caller's listener in a library adapter and stores the
 * pair in one of four per-instance maps, which is how unregistering finds the adapter to
 * unsubscribe.
 */
package com.xiaomi.miliao.zookeeper;

import com.xiaomi.miliao.common.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZKClient {

    /**
     * Both values are milliseconds and are passed to every ZkClient that ClientHolder creates.
     */
    public static final int SESSION_TIMEOUT = 30000;
    public static final int CONNECTION_TIMEOUT = 30000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by real path. Each pair links the caller's listener to the adapter subscribed on its
     * behalf, and it is that adapter the library needs back on unsubscribe. The three maps below
     * follow the same scheme.
     */
    private final Map<String, Set<Pair<ZKDataChangeListener<?>, IZkDataListener>>> dataChangeListenerMap //
            = new ConcurrentHashMap<String, Set<Pair<ZKDataChangeListener<?>, IZkDataListener>>>();

    private final Map<String, Set<Pair<ZKDataDeleteListener, IZkDataListener>>> dataDeleteListenerMap //
            = new ConcurrentHashMap<String, Set<Pair<ZKDataDeleteListener, IZkDataListener>>>();

    /**
     * Keyed by the prefix, or "" when it is null, because state events are not tied to a node.
     */
    private final Map<String, Set<Pair<ZKStateListener, IZkStateListener>>> stateListenerMap //
            = new ConcurrentHashMap<String, Set<Pair<ZKStateListener, IZkStateListener>>>();

    private final Map<String, Set<Pair<ZKChildListener, IZkChildListener>>> childListenerMap //
            = new ConcurrentHashMap<String, Set<Pair<ZKChildListener, IZkChildListener>>>();

    private final String pathPrefix;
    private final EnvironmentType environmentType;

    ZKClient(String pathPrefix, ZKSettings settings) {
        this(pathPrefix, settings.getEnvironmentType(), settings.getZKServers());
    }

    /**
     * Takes a reference on the environment's shared connection before anything else, so getClient
     * succeeds for this instance until close releases it.
     */
    ZKClient(String pathPrefix, EnvironmentType environmentType, String zkServers) {
        ClientHolder.tryCreateClient(environmentType, zkServers);
        this.pathPrefix = pathPrefix;
        this.environmentType = environmentType;
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public boolean exists(String path) {
        return getClient().exists(getRealPath(path));
    }

    /**
     * readData fills the Stat as a side effect; the node's data is read and dropped.
     */
    public ZKStat getZKStat(String path) {
        Stat stat = new Stat();
        getClient().readData(getRealPath(path), stat);
        return new ZKStat(stat);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(Class<T> clazz, String path) {
        byte[] bytes = getClient().readData(getRealPath(path));
        // A node holding null data yields null without a serializer lookup; otherwise the
        // serializer found for clazz decodes the raw bytes.
        T data = bytes == null ? null : (T) ZKSerializeHelper.find(clazz).deserialize(bytes);
        ZKActionMonitor.triggerAction(ZKActionType.GetData, this, path, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(Class<T> clazz, String path,
                         Stat stat) {
        byte[] bytes = getClient().readData(getRealPath(path), stat);
        T data = bytes == null ? null : (T) ZKSerializeHelper.find(clazz).deserialize(bytes);
        ZKActionMonitor.triggerAction(ZKActionType.GetData, this, path, data);
        return data;
    }

    /**
     * Any existing node is deleted first, so the new ephemeral node is created fresh by this
     * session rather than colliding with the old one.
     */
    public <T> void createEphemeral(String path, T data) {
        Validate.notNull(data, "Data can't be null.");
        path = getRealPath(path);
        if (getClient().exists(path)) {
            getClient().delete(path);
        }
        byte[] bytes = serialize(data);
        getClient().createEphemeral(path, bytes);
        ZKActionMonitor.triggerAction(ZKActionType.CreateEphemeral, this, path, bytes);
    }

    /**
     * With removeOld true, any existing node is deleted and recreated. With removeOld false and
     * opsExistsEphemeral true, an existing node only gets its data overwritten. With both false,
     * creation is attempted even if the node exists.
     */
    public <T> void createEphemeral(String path, T data, boolean removeOld, boolean
            opsExistsEphemeral) {
        Validate.notNull(data, "Data can't be null.");
        path = getRealPath(path);
        if (getClient().exists(path) && removeOld) {
            getClient().delete(path);
        }
        byte[] bytes = serialize(data);
        if (opsExistsEphemeral && getClient().exists(path)) {
            getClient().writeData(path, bytes);
        } else {
            getClient().createEphemeral(path, bytes);
        }
        ZKActionMonitor.triggerAction(ZKActionType.CreateEphemeral, this, path, bytes);
    }

    public <T> String createEphemeralSequential(String path, T data) {
        return createEphemeralSequential(path, data, true);
    }

    /**
     * With withRealPath false, the prefix is cut from the generated name. For example, prefix "/p"
     * and created path "/p/q0000000001" give "/q0000000001". A blank prefix returns the generated
     * path as is.
     */
    public <T> String createEphemeralSequential(String path, T data, boolean withRealPath) {
        Validate.notNull(data, "Data can't be null.");
        path = getRealPath(path);
        byte[] bytes = serialize(data);
        String realPath = getClient().createEphemeralSequential(path, bytes);
        ZKActionMonitor.triggerAction(ZKActionType.CreateEphemeral, this, path, bytes);
        if (withRealPath) {
            return realPath;
        } else {
            return StringUtils.isBlank(pathPrefix) ? realPath : StringUtils.substringAfter(realPath,
                    pathPrefix);
        }
    }

    public void createPersistent(String path) {
        path = getRealPath(path);
        getClient().createPersistent(path, false);
        ZKActionMonitor.triggerAction(ZKActionType.CreatePersistent, this, path, null);
    }

    public void createPersistent(String path, boolean createParents) {
        path = getRealPath(path);
        getClient().createPersistent(path, createParents);
        ZKActionMonitor.triggerAction(ZKActionType.CreatePersistent, this, path, null);
    }

    public <T> void createPersistent(String path, T data) {
        path = getRealPath(path);
        byte[] bytes = serialize(data);
        getClient().createPersistent(path, bytes);
        ZKActionMonitor.triggerAction(ZKActionType.CreatePersistent, this, path, bytes);
    }

    /**
     * Creates the node empty and then writes the data, so the monitor sees CreatePersistent,
     * UpdatePersistent, then CreatePersistent again. The second trigger carries the unprefixed
     * path and the unserialized object.
     */
    public <T> void createPersistent(String path, boolean createParents, T data) {
        createPersistent(path, createParents);
        updatePersistent(path, data);
        ZKActionMonitor.triggerAction(ZKActionType.CreatePersistent, this, path, data);
    }

    /**
     * Writes over an existing node or creates it. Any failure, including the exception serialize
     * raises on null data, is logged and returned as false instead of thrown.
     */
    public <T> boolean updatePersistent(String path, T data) {
        path = getRealPath(path);
        try {
            byte[] bytes = serialize(data);
            ZkClient c = getClient();
            if (c.exists(path)) {
                c.writeData(path, bytes);
            } else {
                c.createPersistent(path, bytes);
            }
            ZKActionMonitor.triggerAction(ZKActionType.UpdatePersistent, this, path, bytes);
            return true;
        } catch (Exception e) {
            logger.error("updatePersistent {} failed.", path, e);
            return false;
        }
    }

    /**
     * ZooKeeper rejects the write when the node's current version differs from expectedVersion,
     * and that rejection surfaces here as false. This gives a compare-and-set on the node's data.
     */
    public <T> boolean writeData(String path, T data, int expectedVersion) {
        path = getRealPath(path);
        try {
            byte[] bytes = serialize(data);
            getClient().writeData(path, bytes, expectedVersion);
            ZKActionMonitor.triggerAction(ZKActionType.WriteData, this, path, bytes);
            return true;
        } catch (Exception e) {
            logger.error("writeData with version {} failed.", path, e);
            return false;
        }
    }

    public List<String> getChildrenNames(String path) {
        return getClient().getChildren(getRealPath(path));
    }

    /**
     * The adapter forwards the library callback unchanged. It is stored beside the caller's
     * listener because unsubscribing needs the adapter instance, not the caller's.
     */
    public void registerChildChanges(String path, final ZKChildListener listener) {
        String realPath = getRealPath(path);
        IZkChildListener l = new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) {
                listener.onChanged(parentPath, currentChilds);
            }
        };
        getClient().subscribeChildChanges(realPath, l);
        addListeners(realPath, listener, l, childListenerMap);
        ZKActionMonitor.triggerAction(ZKActionType.RegisterChildChanges, this, path, listener);
    }

    /**
     * Unsubscribes every adapter registered for this exact listener instance at the path. A
     * listener registered twice loses both registrations in one call.
     */
    public void unregisterChildChanges(String path, ZKChildListener listener) {
        String realPath = getRealPath(path);
        for (IZkChildListener l : removeListener(realPath, listener, childListenerMap)) {
            getClient().unsubscribeChildChanges(realPath, l);
        }
        ZKActionMonitor.triggerAction(ZKActionType.UnregisterChildChanges, this, path, listener);
    }

    public void registerDataDelete(String path, final ZKDataDeleteListener listener) {
        registerDataListener(null, path, null, listener);
    }

    public void unregisterDataDelete(String path, final ZKDataDeleteListener listener) {
        unregisterDataListener(path, null, listener);
    }

    public <T> void registerDataChanges(Class<T> dataType, String path, final
            ZKDataChangeListener<T> listener) {
        registerDataListener(dataType, path, listener, null);
    }

    public <T> void unregisterDataChanges(String path, final ZKDataChangeListener<T> listener) {
        unregisterDataListener(path, listener, null);
    }

    /**
     * A ZKDataListener fills both roles, so two adapters are subscribed, each reacting to only one
     * kind of event.
     */
    public <T> void registerDataListener(Class<T> dataType, String path, final
            ZKDataListener<T> listener) {
        registerDataListener(dataType, path, listener, listener);
    }

    public <T> void unregisterDataListerner(String path, final ZKDataListener<T> listener) {
        unregisterDataListener(path, listener, listener);
    }

    /**
     * Pairs are keyed by pathPrefix; unregisterStateChangesListener looks them up under the same
     * key.
     */
    public void registerStateChangesListener(final ZKStateListener listener) {
        IZkStateListener stateListener = new IZkStateListener() {

            @Override
            public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
                listener.handleStateChanged(state);
            }

            @Override
            public void handleNewSession() throws Exception {
                listener.handleNewSession();
            }
        };

        getClient().subscribeStateChanges(stateListener);
        addListeners(pathPrefix, listener, stateListener, stateListenerMap);
    }

    public void unregisterStateChangesListener(ZKStateListener listener) {
        for (IZkStateListener l : removeListener(pathPrefix, listener, stateListenerMap)) {
            getClient().unsubscribeStateChanges(l);
        }
    }

    /**
     * Either listener may be null, and only the non-null ones get adapters. registerDataDelete
     * passes a null dataType, which is fine because no serializer is needed then.
     */
    private <T> void registerDataListener(Class<T> dataType, String path, final
            ZKDataChangeListener<T> dataChangeListener, final ZKDataDeleteListener
                                                  dataDeleteListener) {
        String realPath = getRealPath(path);

        if (dataChangeListener != null) {

            // The serializer is resolved once at registration, not on each event.
            final ZKSerializer.Serializer<T> serializer = ZKSerializeHelper.find(dataType);

            IZkDataListener l = new IZkDataListener() {

                @Override
                public void handleDataDeleted(String path) {
                }

                @SuppressWarnings("unchecked")
                @Override
                public void handleDataChange(String path, Object data) {
                    // The payload arrives as byte[] because the shared client uses
                    // BytesPushThroughSerializer, which leaves node data untouched.
                    dataChangeListener.onChanged(path, (T) serializer.deserialize((byte[]) data));
                }

            };

            getClient().subscribeDataChanges(realPath, l);
            addListeners(realPath, dataChangeListener, l, dataChangeListenerMap);

        }

        if (dataDeleteListener != null) {

            IZkDataListener l = new IZkDataListener() {

                @Override
                public void handleDataDeleted(String path) {
                    dataDeleteListener.onDeleted(path);
                }

                @Override
                public void handleDataChange(String path, Object data) {
                }

            };

            // The delete adapter is a separate subscription from the change adapter, so each can
            // be unsubscribed on its own.
            getClient().subscribeDataChanges(realPath, l);
            addListeners(realPath, dataDeleteListener, l, dataDeleteListenerMap);
        }
        ZKActionMonitor.triggerAction(ZKActionType.RegisterDataChanges, this, path, dataChangeListener);
    }

    /**
     * Removes only the roles passed as non-null. Passing the same ZKDataListener as both undoes
     * registerDataListener completely.
     */
    public void unregisterDataListener(String path,
                                       ZKDataChangeListener<?> dataChangeListener, ZKDataDeleteListener dataDeleteListener) {
        String realPath = getRealPath(path);

        if (dataChangeListener != null) {
            for (IZkDataListener l : removeListener(realPath, dataChangeListener, dataChangeListenerMap)) {
                getClient().unsubscribeDataChanges(realPath, l);
            }
        }

        if (dataDeleteListener != null) {
            for (IZkDataListener l : removeListener(realPath, dataDeleteListener, dataDeleteListenerMap)) {
                getClient().unsubscribeDataChanges(realPath, l);
            }
        }
        ZKActionMonitor.triggerAction(ZKActionType.UnregisterDataChanges, this, path, dataChangeListener);
    }

    public boolean delete(String path) {
        return getClient().delete(getRealPath(path));
    }

    public boolean deleteRecursive(String path) {
        return getClient().deleteRecursive(getRealPath(path));
    }

    /**
     * A null or empty prefix leaves the path unchanged; otherwise ZKUtils joins prefix and path.
     * One trailing "/" is then removed unless the whole result is "/". For example, "/a/b/"
     * becomes "/a/b", and "/" stays "/".
     */
    public String getRealPath(String path) {
        String fullPath = StringUtils.isEmpty(pathPrefix) ? path :
                ZKUtils.buildZkPaths(true, pathPrefix, path);

        // Regards "/" as a special case.
        return fullPath.equals("/") ? fullPath : StringUtils.removeEnd(fullPath, "/");
    }


    /**
     * 关闭当前的连接.
     */
    public void close() {
        // Releases this instance's reference only. The connection closes once every ZKClient on
        // the same environment has called close.
        ClientHolder.tryCloseClient(environmentType);
    }

    /**
     * The lock makes the get-then-put and the HashSet update one step for concurrent
     * registrations.
     */
    private <S,T> void addListeners(String path, S l1, T l2,
                                       Map<String, Set<Pair<S,T>>> srcListeners) {
        synchronized (srcListeners) {
            path = StringUtils.defaultString(path);
            Set<Pair<S,T>> ls = srcListeners.get(path);
            if (ls == null) {
                ls = new HashSet<Pair<S,T>>();
                srcListeners.put(path, ls);
            }
            ls.add(Pair.<S,T> create(l1, l2));
        }
    }

    /**
     * Returns the adapters whose caller listener is the same instance (identity, not equals), so
     * the caller can unsubscribe them. A path with no entry gives an empty list.
     */
    private <S,T> List<T> removeListener(String path, S srcListener,
                                      Map<String, Set<Pair<S,T>>> srcListeners) {
        List<T> ans = new ArrayList<T>();
        synchronized (srcListeners) {
            path = StringUtils.defaultString(path);
            Set<Pair<S,T>> ls = srcListeners.get(path);
            if (ls == null) {
                return ans;
            } else {
                // Matches are removed from a copy while the original set is iterated, then the
                // copy replaces it. Emptied sets stay in the map.
                Set<Pair<S,T>> newLs = new HashSet<Pair<S,T>>(ls);
                for (Pair<S,T> p : ls) {
                    if (p.getFirst() == srcListener) {
                        ans.add(p.getSecond());
                        newLs.remove(p);
                    }
                }
                srcListeners.put(path, newLs);
            }
        }
        return ans;
    }

    private <T> byte[] serialize(T data) {
        // Null data throws NullPointerException here, because the serializer is chosen by data's
        // runtime class.
        return ZKSerializeHelper.find(data.getClass()).serialize(data);
    }

    private ZkClient getClient() {
        // After the environment's last close, the map has no entry and this throws
        // NullPointerException.
        return ClientHolder.getClient(environmentType);
    }

    /**
     * Keeps one ZkClient per EnvironmentType with a count of ZKClient instances using it. Both
     * mutators are synchronized so creation, counting and closing do not interleave.
     */
    static class ClientHolder {
        private static final ConcurrentMap<EnvironmentType, Pair<ZkClient, AtomicInteger>>
                clientMap
                = new ConcurrentHashMap<EnvironmentType, Pair<ZkClient, AtomicInteger>>();

        static synchronized void tryCreateClient(EnvironmentType environmentType, String
                zkServers) {
            Validate.notNull(environmentType, "EnvironmentType is null");

            // zkServers is checked and used only when the environment has no client yet; later
            // callers reuse the existing connection whatever servers they pass.
            if (clientMap.get(environmentType) == null) {
                Validate.notEmpty(zkServers, "Zk servers is empty or null");

                ZkClient client = new ZkClient(zkServers, SESSION_TIMEOUT,
                        CONNECTION_TIMEOUT, new BytesPushThroughSerializer());
                clientMap.put(environmentType, Pair.create(client, new AtomicInteger(0)));
            }

            clientMap.get(environmentType).getSecond().incrementAndGet();
        }

        static synchronized void tryCloseClient(EnvironmentType environmentType) {
            Pair<ZkClient, AtomicInteger> p = clientMap.get(environmentType);
            // Example: two instances give a count of 2. The first close drops it to 1 and keeps
            // the connection. The second reaches 0, closes the client and removes the entry, so a
            // later constructor builds a new one.
            if (p != null && p.getSecond().decrementAndGet() == 0) {
                p.getFirst().close();
                clientMap.remove(environmentType);
            }
        }

        static ZkClient getClient(EnvironmentType environmentType) {
            return clientMap.get(environmentType).getFirst();
        }

        private ClientHolder() {
        }
    }
}
