package com.xiaomi.miliao.zookeeper;

import java.util.List;

public interface ZKChildListener {

    /**
     * The method will be called when new child is added, deleted or the name of
     * one child is changed.
     *
     * @param parentPath
     *            Current path.
     * @param children
     *            The current children.
     */
    public void onChanged(String parentPath, List<String> children);

}
