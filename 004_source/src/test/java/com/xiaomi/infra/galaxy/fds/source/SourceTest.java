/*
 * Runs the FDS and KS3 source listers and downloaders over one bucket kept as files. Before each
 * test, fillBucket makes the folder photos in a temporary root with four objects. GalaxyFDSClient
 * reads that root directly, and the Ks3Client reaches it through a local HTTP server. listAll
 * pages through a lister, read drains and closes a downloaded object, and checkAgainstDestinations
 * runs the same MD5 and length comparisons on either source's object. The tests also cover
 * metadata conversion, downloads from an offset and hasModified.
 */
package com.xiaomi.infra.galaxy.fds.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.xiaomi.infra.galaxy.fds.SourceDownloader;
import com.xiaomi.infra.galaxy.fds.SourceLister;
import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.module.ListingResult;
import com.xiaomi.infra.galaxy.fds.module.SourceObject;
import com.xiaomi.infra.galaxy.fds.source.fds.FdsSourceDownloader;
import com.xiaomi.infra.galaxy.fds.source.fds.FdsSourceLister;
import com.xiaomi.infra.galaxy.fds.source.ks3.Ks3SourceDownloader;
import com.xiaomi.infra.galaxy.fds.source.ks3.Ks3SourceLister;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ks3.Ks3StandInServer;

public class SourceTest {
    /**
     * This is the content-md5 value that check must accept for a.txt, whose content is hello
     * world.
     */
    private static final String MD5_OF_HELLO_WORLD = "5eb63bbbe01eeed093cb22bb8f5acdc3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File bucket;

    @Before
    public void fillBucket() throws IOException {
        // TemporaryFolder gives each test a fresh root, so files and modification times changed by
        // one test do not carry into the next.
        bucket = tmp.newFolder("photos");
        write("a.txt", "hello world");
        write("b.txt", "b");
        write("dir/c.txt", "c");
        write("other.bin", "o");
    }

