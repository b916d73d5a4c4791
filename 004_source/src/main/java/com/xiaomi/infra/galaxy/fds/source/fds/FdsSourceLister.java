/*
 * Lists one page of object names from a fixed FDS bucket under a prefix, starting after an
 * optional marker. It builds a listing request by hand and passes it to listNextBatchOfObjects
 * inside a RetryableCaller, so failed calls are retried. It then copies the object names, the
 * truncation flag and the next marker into a ListingResult. Markers cross this interface without
 * the bucket name: the incoming one gets "bucket/" prepended and the returned one has it stripped,
 * so a returned marker can be passed straight back as startMarker.
 */
package com.xiaomi.infra.galaxy.fds.source.fds;

import com.xiaomi.infra.galaxy.fds.RetryableCaller;
import com.xiaomi.infra.galaxy.fds.SourceLister;
import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectListing;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;
import com.xiaomi.infra.galaxy.fds.module.ListingResult;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FdsSourceLister implements SourceLister, Closeable {
    private final GalaxyFDSClient fdsClient;
    private final String bucketName;

    public FdsSourceLister(GalaxyFDSClient fdsClient, String bucketName) {
        this.fdsClient = fdsClient;
        this.bucketName = bucketName;
    }

    public ListingResult listObjects(String prefix, String startMarker, int maxKeys) {
        final FDSObjectListing objectListing = new FDSObjectListing();
        objectListing.setBucketName(bucketName);
        objectListing.setPrefix(prefix);
        objectListing.setTruncated(true);
        objectListing.setMaxKeys(maxKeys);
        // A null or empty startMarker leaves the next marker unset, so listing begins at the start
        // of the prefix.
        if (startMarker != null && !startMarker.isEmpty()) {
            objectListing.setNextMarker(bucketName + "/" + startMarker);
        }
        FDSObjectListing listing = new RetryableCaller<FDSObjectListing>() {
            @Override
            protected FDSObjectListing doCall() throws Exception {
                return fdsClient.listNextBatchOfObjects(objectListing);
            }
        }.call("Failed to list objects after retry");
        ListingResult result = new ListingResult();
        List<String> objects = new ArrayList<String>();
        // A listing with no summaries yields an empty name list rather than failing.
        if (listing.getObjectSummaries() != null) {
            for (FDSObjectSummary s : listing.getObjectSummaries()) {
                objects.add(s.getObjectName());
            }
        }
        result.setObjects(objects);
        result.setIsTruncated(listing.isTruncated());
        result.setNextMarker(decorateNextMarker(listing.getNextMarker()));
        return result;
    }

    /**
     * Cuts at the first slash only, so "bkt/photos/a.jpg" becomes "photos/a.jpg" and slashes
     * inside object names stay. A marker with no slash gives indexOf -1, so the whole string is
     * kept.
     */
    private String decorateNextMarker(String marker) {
        if (marker != null) {
            return marker.substring(marker.indexOf("/") + 1);
        }
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
