/*
 * Enumerates the action kinds that ZKActionListener.onAction receives, grouped into reads, writes
 * and registering or unregistering data and child change listeners.
 */
package com.xiaomi.miliao.zookeeper;

public enum ZKActionType {

    // ZKClient's method.
    GetData, GetChildNames,

    // ZKWriter's method.
    CreateEphemeral, CreatePersistent, UpdatePersistent, WriteData,

    // ZKListenerManager's method.
    RegisterDataChanges, UnregisterDataChanges, RegisterChildChanges, UnregisterChildChanges,

}
