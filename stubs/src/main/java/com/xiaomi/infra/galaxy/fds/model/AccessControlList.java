/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.model;

/**
 * The access control list of an FDS object; here only its owner.
 */
public class AccessControlList {
    private String ownerId;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
