/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of an FDS object: its headers by lower-case name.
 */
public class FDSObjectMetadata {
    public static final String USER_DEFINED_META_PREFIX = "x-xiaomi-meta-";

    /**
     * The headers that FDS defines.
     */
    public enum PredefinedMetadata {
        CacheControl("cache-control"),
        ContentEncoding("content-encoding"),
        ContentLength("content-length"),
        ContentMD5("content-md5"),
        ContentType("content-type"),
        LastModified("last-modified"),
        ObjectOwnerId("x-xiaomi-object-owner-id");

        private final String header;

        PredefinedMetadata(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }

    private final Map<String, String> rawMetadata = new HashMap<String, String>();

    public void addHeader(String key, String value) {
        rawMetadata.put(key.toLowerCase(), value);
    }

    /**
     * Adds user metadata.
     *
     * @param key
     *            The key, which begins with {@link #USER_DEFINED_META_PREFIX}.
     * @param value
     *            The value.
     */
    public void addUserMetadata(String key, String value) {
        if (!key.toLowerCase().startsWith(USER_DEFINED_META_PREFIX)) {
            throw new IllegalArgumentException("user metadata must begin with " + USER_DEFINED_META_PREFIX + ": " + key);
        }
        addHeader(key, value);
    }

    public Map<String, String> getRawMetadata() {
        return Collections.unmodifiableMap(rawMetadata);
    }

    public void setCacheControl(String cacheControl) {
        addHeader(PredefinedMetadata.CacheControl.getHeader(), cacheControl);
    }

    public void setContentEncoding(String contentEncoding) {
        addHeader(PredefinedMetadata.ContentEncoding.getHeader(), contentEncoding);
    }

    public void setContentType(String contentType) {
        addHeader(PredefinedMetadata.ContentType.getHeader(), contentType);
    }

    public String getContentMD5() {
        return rawMetadata.get(PredefinedMetadata.ContentMD5.getHeader());
    }

    /**
     * @return The content length, -1 when unknown.
     */
    public long getContentLength() {
        String length = rawMetadata.get(PredefinedMetadata.ContentLength.getHeader());
        return length == null ? -1 : Long.parseLong(length);
    }
}
