/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.client.model;

import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;

import java.io.InputStream;

/**
 * A downloaded FDS object: its content stream and its metadata.
 */
public class FDSObject {
    private final InputStream objectContent;
    private final FDSObjectMetadata objectMetadata;

    public FDSObject(InputStream objectContent, FDSObjectMetadata objectMetadata) {
        this.objectContent = objectContent;
        this.objectMetadata = objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public FDSObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
