/*
 * Stand-in for the S3 object store that contractor_quoted.util.S3Signer talks to (the attachment records of the inquiries,
 * kept by the maker on Amazon S3, which can't be had here). This is a small HTTP server (com.sun.net.httpserver) on
 * localhost that keeps objects as files in a local folder: PUT /{bucket}/{key} stores the body, GET /{bucket}/{key}
 * answers it or 404. It asks for an AWS Signature V4 Authorization header with the configured access key, but does not
 * check the signature itself.
 *
 * Start: java ... com.gardevik.stubs.s3.ObjectStoreServer <port> <folder> [<access key>]
 * and point etender.s3.url at http://localhost:<port> (etender.s3.access-key at the same access key).
 */
package com.gardevik.stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ObjectStoreServer {

    private final HttpServer server;
    private final Path root;
    private final String accessKey;

    private ObjectStoreServer(int port, Path root, String accessKey) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.accessKey = accessKey;
        Files.createDirectories(this.root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ObjectStoreServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Object store stand-in on http://localhost:" + s.port() + " (folder " + s.root + ")");
    }

    /**
     * Starts a server on localhost (port 0: a free port) keeping objects under folder; accessKey null: any access key.
     */
    public static ObjectStoreServer start(int port, Path folder, String accessKey) throws IOException {
        ObjectStoreServer s = new ObjectStoreServer(port, folder, accessKey);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The stored object (bucket/key), null when there is none.
     */
    public byte[] object(String bucket, String key) throws IOException {
        Path file = file("/" + bucket + "/" + key);
        return file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /**
     * Stores an object, as a PUT would.
     */
    public void putObject(String bucket, String key, byte[] content) throws IOException {
        Path file = file("/" + bucket + "/" + key);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private Path file(String path) {
        Path file = root.resolve(path.substring(1)).normalize();
        return file.startsWith(root) && !file.equals(root) ? file : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=")
                || (accessKey != null && !auth.startsWith("AWS4-HMAC-SHA256 Credential=" + accessKey + "/"))
                || ex.getRequestHeaders().getFirst("x-amz-date") == null) {
                answer(ex, 403, "AccessDenied".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = file(URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
            if (file == null) {
                answer(ex, 400, new byte[0]);
            } else if ("PUT".equals(ex.getRequestMethod())) {
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                answer(ex, 200, new byte[0]);
            } else if ("GET".equals(ex.getRequestMethod())) {
                if (Files.isRegularFile(file)) {
                    answer(ex, 200, Files.readAllBytes(file));
                } else {
                    // S3 answers a missing key with 404 and an XML error document; this stub sends
                    // the bare word as plain text.
                    answer(ex, 404, "NoSuchKey".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // S3 also serves DELETE and HEAD on an object, but this stub answers 405 to every
                // method except PUT and GET.
                answer(ex, 405, new byte[0]);
            }
        }
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
