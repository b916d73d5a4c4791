/*
 * Callback interface taking an action type, the client, a node path and untyped data.
 */
package com.xiaomi.miliao.zookeeper;

public interface ZKActionListener {

    public void onAction(ZKActionType actionType,
            ZKClient client,
            String path,
            Object data);

}
