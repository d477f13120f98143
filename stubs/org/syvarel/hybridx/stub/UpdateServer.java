/*
 * Runs a JDK HttpServer on loopback with two routes, and each rejects a request with 401 unless
 * app_key matches and SignatureUtils.sign over the key, secret, timestamp and nonce equals the
 * signature parameter; package replies add a Signature header, which is NonceGenerator.toHex of
 * the MD5 of the body's toHex MD5 followed by the app secret.
 */
package org.syvarel.hybridx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.Md5Verifier;
import org.syvarel.hybridx.utils.NonceGenerator;
import org.syvarel.hybridx.utils.SignatureUtils;

/**
 * STAND-IN for the update server, which can't be had: a small working one on 127.0.0.1.
 * GET /v1/versions/latest checks app_key and the signature, and answers with the versions in
 * {data}/versions.json that are newer than main_code/sub_code; GET /v1/packages/{id} sends
 * {data}/packages/{id} (a folder goes as a zip) with its Signature header.
 * Settings: update.port (8090), update.data (stubs/update-data), update.appKey, update.appSecret.
 */
public class UpdateServer {
    private final HttpServer server;
    private final File data;
    private final String appKey;
    private final String appSecret;

    public UpdateServer(int port, File data, String appKey, String appSecret) throws IOException {
        this.data = data;
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/versions/latest", this::latest);
        server.createContext("/v1/packages/", this::pkg);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(Integer.getInteger("update.port", 8090),
                new File(System.getProperty("update.data", "stubs/update-data")),
                System.getProperty("update.appKey", "hybridx-demo"), System.getProperty("update.appSecret", "hybridx-demo-secret"));
        s.start();
        System.out.println("update server on http://127.0.0.1:" + s.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private boolean signed(Map<String, String> q) {
        return appKey.equals(q.get("app_key")) && q.get("timestamp") != null && q.get("nonce") != null
                && SignatureUtils.sign(appKey, appSecret, q.get("timestamp"), q.get("nonce")).equals(q.get("signature"));
    }

    private void latest(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        try {
            JSONObject body = new JSONObject();
            if (!signed(q)) {
                body.put("status", 401).put("message", "bad signature");
                send(ex, 401, body.toString().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            int mainCode = Integer.parseInt(q.get("main_code"));
            int subCode = Integer.parseInt(q.get("sub_code"));
            JSONArray versions = new JSONArray(new String(Files.readAllBytes(new File(data, "versions.json").toPath()), StandardCharsets.UTF_8));
            JSONObject main = null;
            JSONObject sub = null;
            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                int m = v.getInt("mainCode");
                int s = v.getInt("subCode");
                if (v.getInt("type") == 0 && m > mainCode && (main == null || m > main.getInt("mainCode"))) {
                    main = v;
                } else if (v.getInt("type") == 1 && m == mainCode && s > subCode && (sub == null || s > sub.getInt("subCode"))) {
                    sub = v;
                }
            }
            JSONObject content = new JSONObject();
            content.put("main", main).put("sub", sub);
            body.put("status", 0).put("message", "ok").put("content", content);
            send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, ("{\"status\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void pkg(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/v1/packages/".length());
        File file = new File(new File(data, "packages"), id);
        boolean signed = signed(query(ex));
        if (!signed || id.contains("/") || id.contains("..") || !file.exists()) {
            send(ex, signed ? 404 : 401, new byte[0], null);
            return;
        }
        byte[] body = file.isDirectory() ? zip(file) : Files.readAllBytes(file.toPath());
        String name = file.isDirectory() ? "h5-" + id + ".zip" : "app-" + id + ".apk";
        // Both forms that servers send: the package's name quoted, the app's bare.
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + (file.isDirectory() ? "\"" + name + "\"" : name));
        try {
            String md5 = NonceGenerator.toHex(MessageDigest.getInstance("MD5").digest(body));
            String signature = NonceGenerator.toHex(MessageDigest.getInstance("MD5").digest((md5 + appSecret).getBytes(StandardCharsets.UTF_8)));
            send(ex, 200, body, signature);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zip(zos, dir, "");
        }
        return bos.toByteArray();
    }

    /** Adds the folder's files, each named by its path under the package folder. */
    private static void zip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    zip(zos, f, prefix + f.getName() + "/");
                    continue;
                }
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String signature) throws IOException {
        if (signature != null) {
            ex.getResponseHeaders().add("Signature", signature);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
