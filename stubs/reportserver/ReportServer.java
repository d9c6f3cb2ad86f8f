/*
 * Serves local HTTP routes for crash-SDK reports: JSON bodies on some paths and multipart forms on
 * others. Each request's fields are collected into one name-sorted map, with JSON nulls dropped
 * and non-primitive values kept as JSON text. The sign is recomputed as MD5 over the non-empty
 * fields plus the game key and compared with the sent one. Accepted reports are appended as one
 * line to a file named after the path, with any uploaded file saved first. Every answer goes out
 * as HTTP 200 carrying code 0, 1001 for a wrong sign, or 1000 when handling throws.
 */
package reportserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the crash-report server, which can't be had. It listens on 127.0.0.1, checks each
 * report's sign with the game's key, keeps each accepted report as one JSON line in its path's file
 * (uploaded files saved beside them) and answers {"code":0,"message":"success"}.
 * Usage: ReportServer port gameKey folder
 */
public class ReportServer {
    private static final String[] JSON_PATHS = {"/init", "/active/log", "/function/log", "/error/log", "/anr/log"};
    private static final String[] MULTIPART_PATHS = {"/crash/log", "/framing/log"};

    private final String gameKey;
    private final File folder;

    ReportServer(String gameKey, File folder) {
        this.gameKey = gameKey;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        ReportServer reports = new ReportServer(args[1], new File(args[2]));
        reports.folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        for (String path : JSON_PATHS) {
            server.createContext(path, exchange -> reports.handle(exchange, false));
        }
        for (String path : MULTIPART_PATHS) {
            server.createContext(path, exchange -> reports.handle(exchange, true));
        }
        server.start();
        System.out.println("report server on http://127.0.0.1:" + args[0] + ", keeping reports in " + reports.folder);
    }

    private void handle(HttpExchange exchange, boolean multipart) throws IOException {
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> fields = new TreeMap<>();
            File upload = null;
            if (multipart) {
                upload = readMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields);
            } else {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonNull()) {
                        fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
            }
            String path = exchange.getRequestURI().getPath();
            if (!sign(fields).equals(fields.get("sign"))) {
                System.out.println("REFUSED " + path + ": wrong sign " + fields.get("sign"));
                answer = "{\"code\":1001,\"message\":\"wrong sign\"}";
            } else {
                JsonObject line = new JsonObject();
                fields.forEach(line::addProperty);
                if (upload != null) {
                    line.addProperty("savedFile", upload.getPath());
                }
                Files.write(new File(folder, path.substring(1).replace('/', '_') + ".jsonl").toPath(),
                        (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("ACCEPTED " + path + ": " + line);
                answer = "{\"code\":0,\"message\":\"success\"}";
            }
        } catch (Exception e) {
            System.out.println("REFUSED " + exchange.getRequestURI() + ": " + e);
            answer = "{\"code\":1000,\"message\":\"bad request: " + e.getMessage() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The fields sorted by name, sign and empty values left out, then the game's key; as lower-case hex MD5. */
    private String sign(Map<String, String> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(gameKey);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Puts each form field into fields and saves the file part; returns the saved file. */
    private File readMultipart(String contentType, byte[] body, Map<String, String> fields) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        File saved = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2;
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                saved = new File(folder, System.currentTimeMillis() + "_" + new File(fileName).getName());
                try (OutputStream os = new FileOutputStream(saved)) {
                    os.write(body, contentStart, contentEnd - contentStart);
                }
            } else if (name != null) {
                fields.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return saved;
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
