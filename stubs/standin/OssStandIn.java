/*
 * Stand-in for the Alibaba Cloud OSS service, for tests and the example only. It answers, path
 * style (/bucket/key), just the requests that the Aliyun OSS SDK sends for the calls this project
 * makes: put, head (object meta) and the three steps of a multipart upload. Each object is the file
 * DIR/bucket/key. It checks no signature and no access key.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssStandIn {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>");

    /** Usage: OssStandIn PORT DIR. Serves on 127.0.0.1:PORT until the process is stopped. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", objects under " + Paths.get(args[1]).toAbsolutePath());
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir, uploads);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path dir, Map<String, Map<Integer, byte[]>> uploads)
            throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = path.substring(0, slash);
        String key = path.substring(slash + 1);
        Path file = dir.resolve(bucket).resolve(key);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));

        // Real OSS checks that the uploadId matches the bucket and key. This stub looks up the
        // uploadId alone.
        if ("PUT".equals(method) && query.containsKey("uploadId")) {
            byte[] part = readAll(exchange.getRequestBody());
            Map<Integer, byte[]> parts = uploads.get(query.get("uploadId"));
            if (parts == null) {
                // A missing upload gets a bare 404 here, while real OSS answers with an XML error
                // body (NoSuchUpload).
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            parts.put(Integer.parseInt(query.get("partNumber")), part);
            exchange.getResponseHeaders().set("ETag", etag(part));
            exchange.sendResponseHeaders(200, -1);
        } else if ("PUT".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            // The request's metadata headers, such as Cache-Control and Content-Disposition, are
            // dropped; real OSS stores them and returns them on HEAD and GET.
            store(file, body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            exchange.sendResponseHeaders(200, -1);
        } else if ("HEAD".equals(method)) {
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            exchange.getResponseHeaders().set("ETag", etag(Files.readAllBytes(file)));
            exchange.getResponseHeaders().set("Last-Modified",
                    HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
            exchange.sendResponseHeaders(200, -1);
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            uploads.put(uploadId, new HashMap<>());
            sendXml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("POST".equals(method) && query.containsKey("uploadId")) {
            String list = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<Integer, byte[]> parts = uploads.remove(query.get("uploadId"));
            if (parts == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher matcher = PART_NUMBER.matcher(list);
            while (matcher.find()) {
                // The part ETags in the list go unchecked, and a missing part number fails with an
                // exception (500). Real OSS rejects a mismatch with an InvalidPart error.
                whole.write(parts.get(Integer.parseInt(matcher.group(1))));
            }
            byte[] object = whole.toByteArray();
            store(file, object);
            sendXml(exchange, "<CompleteMultipartUploadResult><Location>" + exchange.getRequestURI().getPath()
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>"
                    + etag(object) + "</ETag></CompleteMultipartUploadResult>");
        } else {
            // GET, DELETE and listing are not served here, unlike on real OSS.
            exchange.sendResponseHeaders(501, -1);
        }
    }

    private static void store(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = input.read(buffer)) > -1) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
