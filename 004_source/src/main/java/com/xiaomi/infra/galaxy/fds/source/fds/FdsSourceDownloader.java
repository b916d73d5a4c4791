/*
 * Opens an FDS object for reading from a byte offset and fetches its access control list, each
 * through a RetryableCaller, then wraps both in an FdsSourceObject. The content stream is opened
 * first, so it has to be closed by hand if the later ACL fetch fails.
 */
package com.xiaomi.infra.galaxy.fds.source.fds;

import com.xiaomi.infra.galaxy.fds.RetryableCaller;
import com.xiaomi.infra.galaxy.fds.SourceDownloader;
import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.model.AccessControlList;
import com.xiaomi.infra.galaxy.fds.module.SourceObject;

import java.io.IOException;

public class FdsSourceDownloader implements SourceDownloader{
    private final GalaxyFDSClient fdsClient;
    private final String bucketName;

    public FdsSourceDownloader(GalaxyFDSClient fdsClient, String bucketName) {
        this.fdsClient = fdsClient;
        this.bucketName = bucketName;
    }

    public SourceObject getObject(final String objectName) {
        // A start position of 0 reads the object from its first byte.
        return getObject(objectName, 0);
    }

    @Override
    public SourceObject getObject(final String objectName, final long startPos) {
        FDSObject fdsObject = new RetryableCaller<FDSObject>() {
            @Override
            protected FDSObject doCall() throws Exception {
                return fdsClient.getObject(bucketName, objectName, startPos);
            }
        }.call("Failed to get object [" + objectName + "] after retry");
        AccessControlList accessControlList;
        // If the ACL call throws a RuntimeException, the content stream opened above would be left
        // open, so it is closed and the original error rethrown, with any close failure attached
        // to it as suppressed.
        try {
            accessControlList = new RetryableCaller<AccessControlList>() {
                @Override
                protected AccessControlList doCall() throws Exception {
                    return fdsClient.getObjectAcl(bucketName, objectName);
                }
            }.call("Failed to get object [" + objectName + "] acl after retry");
        } catch (RuntimeException e) {
            try {
                fdsObject.getObjectContent().close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return new FdsSourceObject(fdsObject, accessControlList);
    }
}
