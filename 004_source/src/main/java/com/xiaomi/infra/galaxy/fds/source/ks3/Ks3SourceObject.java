/*
 * Adapts a fetched KS3 object to the SourceObject interface: its content stream and raw metadata
 * go to the base class, and its user metadata is kept to be renamed for FDS. It turns KS3 headers
 * into FDS metadata, checks a copy by MD5 or else by length, detects changes by Last-Modified, and
 * can close or abort the object.
 */
package com.xiaomi.infra.galaxy.fds.source.ks3;

import com.ksyun.ks3.config.Constants;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.http.HttpHeaders;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.module.SourceObject;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class Ks3SourceObject extends SourceObject {
    private final Ks3Object ks3Object;
    /**
     * Keys are expected to start with Constants.userMetaPrefix, which toFDSMetadata cuts off by
     * length.
     */
    private Map<String,String> userMetadata;

    public Ks3SourceObject(Ks3Object ks3Object) {
        this.ks3Object = ks3Object;
        setContent(ks3Object.getObjectContent());
        setMetadata(ks3Object.getObjectMetadata().getRawMetadata());
        userMetadata = ks3Object.getObjectMetadata().getAllUserMeta();
    }

    @Override
    public FDSObjectMetadata toFDSMetadata() {
        FDSObjectMetadata fdsObjectMetadata = new FDSObjectMetadata();
        String cacheControl = (String)metadata.get(HttpHeaders.CacheControl.toString());
        // Empty or missing header values are skipped rather than copied.
        if (cacheControl != null && !cacheControl.isEmpty()) {
            fdsObjectMetadata.setCacheControl(cacheControl);
        }
        String encoding = (String)metadata.get(HttpHeaders.ContentEncoding.toString());
        if (encoding != null && !encoding.isEmpty()) {
            fdsObjectMetadata.setContentEncoding(encoding);
        }
        String contentType = (String)metadata.get(HttpHeaders.ContentType.toString());
        if (contentType != null && !contentType.isEmpty()) {
            fdsObjectMetadata.setContentType(contentType);
        }
        for (Map.Entry<String,String> e : userMetadata.entrySet()) {
            // Swaps the KS3 prefix for x-xiaomi-meta-, e.g. a key made of that prefix followed by
            // color becomes x-xiaomi-meta-color.
            fdsObjectMetadata.addUserMetadata("x-xiaomi-meta-" + e.getKey().substring(Constants.userMetaPrefix.length()), e.getValue());
        }
        return fdsObjectMetadata;
    }

    @Override
    public boolean check(FDSObjectMetadata metadata) {
        String fdsMD5 = metadata.getContentMD5();
        String ks3MD5 = (String)this.metadata.get(HttpHeaders.ContentMD5.toString());
        // When either MD5 is missing or empty, lengths are compared instead, and if a length is
        // also missing on either side the copy is accepted.
        if (fdsMD5 == null || ks3MD5== null || fdsMD5.isEmpty() || ks3MD5.isEmpty()) {
            String contentLengthStr = (String)metadata.getRawMetadata().get("x-xiaomi-meta-content-length");
            // The FDS length is held as a string, so a non-numeric value throws
            // NumberFormatException.
            long fdsContentLength = contentLengthStr == null ? -1 : Long.parseLong(contentLengthStr);
            Long ks3ContentLengthValue = (Long)this.metadata.get(HttpHeaders.ContentLength.toString());
            long ks3ContentLength = ks3ContentLengthValue == null ? -1 : ks3ContentLengthValue;
            if (ks3ContentLength == -1 || fdsContentLength == -1) {
                return true;
            }

            return ks3ContentLength == fdsContentLength;
        }
        // maybe 2 MD5s are in different format, convert KS3 MD5 to FDS MD5
        String covertMD5 = Hex.encodeHexString(Base64.decodeBase64(ks3MD5));
        return covertMD5.equals(fdsMD5);
    }

    @Override
    public boolean hasModified(Map<String, Object> metadata) {
        Date current = (Date)this.metadata.get(HttpHeaders.LastModified.toString());
        Date last = (Date)metadata.get(HttpHeaders.LastModified.toString());
        // A missing Last-Modified in the given map compares unequal, so the object counts as
        // modified.
        return !current.equals(last);
    }

    @Override
    public long getContentLength() {
        Long contentLength = (Long)metadata.get(HttpHeaders.ContentLength.toString());
        // -1 marks a length that KS3 did not report.
        return contentLength == null ? -1 : contentLength;
    }

    @Override
    public void close() throws IOException {
        ks3Object.close();
    }

    @Override
    public void abort() throws IOException {
        ks3Object.getObjectContent().abort();
    }
}
