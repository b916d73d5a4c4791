/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.client.model;

/**
 * An object of a listing.
 */
public class FDSObjectSummary {
    private String objectName;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
