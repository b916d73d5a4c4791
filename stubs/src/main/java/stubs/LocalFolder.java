/*
 * Part of the stand-ins of stubs/: what the FDS and KS3 stand-ins share to serve a local folder as a bucket.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A local folder served as a bucket: an object is a file below it, named by its path with '/' separators.
 */
public final class LocalFolder {

    private LocalFolder() {
    }

    /**
     * @return The names of the objects that begin with the prefix and sort after the marker, sorted.
     */
    public static List<String> objectNames(File bucket, String prefix, String after) throws IOException {
        Path root = bucket.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(name -> name.startsWith(prefix) && name.compareTo(after) > 0)
                    .sorted().collect(Collectors.toList());
        }
    }

    public static byte[] md5(File file) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
