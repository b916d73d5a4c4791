/*
 * Read-only wrapper over a ZooKeeper node Stat, exposing its creation and modification times, data
 * version and whether the node is ephemeral.
 */
package com.xiaomi.miliao.zookeeper;

import org.apache.zookeeper.data.Stat;

public class ZKStat {

    private Stat stat;

    ZKStat(Stat stat) {
        this.stat = stat;
    }

    public long getCreateTime() {
        return stat.getCtime();
    }

    public long getModifyTime() {
        return stat.getMtime();
    }

    public int getVersion() {
        return stat.getVersion();
    }

    public boolean isEphemeral() {
        // The ephemeral owner is the owning session id and is zero for persistent nodes.
        return stat.getEphemeralOwner() > 0;
    }

}
