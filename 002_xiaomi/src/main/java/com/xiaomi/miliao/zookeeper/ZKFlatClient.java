/*
 * Gives typed access to file-like nodes stored directly under one parent node. Each call turns a
 * file name into a full path by adding the configured suffix when it is absent. The path is then
 * joined to parentPath, and the call is delegated to an inner ZKClient that has no prefix, so the
 * paths reach ZooKeeper as built. Reads and listeners use zkType to pick the deserializer.
 */
package com.xiaomi.miliao.zookeeper;

import java.util.List;

public final class ZKFlatClient<T> {

    private String fileSuffix;

    private String parentPath;

    private Class<T> zkType;

    private ZKClient clientImpl;

    ZKFlatClient(String parentPath, String fileSuffix, ZKSettings settings, Class<T> zkType) {
        this(parentPath, fileSuffix, zkType, settings.getEnvironmentType(), settings.getZKServers());
    }

    ZKFlatClient(String parentPath, String fileSuffix, Class<T> zkType, EnvironmentType
            environmentType, String zkServers) {
        this.parentPath = parentPath;
        this.fileSuffix = fileSuffix;
        this.zkType = zkType;
        // A null prefix makes getRealPath pass paths through unchanged, apart from trimming a
        // trailing "/". Building this client takes a reference on the environment's shared
        // connection.
        this.clientImpl = new ZKClient(null, environmentType, zkServers);
    }

    public T getData(String xconfigFile) {
        return this.clientImpl.getData(zkType, getFullPath(xconfigFile));
    }


    public List<String> getChildren() {
        return this.clientImpl.getChildrenNames(this.parentPath);
    }

    public void registerDataChangeListener(String xconfigFile, ZKDataChangeListener<T> l) {
        this.clientImpl.registerDataChanges(zkType, getFullPath(xconfigFile), l);
    }

    public void registerDataListener(String xconfigFile, ZKDataListener<T> l) {
        this.clientImpl.registerDataListener(zkType, getFullPath(xconfigFile), l);
    }

    public boolean exists(String xconfigFile) {
        return this.clientImpl.exists(getFullPath(xconfigFile));
    }

    /**
     * With suffix ".xml", both "app" and "app.xml" resolve to "app.xml" under parentPath. A name
     * with the suffix in the middle, such as "a.xml.bak", still gets the suffix appended.
     */
    public String getFullPath(String xconfigFile) {
        String xfile;
        if (xconfigFile.endsWith(this.fileSuffix)) {
            xfile = xconfigFile;
        } else {
            xfile = xconfigFile + this.fileSuffix;
        }

        return ZKUtils.buildZkPaths(true, this.parentPath, xfile);
    }

    /**
     * Releases this instance's reference on the shared connection; other clients on the same
     * environment keep it open.
     */
    public void close() {
        clientImpl.close();
    }
}
