package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.module.ListingResult;

import java.io.Closeable;

/**
 * Lists the objects of a source bucket page by page.
 */
public interface SourceLister extends Closeable {

    /**
     * Lists one page of objects.
     *
     * @param prefix
     *            Only objects whose names begin with it; null or empty for all.
     * @param startMarker
     *            The page begins after this object name; null or empty for the first page.
     * @param maxKeys
     *            At most this many objects.
     * @return The page, with the marker of the next one when it is truncated.
     */
    ListingResult listObjects(String prefix, String startMarker, int maxKeys);
}
