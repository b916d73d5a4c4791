/*
 * Fetches objects from a fixed KS3 bucket as SourceObjects, either whole or from a byte offset.
 * Each fetch runs inside a RetryableCaller, and the returned Ks3Object is wrapped in a
 * Ks3SourceObject. The single-argument overload starts at offset 0.
 */
package com.xiaomi.infra.galaxy.fds.source.ks3;

import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.xiaomi.infra.galaxy.fds.RetryableCaller;
import com.xiaomi.infra.galaxy.fds.SourceDownloader;
import com.xiaomi.infra.galaxy.fds.module.SourceObject;

public class Ks3SourceDownloader implements SourceDownloader {
    private final Ks3Client ks3Client;
    private final String bucketName;

    public Ks3SourceDownloader(Ks3Client ks3Client, String bucketName) {
        this.ks3Client = ks3Client;
        this.bucketName= bucketName;
    }

    public SourceObject getObject(final String objectName) {
        return getObject(objectName, 0);
    }

    public SourceObject getObject(final String objectName, long startOffset) {
        final GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectName);
        // The range runs from startOffset to Long.MAX_VALUE, i.e. to the end of the object;
        // startOffset 1000 requests every byte from 1000 onward, which lets a download resume.
        getObjectRequest.setRange(startOffset, Long.MAX_VALUE);
        Ks3Object ks3object = new RetryableCaller<Ks3Object>() {
            protected Ks3Object doCall() throws Exception {
                GetObjectResult result= ks3Client.getObject(getObjectRequest);
                return result.getObject();
            }
        }.call("Failed to get object [" + objectName + "] after retry");
        return new Ks3SourceObject(ks3object);
    }

}
