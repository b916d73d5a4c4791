/*
 * Stand-in for the KS3 object store, which cannot be had here. It serves a local folder over HTTP on 127.0.0.1 the
 * way the real KS3 client (com.ksyun:ks3-kss-java-sdk) expects with path-style access: a bucket is a subfolder, an
 * object a file below it. An object's user metadata, where it has any, is the properties file beside it named
 * "<object>" + USER_META_SUFFIX. Only GET of an object (with Range) and GET of a bucket listing are served; requests
 * are not authenticated. It writes HTTP on a plain socket, as the JDK's HttpServer changes the case of header names
 * and the KS3 client matches them exactly.
 */
package stubs.ks3;

import stubs.LocalFolder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * A KS3 server over a local folder.
 */
public class Ks3StandInServer implements AutoCloseable {
    /** The file beside an object that holds its user metadata, as properties without the x-kss-meta- prefix. */
    public static final String USER_META_SUFFIX = ".x-kss-meta";

    private final File root;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ks3-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts serving.
     *
     * @param port
     *            The port on 127.0.0.1; 0 for any free one.
     * @param root
     *            The folder whose subfolders are the buckets.
     * @throws IOException
     *             when the port cannot be bound.
     */
    public Ks3StandInServer(int port, File root) throws IOException {
        this.root = root;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptLoop);
    }

    /**
     * @return The endpoint to give Ks3ClientConfig: "127.0.0.1:port".
     */
    public String getEndpoint() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        executor.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> handle(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // The method in requestLine[0] is never read, so a PUT, DELETE or HEAD is answered
            // here exactly as a GET, unlike the real store, which stores or deletes the object or
            // answers HEAD with headers only.
            String[] requestLine = reader.readLine().split(" ");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String target = requestLine[1];
            String path = decode(target.contains("?") ? target.substring(0, target.indexOf('?')) : target);
            Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");

            String[] parts = path.substring(1).split("/", 2);
            OutputStream out = s.getOutputStream();
            if (parts.length == 1 || parts[1].isEmpty()) {
                listBucket(out, parts[0], query);
            } else {
                getObject(out, parts[0], parts[1], headers.get("range"));
            }
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private void listBucket(OutputStream out, String bucketName, Map<String, String> query) throws IOException {
        File bucket = new File(root, bucketName);
        if (!bucket.isDirectory()) {
            sendError(out, 404, "NoSuchBucket", bucketName);
            return;
        }
        // Only prefix, marker and max-keys are read here; a delimiter parameter is ignored, so
        // every key under the prefix is listed flat, without the CommonPrefixes grouping that an
        // S3-style listing returns when a delimiter is given.
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));

        // Metadata files are dropped from the listing, so in this stub no key ending in
        // USER_META_SUFFIX can ever be listed, whereas the real store lists any key, whatever its
        // name.
        List<String> keys = LocalFolder.objectNames(bucket, prefix, marker).stream()
                .filter(k -> !k.endsWith(USER_META_SUFFIX)).collect(Collectors.toList());
        boolean truncated = keys.size() > maxKeys;
        List<String> page = keys.subList(0, Math.min(maxKeys, keys.size()));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append(element("Name", bucketName)).append(element("Prefix", prefix)).append(element("Marker", marker))
                .append(element("MaxKeys", String.valueOf(maxKeys)))
                .append(element("IsTruncated", String.valueOf(truncated)));
        if (truncated) {
            xml.append(element("NextMarker", page.get(page.size() - 1)));
        }
        SimpleDateFormat iso = dateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        for (String key : page) {
            File file = new File(bucket, key);
            xml.append("<Contents>").append(element("Key", key))
                    .append(element("LastModified", iso.format(new Date(file.lastModified()))))
                    .append(element("ETag", "\"" + LocalFolder.hex(LocalFolder.md5(file)) + "\""))
                    .append(element("Size", String.valueOf(file.length())))
                    .append(element("StorageClass", "STANDARD")).append("</Contents>");
        }
        xml.append("</ListBucketResult>");
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/xml");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        send(out, 200, headers, new ByteArrayInputStream(body), body.length);
    }

    private void getObject(OutputStream out, String bucketName, String key, String range) throws IOException {
        File file = new File(new File(root, bucketName), key);
        // A key ending in USER_META_SUFFIX always gets NoSuchKey here, even when such a file
        // exists, while the real store serves any stored key.
        if (key.endsWith(USER_META_SUFFIX) || !file.isFile()) {
            sendError(out, 404, "NoSuchKey", bucketName + "/" + key);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        if (range != null && range.startsWith("bytes=")) {
            // A suffix range such as bytes=-500 leaves bounds[0] empty, so Long.parseLong throws
            // and the connection closes with no response, while HTTP range rules serve the last
            // 500 bytes of the object.
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
        }
        if (start > 0 && start >= length) {
            sendError(out, 416, "InvalidRange", range);
            return;
        }
        byte[] md5 = LocalFolder.md5(file);
        String contentType = Files.probeContentType(file.toPath());
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        headers.put("Last-Modified", dateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(new Date(file.lastModified())));
        headers.put("ETag", "\"" + LocalFolder.hex(md5) + "\"");
        headers.put("Content-MD5", Base64.getEncoder().encodeToString(md5));
        if (range != null) {
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        File userMeta = new File(file.getPath() + USER_META_SUFFIX);
        if (userMeta.isFile()) {
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(userMeta)) {
                meta.load(in);
            }
            for (String name : meta.stringPropertyNames()) {
                headers.put("x-kss-meta-" + name, meta.getProperty(name));
            }
        }
        RandomAccessFile content = new RandomAccessFile(file, "r");
        content.seek(start);
        try (InputStream in = java.nio.channels.Channels.newInputStream(content.getChannel())) {
            send(out, range == null ? 200 : 206, headers, in, end - start + 1);
        } finally {
            content.close();
        }
    }

    private static void sendError(OutputStream out, int status, String code, String resource) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>" + element("Code", code)
                + element("Message", code) + element("Resource", resource) + "</Error>").getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/xml");
        send(out, status, headers, new ByteArrayInputStream(body), body.length);
    }

    private static void send(OutputStream out, int status, Map<String, String> headers, InputStream body, long length)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        headers.put("Content-Length", String.valueOf(length));
        headers.put("Connection", "close");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[8192];
        long left = length;
        for (int n; left > 0 && (n = body.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
            out.write(buffer, 0, n);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Serves a folder until the process is stopped.
     *
     * @param args
     *            The port and the folder.
     * @throws Exception
     *             when the server cannot start.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Ks3StandInServer <port> <folder>");
            System.exit(2);
        }
        Ks3StandInServer server = new Ks3StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("KS3 stand-in serving " + args[1] + " at http://" + server.getEndpoint());
        Thread.currentThread().join();
    }
}
