/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.client.model;

import java.util.List;

/**
 * One page of a bucket listing. Its next marker is "bucket/object name".
 */
public class FDSObjectListing {
    private String bucketName;
    private String prefix;
    private int maxKeys;
    private boolean truncated;
    private String nextMarker;
    private List<FDSObjectSummary> objectSummaries;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public void setMaxKeys(int maxKeys) {
        this.maxKeys = maxKeys;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(String nextMarker) {
        this.nextMarker = nextMarker;
    }

    public List<FDSObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public void setObjectSummaries(List<FDSObjectSummary> objectSummaries) {
        this.objectSummaries = objectSummaries;
    }
}
