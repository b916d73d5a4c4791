/*
 * Wraps a downloaded FDS object as a SourceObject for copying to a destination. The constructor
 * takes the content stream, copies the raw metadata into a string-keyed map and keeps the ACL and
 * its owner id. check compares the copy against destination metadata by MD5, or by content length
 * when an MD5 is missing. hasModified compares last-modified values, and toFDSMetadata builds the
 * metadata to upload. close closes the content stream taken at construction.
 */
package com.xiaomi.infra.galaxy.fds.source.fds;

import com.xiaomi.infra.galaxy.fds.auth.signature.Utils;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.model.AccessControlList;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.module.SourceObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FdsSourceObject extends SourceObject {
    private final FDSObject fdsObject;
    private String ownerId;

    public FdsSourceObject(FDSObject fdsObject, AccessControlList accessControlList) {
        this.fdsObject = fdsObject;
        setContent(fdsObject.getObjectContent());
        Map<String, Object> meta = new HashMap<String, Object>();
        // Entries are copied one by one into a Map<String, Object>, the value type setMetadata
        // takes.
        for (Map.Entry<String,String> e : fdsObject.getObjectMetadata().getRawMetadata().entrySet()) {
            meta.put(e.getKey(), e.getValue());
        }
        setMetadata(meta);
        setAccessControlList(accessControlList);
        // The owner id is kept for toFDSMetadata; accessControlList must not be null here.
        ownerId = accessControlList.getOwnerId();
    }

    @Override
    public void close() throws IOException {
        fdsObject.getObjectContent().close();
    }

    @Override
    public void abort() throws IOException {

    }


    @Override
    public boolean hasModified(Map<String, Object> metadata) {
        // Both maps need a "last-modified" string; the object counts as modified whenever the two
        // parsed dates differ.
        Date current = Utils.parseDateTimeFromString((String)this.metadata.get("last-modified"));
        Date last = Utils.parseDateTimeFromString((String)metadata.get("last-modified"));
        return !current.equals(last);
    }

    @Override
    public boolean check(FDSObjectMetadata metadata) {
        String destMD5 = metadata.getContentMD5();
        String sourceMD5 = (String)this.metadata.get("content-md5");
        // With either MD5 null or empty, the comparison falls back to content length.
        if (destMD5 == null || sourceMD5 == null || destMD5.isEmpty() || sourceMD5.isEmpty()) {
            String destContentLengthStr = (String)metadata.getRawMetadata().get("x-xiaomi-meta-content-length");
            long destContentLength = -1;
            if (destContentLengthStr != null && !destContentLengthStr.isEmpty()) {
                // A non-numeric header value makes parseLong throw NumberFormatException.
                destContentLength = Long.parseLong(destContentLengthStr);
            }
            long sourceContentLength = getContentLength();
            // An unknown length on either side (-1) is treated as a match. Dest "1024" with source
            // 1024 gives true, 1024 against 2048 gives false, and a missing dest header gives
            // true.
            if (destContentLength == -1 || sourceContentLength == -1) {
                return true;
            }
            return destContentLength == sourceContentLength;
        }
        return destMD5.equals(sourceMD5);
    }

    @Override
    public FDSObjectMetadata toFDSMetadata() {
        FDSObjectMetadata fdsObjectMetadata = new FDSObjectMetadata();
        String cacheControl = (String) metadata.get("cache-control");
        // A cache-control of "max-age=86400", in any letter case, is not copied.
        if (cacheControl != null && !cacheControl.isEmpty() && !cacheControl.equalsIgnoreCase("max-age=86400")) {
            fdsObjectMetadata.setCacheControl(cacheControl);
        }
        String encoding = (String) metadata.get("content-encoding");
        if (encoding != null && !encoding.isEmpty()) {
            fdsObjectMetadata.setContentEncoding(encoding);
        }
        String contentType = (String) metadata.get("content-type");
        if (contentType != null && !contentType.isEmpty()) {
            fdsObjectMetadata.setContentType(contentType);
        }
        for (Map.Entry<String, Object> e: metadata.entrySet()) {
            // Every "x-xiaomi-meta-" entry becomes user metadata except the content-length one,
            // which check reads instead.
            if (e.getKey().startsWith("x-xiaomi-meta-") && !e.getKey().equals("x-xiaomi-meta-content-length")) {
                fdsObjectMetadata.addUserMetadata(e.getKey(), (String)e.getValue());
            }
        }
        if (ownerId != null && !ownerId.isEmpty()) {
            // The source owner id is sent as the predefined owner-id header.
            fdsObjectMetadata.addHeader(FDSObjectMetadata.PredefinedMetadata.ObjectOwnerId.getHeader(), ownerId);
        }
        return fdsObjectMetadata;
    }

    @Override
    public long getContentLength() {
        return fdsObject.getObjectMetadata().getContentLength();
    }
}
