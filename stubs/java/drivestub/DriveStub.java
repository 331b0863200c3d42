/*
 * STAND-IN for Google Drive and its sign-in, which can't be had here; not Google's code. A small
 * HTTP server on this machine that serves, from one in-memory store of files, the Drive v3 calls
 * the app makes (files create and update with the resumable upload, get, get with alt=media, list
 * by parent, delete, permissions create), a token endpoint that gives a token to a request signed
 * with the key of src/main/assets/serviceAccount.txt, and the public download link
 * (uc?export=download&id=ID), the last also over TLS (stubs/stub-tls.p12) for the item images.
 * It starts with the sample catalogue of stubs/catalogue. Alone:
 * mvn -q test-compile exec:java -Dexec.mainClass=drivestub.DriveStub -Dexec.classpathScope=test
 */
package drivestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DriveStub {
    /** The port that the token_uri of src/main/assets/serviceAccount.txt names; TLS is on the next. */
    public static final int PORT = 8765;
    private static DriveStub running;

    public static class StoredFile {
        public String id, name, mimeType;
        public List<String> parents = new ArrayList<>();
        public volatile byte[] content = new byte[0];
        public volatile Instant modified = now();
        public final Instant created = modified;
    }

    private static class Upload {
        StoredFile target;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final PublicKey signer;
    private final HttpServer http;
    private final HttpsServer https;

    private DriveStub(int port) throws Exception {
        signer = serviceAccountPublicKey(Path.of("src/main/assets/serviceAccount.txt"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(Path.of("stubs/stub-tls.p12"))));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        loadCatalogue(Path.of("stubs/catalogue"));
    }

    /** The stand-in on port (and port + 1), started once per process, with the sample catalogue. */
    public static synchronized DriveStub start(int port) throws Exception {
        if (running == null) running = new DriveStub(port);
        return running;
    }

    public static void main(String[] args) throws Exception {
        DriveStub stub = start(PORT);
        System.out.println("Drive stand-in: " + stub.url() + " (TLS " + stub.tlsUrl() + "), " + stub.files.size() + " files");
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public String tlsUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** The public download link of a file, as Drive gives it. */
    public String downloadUrl(String id) {
        return url() + "uc?export=download&id=" + id;
    }

    public StoredFile put(String id, String name, String parent, byte[] content) {
        StoredFile file = new StoredFile();
        file.id = id;
        file.name = name;
        file.mimeType = name.endsWith(".png") ? "image/png" : "text/plain";
        if (parent != null) file.parents.add(parent);
        file.content = content;
        files.put(id, file);
        return file;
    }

    public String text(String id) {
        return new String(files.get(id).content, StandardCharsets.UTF_8);
    }

    /** Replaces a file's content, as an upload would. */
    public void replace(String id, String content) {
        StoredFile file = files.get(id);
        file.content = content.getBytes(StandardCharsets.UTF_8);
        file.modified = now();
    }

    public List<StoredFile> in(String folder) {
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) if (file.parents.contains(folder)) found.add(file);
        return found;
    }

    /** files.txt: "id~name~parent folder" a line; the content is the file of that name beside it. */
    private void loadCatalogue(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("files.txt"))) {
            String[] f = line.split("~");
            byte[] content = Files.readAllBytes(dir.resolve(f[1]));
            if (f[1].endsWith(".txt")) {
                content = new String(content, StandardCharsets.UTF_8).replace("{DRIVE}", url())
                        .replace("{DRIVE_TLS}", tlsUrl()).getBytes(StandardCharsets.UTF_8);
            }
            put(f[0], f[1], f[2], content);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            if (path.equals("/token") && method.equals("POST")) {
                token(ex);
            } else if (path.equals("/uc")) {
                // Serves any stored file with no token and no sharing check, while Drive's public
                // link works only for files shared with anyone who has the link.
                StoredFile file = files.get(String.valueOf(query.get("id")));
                if (file == null) notFound(ex, query.get("id"));
                else send(ex, 200, file.mimeType, file.content);
            } else if (!authorized(ex)) {
                error(ex, 401, "Request had invalid authentication credentials.");
            } else if (path.startsWith("/upload/session/") && method.equals("PUT")) {
                receive(ex, uploads.get(path.substring("/upload/session/".length())));
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                startUpload(ex, path.substring("/upload/drive/v3/files".length()), method);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(ex, query.get("q"));
            } else if (path.startsWith("/drive/v3/files/")) {
                String[] parts = path.substring("/drive/v3/files/".length()).split("/");
                StoredFile file = files.get(parts[0]);
                if (file == null) notFound(ex, parts[0]);
                else if (parts.length == 2 && parts[1].equals("permissions") && method.equals("POST")) {
                    // The request body is ignored and the same answer comes back for any type or
                    // role; Drive returns the created permission with its type and role.
                    JsonObject permission = new JsonObject();
                    permission.addProperty("id", "anyoneWithLink");
                    json(ex, 200, permission);
                } else if (method.equals("DELETE")) {
                    // Removes only this entry, so files naming it as parent stay; Drive's delete
                    // of a folder also deletes the descendants the user owns.
                    files.remove(file.id);
                    ex.sendResponseHeaders(204, -1);
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    send(ex, 200, file.mimeType, file.content);
                } else if (method.equals("GET")) {
                    json(ex, 200, metadata(file));
                } else error(ex, 405, "Method not allowed");
            } else {
                error(ex, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    /** OAuth 2 JWT bearer grant: the assertion must carry the service account key's RS256 signature. */
    private void token(HttpExchange ex) throws Exception {
        Map<String, String> params = form(new String(body(ex), StandardCharsets.UTF_8));
        String[] jwt = String.valueOf(params.get("assertion")).split("\\.");
        boolean signed = false;
        // Only the grant type and the signature are checked. Google's token endpoint also rejects
        // an assertion whose iss, aud or scope is wrong, or whose exp has passed.
        if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type")) && jwt.length == 3) {
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(signer);
            rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            signed = rs256.verify(Base64.getUrlDecoder().decode(jwt[2]));
        }
        JsonObject answer = new JsonObject();
        if (!signed) {
            answer.addProperty("error", "invalid_grant");
            json(ex, 400, answer);
            return;
        }
        String token = UUID.randomUUID().toString();
        // A token issued here never expires despite expires_in 3600, whereas Google's access
        // tokens stop working after that time.
        tokens.add(token);
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        json(ex, 200, answer);
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
    }

    /** Step one of a resumable upload: create (no id) or update (PATCH /ID); answers the session URL. */
    private void startUpload(HttpExchange ex, String idPath, String method) throws IOException {
        byte[] body = body(ex);
        JsonObject meta = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        Upload upload = new Upload();
        if (idPath.isEmpty() && method.equals("POST")) {
            upload.target = new StoredFile();
            upload.target.id = UUID.randomUUID().toString().replace("-", "");
            upload.target.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
            if (meta.has("parents")) meta.getAsJsonArray("parents").forEach(p -> upload.target.parents.add(p.getAsString()));
        } else if (method.equals("PATCH")) {
            upload.target = files.get(idPath.substring(1));
            if (upload.target == null) {
                notFound(ex, idPath.substring(1));
                return;
            }
            if (meta.has("name")) upload.target.name = meta.get("name").getAsString();
        } else {
            error(ex, 405, "Method not allowed");
            return;
        }
        String type = meta.has("mimeType") ? meta.get("mimeType").getAsString()
                : ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if (type != null) upload.target.mimeType = type;
        String session = UUID.randomUUID().toString();
        uploads.put(session, upload);
        ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/session/" + session);
        send(ex, 200, "text/plain", new byte[0]);
    }

    /** Step two: the bytes, in one or more chunks (Content-Range: bytes FIRST-LAST/TOTAL). */
    private void receive(HttpExchange ex, Upload upload) throws IOException {
        if (upload == null) {
            error(ex, 404, "No such upload session");
            return;
        }
        upload.received.write(body(ex));
        Matcher range = Pattern.compile("/(\\d+)$").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (range.find() && upload.received.size() < Long.parseLong(range.group(1))) {
            ex.getResponseHeaders().add("Range", "bytes=0-" + (upload.received.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        upload.target.content = upload.received.toByteArray();
        upload.target.modified = now();
        files.put(upload.target.id, upload.target);
        uploads.values().remove(upload);
        json(ex, 200, metadata(upload.target));
    }

    private void list(HttpExchange ex, String q) throws IOException {
        // Only the "'ID' in parents" term is understood; other terms, such as trashed or name
        // filters, are ignored. Every match comes in one answer with no nextPageToken, while Drive
        // applies the whole query and pages its results.
        Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(String.valueOf(q));
        JsonArray found = new JsonArray();
        for (StoredFile file : parent.find() ? in(parent.group(1)) : new ArrayList<>(files.values())) {
            found.add(metadata(file));
        }
        JsonObject answer = new JsonObject();
        answer.add("files", found);
        json(ex, 200, answer);
    }

    /**
     * Every field is sent whatever the fields parameter asks; Drive v3 returns only kind, id, name
     * and mimeType unless fields names more.
     */
    private static JsonObject metadata(StoredFile file) {
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", "drive#file");
        meta.addProperty("id", file.id);
        meta.addProperty("name", file.name);
        meta.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        file.parents.forEach(parents::add);
        meta.add("parents", parents);
        meta.addProperty("size", String.valueOf(file.content.length));
        meta.addProperty("createdTime", file.created.toString());
        meta.addProperty("modifiedTime", file.modified.toString());
        return meta;
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void notFound(HttpExchange ex, String id) throws IOException {
        error(ex, 404, "File not found: " + id);
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", inner);
        json(ex, code, answer);
    }

    private static void json(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static PublicKey serviceAccountPublicKey(Path serviceAccount) throws Exception {
        JsonObject account = JsonParser.parseString(Files.readString(serviceAccount)).getAsJsonObject();
        String pem = account.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        return rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static SSLContext tlsContext(Path keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
