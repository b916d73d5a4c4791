/*
 * Lists one page of object keys from a KS3 bucket, filtered by prefix, starting after a marker and
 * capped at maxKeys, with the listing call retried through RetryableCaller. The result carries the
 * keys, the truncation flag and a marker the caller can pass back to ask for the following page.
 */
package com.xiaomi.infra.galaxy.fds.source.ks3;

import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.xiaomi.infra.galaxy.fds.RetryableCaller;
import com.xiaomi.infra.galaxy.fds.SourceLister;
import com.xiaomi.infra.galaxy.fds.module.ListingResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Ks3SourceLister implements SourceLister {
    private final Ks3Client ks3Client;
    private final String bucketName;

    public Ks3SourceLister(Ks3Client ks3Client, String bucketName) {
        this.ks3Client = ks3Client;
        this.bucketName = bucketName;
    }

    @Override
    public ListingResult listObjects(String prefix, String startMarker, int maxKeys) {
        final ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName, prefix, startMarker, null, maxKeys);
        ObjectListing objectListing = new RetryableCaller<ObjectListing>() {
            @Override
            protected ObjectListing doCall() throws Exception {
                return ks3Client.listObjects(listObjectsRequest);
            }
        }.call("Failed to list objects after retry");
        ListingResult result = new ListingResult();
        List<String> objects = new ArrayList<String>();
        // A listing with no summaries yields an empty key list rather than a null one.
        if (objectListing.getObjectSummaries() != null) {
            for(Ks3ObjectSummary summary : objectListing.getObjectSummaries()) {
                objects.add(summary.getKey());
            }
        }
        result.setIsTruncated(objectListing.isTruncated());
        result.setObjects(objects);
        // The next marker is the last key returned, e.g. a page of a/1 and a/2 gives a/2; an empty
        // page leaves it unset.
        if (objects.size() > 0) {
            result.setNextMarker(objects.get(objects.size() - 1));
        }
        return result;
    }

    /**
     * Nothing is released here, and the Ks3Client passed to the constructor stays open.
     */
    @Override
    public void close() throws IOException {

    }
}
