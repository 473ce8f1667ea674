// Stand-in for the publisher's backend, for runs and tests: serves the JSON and issue folders under data/.
// Run: java stubs/backend/BackendStub.java [port=8765] [dataDir=stubs/backend/data] [recordDir=$TMPDIR/records]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendStub {
    static final Pattern ISSUES = Pattern.compile("issues/([0-9,]+)");
    static final Pattern DOWNLOAD_COMPLETE = Pattern.compile("issues/(\\d+)/mibs/(\\d+)/download_complete");
    static final Pattern CONTENT = Pattern.compile("content/([A-Za-z0-9_-]+)\\.zip");
    static final Pattern TOP_LEVEL_ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    final int port;
    final Path data;
    final Path records;

    BackendStub(int port, Path data, Path records) {
        this.port = port;
        this.data = data;
        this.records = records;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/backend/data").toAbsolutePath().normalize();
        Path records = args.length > 2 ? Path.of(args[2])
                : Path.of(System.getProperty("java.io.tmpdir"), "records");
        Files.createDirectories(records);
        BackendStub stub = new BackendStub(port, data, records.toAbsolutePath());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("BackendStub listening on http://localhost:" + port + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            if (method.equals("GET")) {
                get(ex, path);
            } else if (method.equals("POST")) {
                post(ex, path);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.err.println("BackendStub: " + e);
        }
    }

    void get(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if (path.equals("config")) {
            sendJsonFile(ex, "config.json");
        } else if (path.equals("library")) {
            sendJsonFile(ex, "library.json");
        } else if (path.equals("folders")) {
            sendJsonFile(ex, "folders.json");
        } else if ((m = ISSUES.matcher(path)).matches()) {
            Map<String, String> byId = new LinkedHashMap<>();
            for (String issue : splitArray(readJson("issues.json"))) {
                Matcher id = TOP_LEVEL_ID.matcher(issue);
                if (id.find()) byId.put(id.group(1), issue);
            }
            List<String> chosen = new ArrayList<>();
            for (String id : m.group(1).split(",")) {
                if (byId.containsKey(id)) chosen.add(byId.get(id));
            }
            send(ex, 200, "application/json", ("[" + String.join(",", chosen) + "]").getBytes(StandardCharsets.UTF_8));
        } else if ((m = CONTENT.matcher(path)).matches()) {
            Path dir = data.resolve("issues").resolve(m.group(1));
            if (!Files.isDirectory(dir)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            send(ex, 200, "application/zip", zip(dir));
        } else if (path.startsWith("images/")) {
            Path images = data.resolve("images");
            Path file = images.resolve(path.substring("images/".length())).normalize();
            if (!file.startsWith(images) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String type = Files.probeContentType(file);
            send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    void post(HttpExchange ex, String path) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("[\\r\\n]+", " ").trim();
        Matcher m;
        if ((m = DOWNLOAD_COMPLETE.matcher(path)).matches()) {
            record("download_complete.log", m.group(1) + " " + m.group(2));
            ex.sendResponseHeaders(200, -1);
        } else if (path.equals("events")) {
            record("events.jsonl", body);
            ex.sendResponseHeaders(200, -1);
        } else if (path.equals("purchases")) {
            // A purchase check: the stand-in never accepts a purchase.
            record("purchases.log", body);
            ex.sendResponseHeaders(403, -1);
        } else if (path.equals("purchases/delete")) {
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    String readJson(String name) throws IOException {
        return Files.readString(data.resolve(name)).replace("{port}", String.valueOf(port));
    }

    void sendJsonFile(HttpExchange ex, String name) throws IOException {
        send(ex, 200, "application/json", readJson(name).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body in small chunks after a Content-Length, so a client can show progress. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        for (int off = 0; off < body.length; off += 8192) {
            out.write(body, off, Math.min(8192, body.length - off));
            out.flush();
        }
    }

    /** Zips the folder's files with paths relative to it (issue.xml at the zip root). */
    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Splits a JSON array into the source text of its top-level elements. */
    static List<String> splitArray(String json) {
        List<String> items = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                if (depth == 1 && start < 0) start = i;
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (depth == 1 && start >= 0) {
                    items.add(json.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return items;
    }

    synchronized void record(String file, String line) throws IOException {
        Files.writeString(records.resolve(file), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