    private void write(String name, String content) throws IOException {
        File file = new File(bucket, name);
        // mkdirs creates the folder dir for dir/c.txt. For top-level names the bucket folder
        // already exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(SourceObject object) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop stops once read returns 0 or -1. The finally block closes the object even
            // when reading fails.
            for (int n; (n = object.getContent().read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            object.close();
        }
    }

    /** Lists the bucket in pages of two, following the next marker to the end. */
    private static List<String> listAll(SourceLister lister, String prefix) {
        List<String> names = new ArrayList<String>();
        // A null marker asks for the first page. Each page's next marker feeds the following call,
        // and the loop stops at the first page that is not truncated. Four objects in pages of two
        // take at least two calls.
        String marker = null;
        ListingResult page;
        do {
            page = lister.listObjects(prefix, marker, 2);
            // Every page must honour maxKeys.
            assertTrue(page.getObjects().size() <= 2);
            names.addAll(page.getObjects());
            marker = page.getNextMarker();
        } while (page.isTruncated());
        return names;
    }

    /**
     * The MD5 goes in as the content-md5 header and the length as the user metadata
     * x-xiaomi-meta-content-length. A null argument leaves that entry out.
     */
    private static FDSObjectMetadata destination(String md5, String contentLength) {
        FDSObjectMetadata metadata = new FDSObjectMetadata();
        if (md5 != null) {
            metadata.addHeader("content-md5", md5);
        }
        if (contentLength != null) {
            metadata.addUserMetadata("x-xiaomi-meta-content-length", contentLength);
        }
        return metadata;
    }

    private void checkAgainstDestinations(SourceObject object) {
        // When an MD5 is present it decides alone, so a wrong MD5 fails even with the right length
        // of 11. Without an MD5 the length decides: 11 matches hello world and 12 does not. With
        // neither, check returns true.
        assertTrue(object.check(destination(MD5_OF_HELLO_WORLD, null)));
        assertFalse(object.check(destination("00000000000000000000000000000000", "11")));
        assertTrue(object.check(destination(null, "11")));
        assertFalse(object.check(destination(null, "12")));
        assertTrue(object.check(destination(null, null)));
    }

    @Test
    public void fdsListsAndDownloads() throws Exception {
        GalaxyFDSClient client = new GalaxyFDSClient(tmp.getRoot());
        FdsSourceLister lister = new FdsSourceLister(client, "photos");
        // Names come back in lexicographic order under their slash-separated paths. The prefix
        // dir/ narrows the listing to the one object in the subfolder.
        assertEquals(Arrays.asList("a.txt", "b.txt", "dir/c.txt", "other.bin"), listAll(lister, null));
        assertEquals(Arrays.asList("dir/c.txt"), listAll(lister, "dir/"));
        // Starting after dir/c.txt leaves only other.bin. It fits in one page, so the page is not
        // truncated and carries no next marker. An empty prefix lists everything, as null does.
        ListingResult last = lister.listObjects("", "dir/c.txt", 2);
        assertEquals(Arrays.asList("other.bin"), last.getObjects());
        assertFalse(last.isTruncated());
        assertNull(last.getNextMarker());

        FdsSourceDownloader downloader = new FdsSourceDownloader(client, "photos");
        // getObject without an offset reads all 11 bytes. Starting at offset 6 skips hello and the
        // space, which leaves world.
        SourceObject whole = downloader.getObject("a.txt");
        assertEquals(11, whole.getContentLength());
        assertEquals(System.getProperty("user.name"), whole.getAccessControlList().getOwnerId());
        assertEquals("hello world", read(whole));
        assertEquals("world", read(downloader.getObject("a.txt", 6)));

        // The converted metadata carries the owner id under the ObjectOwnerId header and includes
        // a content-type.
        FDSObjectMetadata metadata = whole.toFDSMetadata();
        assertEquals(System.getProperty("user.name"),
                metadata.getRawMetadata().get(FDSObjectMetadata.PredefinedMetadata.ObjectOwnerId.getHeader()));
        assertTrue(metadata.getRawMetadata().containsKey("content-type"));
        checkAgainstDestinations(whole);

        // A fresh download compared with the earlier metadata reports no change. Moving the file's
        // modification time ten seconds back makes hasModified true.
        assertFalse(downloader.getObject("a.txt").hasModified(whole.getMetadata()));
        File file = new File(bucket, "a.txt");
        assertTrue(file.setLastModified(file.lastModified() - 10000));
        assertTrue(downloader.getObject("a.txt").hasModified(whole.getMetadata()));
    }

    @Test
    public void ks3ListsAndDownloadsThroughTheRealClient() throws Exception {
        // The sidecar file holds color=red, which must appear as x-xiaomi-meta-color in the FDS
        // metadata. The listings below still show only the four objects.
        write("a.txt" + Ks3StandInServer.USER_META_SUFFIX, "color=red\n");
        // try-with-resources closes the server at the end. The server is given port 0 and the
        // temporary root, and its endpoint is read back for the client config.
        try (Ks3StandInServer server = new Ks3StandInServer(0, tmp.getRoot())) {
            Ks3ClientConfig config = new Ks3ClientConfig();
            config.setEndpoint(server.getEndpoint());
            config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
            // Path-style access puts the bucket name in the URL path rather than in the host name,
            // so the one local endpoint serves the bucket photos.
            config.setPathStyleAccess(true);
            Ks3Client client = new Ks3Client("accessKey", "secretKey", config);

            Ks3SourceLister lister = new Ks3SourceLister(client, "photos");
            assertEquals(Arrays.asList("a.txt", "b.txt", "dir/c.txt", "other.bin"), listAll(lister, null));
            assertEquals(Arrays.asList("dir/c.txt"), listAll(lister, "dir/"));

            SourceDownloader downloader = new Ks3SourceDownloader(client, "photos");
            // The KS3 downloader is used through SourceDownloader, which has only the two-argument
            // form, so 0 is passed for the whole object.
            SourceObject whole = downloader.getObject("a.txt", 0);
            assertEquals(11, whole.getContentLength());
            assertEquals("hello world", read(whole));
            assertEquals("world", read(downloader.getObject("a.txt", 6)));

            FDSObjectMetadata metadata = whole.toFDSMetadata();
            assertEquals("red", metadata.getRawMetadata().get("x-xiaomi-meta-color"));
            assertTrue(metadata.getRawMetadata().containsKey("content-type"));
            checkAgainstDestinations(whole);

            assertFalse(downloader.getObject("a.txt", 0).hasModified(whole.getMetadata()));
            File file = new File(bucket, "a.txt");
            assertTrue(file.setLastModified(file.lastModified() - 10000));
            assertTrue(downloader.getObject("a.txt", 0).hasModified(whole.getMetadata()));
        }
    }

    @Test
    public void fdsDownloaderFailsOnMissingObjectAfterRetry() {
        try {
            // A missing object must surface as a RuntimeException whose message names the object.
            new FdsSourceDownloader(new GalaxyFDSClient(tmp.getRoot()), "photos").getObject("missing");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Failed to get object [missing] after retry", e.getMessage());
        }
    }
}
