package com.xiaomi.infra.galaxy.fds.module;

import java.util.List;

/**
 * One page of a source listing.
 */
public class ListingResult {
    private List<String> objects;
    private boolean isTruncated;
    private String nextMarker;

    /**
     * @return The object names of this page.
     */
    public List<String> getObjects() {
        return objects;
    }

    public void setObjects(List<String> objects) {
        this.objects = objects;
    }

    /**
     * @return Whether more objects follow this page.
     */
    public boolean isTruncated() {
        return isTruncated;
    }

    public void setIsTruncated(boolean isTruncated) {
        this.isTruncated = isTruncated;
    }

    /**
     * @return The marker to list the next page from.
     */
    public String getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(String nextMarker) {
        this.nextMarker = nextMarker;
    }
}
