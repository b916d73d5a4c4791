package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.module.SourceObject;

/**
 * Downloads objects from a source bucket.
 */
public interface SourceDownloader {

    /**
     * Gets an object, its content from an offset on.
     *
     * @param objectName
     *            The object name.
     * @param startPos
     *            The offset of the first byte to read.
     * @return The object; close it when done.
     */
    SourceObject getObject(String objectName, long startPos);
}
