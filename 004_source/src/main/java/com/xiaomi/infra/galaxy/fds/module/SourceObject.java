package com.xiaomi.infra.galaxy.fds.module;

import com.xiaomi.infra.galaxy.fds.model.AccessControlList;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An object downloaded from a source store: its content, its metadata and its access control list.
 */
public abstract class SourceObject implements Closeable {
    protected InputStream content;
    protected Map<String, Object> metadata;
    protected AccessControlList accessControlList;

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public AccessControlList getAccessControlList() {
        return accessControlList;
    }

    public void setAccessControlList(AccessControlList accessControlList) {
        this.accessControlList = accessControlList;
    }

    /**
     * @return The metadata to give the object when it is put into FDS.
     */
    public abstract FDSObjectMetadata toFDSMetadata();

    /**
     * Checks that a destination object is the same as this one: by MD5, else by content length.
     *
     * @param metadata
     *            The metadata of the destination object.
     * @return false only when they are seen to differ.
     */
    public abstract boolean check(FDSObjectMetadata metadata);

    /**
     * @param metadata
     *            The metadata of this object as it was read before.
     * @return Whether the object has been modified since.
     */
    public abstract boolean hasModified(Map<String, Object> metadata);

    /**
     * @return The content length, -1 when unknown.
     */
    public abstract long getContentLength();

    /**
     * Aborts the download, dropping what is left of the content.
     *
     * @throws IOException
     *             on failure.
     */
    public abstract void abort() throws IOException;
}
