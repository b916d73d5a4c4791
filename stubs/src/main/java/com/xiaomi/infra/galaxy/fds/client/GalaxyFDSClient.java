/*
 * Stand-in for the FDS SDK client, which cannot be had here: only the members that the project calls, written from
 * its callers. It serves a local folder: a bucket is a subfolder, an object a file below it.
 */
package com.xiaomi.infra.galaxy.fds.client;

import com.xiaomi.infra.galaxy.fds.auth.signature.Utils;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectListing;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;
import com.xiaomi.infra.galaxy.fds.model.AccessControlList;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata.PredefinedMetadata;

import stubs.LocalFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An FDS client over a local folder.
 */
public class GalaxyFDSClient {
    private final File root;

    /**
     * @param root
     *            The folder whose subfolders are the buckets.
     */
    public GalaxyFDSClient(File root) {
        this.root = root;
    }

    /**
     * Gets an object, its content from an offset on, and its metadata.
     *
     * @param bucketName
     *            The bucket.
     * @param objectName
     *            The object name.
     * @param pos
     *            The offset of the first byte to read.
     * @return The object.
     * @throws IOException
     *             when there is no such object or it cannot be read.
     */
    public FDSObject getObject(String bucketName, String objectName, long pos) throws IOException {
        File file = getFile(bucketName, objectName);
        InputStream content = Files.newInputStream(file.toPath());
        long skipped = 0;
        while (skipped < pos && skipped < file.length()) {
            skipped += content.skip(pos - skipped);
        }
        return new FDSObject(content, getMetadata(file));
    }

    /**
     * Gets the access control list of an object: its owner is the file's owner.
     *
     * @param bucketName
     *            The bucket.
     * @param objectName
     *            The object name.
     * @return The access control list.
     * @throws IOException
     *             when there is no such object.
     */
    public AccessControlList getObjectAcl(String bucketName, String objectName) throws IOException {
        AccessControlList acl = new AccessControlList();
        acl.setOwnerId(Files.getOwner(getFile(bucketName, objectName).toPath()).getName());
        return acl;
    }

    /**
     * Lists the page that follows the given one: the objects of its bucket that begin with its prefix, sorted by
     * name, after its next marker ("bucket/name"), at most its max keys.
     *
     * @param previous
     *            The previous page, or a listing with the bucket, prefix, max keys and marker to start after.
     * @return The page; truncated, with its next marker, when more objects remain.
     * @throws IOException
     *             when there is no such bucket.
     */
    public FDSObjectListing listNextBatchOfObjects(FDSObjectListing previous) throws IOException {
        String bucketName = previous.getBucketName();
        String prefix = previous.getPrefix() == null ? "" : previous.getPrefix();
        String marker = previous.getNextMarker();
        String after = marker == null ? "" : marker.substring(marker.indexOf('/') + 1);
        List<String> names = LocalFolder.objectNames(getBucket(bucketName), prefix, after);

        FDSObjectListing listing = new FDSObjectListing();
        listing.setBucketName(bucketName);
        listing.setPrefix(previous.getPrefix());
        listing.setMaxKeys(previous.getMaxKeys());
        List<FDSObjectSummary> summaries = new ArrayList<FDSObjectSummary>();
        for (String name : names.subList(0, Math.min(previous.getMaxKeys(), names.size()))) {
            FDSObjectSummary summary = new FDSObjectSummary();
            summary.setObjectName(name);
            summaries.add(summary);
        }
        listing.setObjectSummaries(summaries);
        listing.setTruncated(names.size() > summaries.size());
        if (listing.isTruncated()) {
            listing.setNextMarker(bucketName + "/" + summaries.get(summaries.size() - 1).getObjectName());
        }
        return listing;
    }

    private File getBucket(String bucketName) throws FileNotFoundException {
        File bucket = new File(root, bucketName);
        if (!bucket.isDirectory()) {
            throw new FileNotFoundException("No such bucket: " + bucketName);
        }
        return bucket;
    }

    private File getFile(String bucketName, String objectName) throws FileNotFoundException {
        File file = new File(getBucket(bucketName), objectName);
        if (!file.isFile()) {
            throw new FileNotFoundException("No such object: " + bucketName + "/" + objectName);
        }
        return file;
    }

    private static FDSObjectMetadata getMetadata(File file) throws IOException {
        FDSObjectMetadata metadata = new FDSObjectMetadata();
        String contentType = Files.probeContentType(file.toPath());
        metadata.setContentType(contentType == null ? "application/octet-stream" : contentType);
        metadata.addHeader(PredefinedMetadata.ContentLength.getHeader(), String.valueOf(file.length()));
        metadata.addHeader(PredefinedMetadata.LastModified.getHeader(),
                Utils.rfc1123Format().format(new Date(file.lastModified())));
        metadata.addHeader(PredefinedMetadata.ContentMD5.getHeader(), LocalFolder.hex(LocalFolder.md5(file)));
        metadata.addHeader(PredefinedMetadata.ObjectOwnerId.getHeader(), Files.getOwner(file.toPath()).getName());
        return metadata;
    }
}
