// Stands in for the app's own server, which cannot be had: a small working replacement serving the
// paths of ServiceParams over HTTP. Users, installations, synced records and uploaded files are kept
// in memory; featured templates and files are read from a data directory
// (featured/templates.json, featured/files.json, featured/files/<fileId>).
// Start: java -cp <classes and jackson> server.AppServer [port, default 8765] [data directory]
package server;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.JsonNodeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {
    static final String PROJECT = "com.selmetor.framework.cloud.project.Project";
    static final String WORK = "com.selmetor.framework.cloud.project.Work";
    static final String PARTICIPANT = "com.selmetor.framework.cloud.project.Participant";
    static final String ASSIGNMENT = "com.selmetor.framework.cloud.project.Assignment";
    static final String TEMPLATE = "com.selmetor.framework.cloud.project.Template";
    static final String MESSAGE = "com.selmetor.framework.cloud.msg.Message";
    static final String PROFILE = "com.selmetor.framework.cloud.profile.Profile";
    static final String FILE = "com.selmetor.framework.cloud.file.FileObject";
    static final String FLOW_DATA = "com.selmetor.framework.engine.dto.FlowInstanceData";
    static final String BACKUP = "com.selmetor.framework.cloud.backup.Backup";
    static final String PURCHASE = "com.selmetor.framework.cloud.Purchase";
    /** The property holding the server id of each record type. */
    static final Map<String, String> ID_FIELDS = new HashMap<>();
    static {
        ID_FIELDS.put(PROJECT, "projectId");
        ID_FIELDS.put(WORK, "workId");
        ID_FIELDS.put(PARTICIPANT, "participantId");
        ID_FIELDS.put(ASSIGNMENT, "assignmentId");
        ID_FIELDS.put(TEMPLATE, "templateId");
        ID_FIELDS.put(MESSAGE, "messageId");
        ID_FIELDS.put(PROFILE, "personId");
        ID_FIELDS.put(FILE, "fileId");
        ID_FIELDS.put(FLOW_DATA, "instanceId");
        ID_FIELDS.put(BACKUP, "backupId");
        ID_FIELDS.put(PURCHASE, "serverId");
    }

    /** One stored record; deleted records stay as tombstones so installations hear of them. */
    static final class Rec {
        final String type;
        final String id;
        ObjectNode node;
        String sender;
        long version;
        boolean deleted;

        Rec(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    static final class Session {
        final String user;
        final String installId;

        Session(String user, String installId) {
            this.user = user;
            this.installId = installId;
        }
    }

    /**
     * Marks a key sent twice in one object: a message's own "type" follows its class id under the
     * same key. The repeat is kept in its place under the marked name and sent back under its own.
     */
    static final String REPEATED = "\u0000";

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addDeserializer(JsonNode.class, new JsonNodeDeserializer() {
                @Override
                protected void _handleDuplicateField(JsonParser p, DeserializationContext ctxt, JsonNodeFactory nodeFactory,
                        String fieldName, ObjectNode objectNode, JsonNode oldValue, JsonNode newValue) {
                    objectNode.set(fieldName, oldValue);
                    objectNode.set(fieldName + REPEATED, newValue);
                }
            }));
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Rec> records = new HashMap<>();
    private final Map<String, Map<String, Long>> seen = new HashMap<>();
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private long clock;

    private AppServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on the port (0 for any free one); dataDir may be null (no featured items). */
    public static AppServer start(int port, File dataDir) throws IOException {
        return new AppServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = args.length > 1 ? new File(args[1]) : null;
        AppServer server = start(port, dir);
        System.out.println("Server listening on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (p.length < 2 || !"rest".equals(p[0])) {
                send(ex, 404, null);
                return;
            }
            synchronized (this) {
                route(ex, method, p, query);
            }
        } catch (RuntimeException e) {
            send(ex, 400, e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p, Map<String, String> query) throws IOException {
        String area = p[1];
        if ("registration".equals(area) && p.length == 4 && "POST".equals(method)) {
            if (users.containsKey(p[2])) {
                send(ex, 409, "already_registered");
            } else {
                users.put(p[2], p[3]);
                send(ex, 200, "email_sent");
            }
            return;
        }
        if ("featured".equals(area)) {
            featured(ex, p);
            return;
        }
        String[] credentials = basicCredentials(ex);
        if ("auth".equals(area)) {
            if (credentials == null || !credentials[1].equals(users.get(credentials[0]))) {
                send(ex, 401, null);
                return;
            }
            ArrayNode installs = (ArrayNode) mapper.readTree(body(ex));
            for (JsonNode install : installs) {
                String token = UUID.randomUUID().toString();
                ((ObjectNode) install).put("authToken", token);
                sessions.put(token, new Session(credentials[0], install.path("id").asText()));
            }
            sendJson(ex, installs);
            return;
        }
        Session session = credentials == null ? null : sessions.get(credentials[1]);
        if (session == null || !session.user.equals(credentials[0])) {
            send(ex, 401, null);
            return;
        }
        String user = session.user;
        if ("bigcookie".equals(area) && p.length == 4 && "POST".equals(method)) {
            sendJson(ex, bigCookie(user, p[3], (ObjectNode) mapper.readTree(body(ex))));
        } else if ("sync".equals(area) && p.length == 2 && "PUT".equals(method)) {
            JsonNode syncs = mapper.readTree(body(ex));
            for (JsonNode sync : syncs) {
                Rec rec = records.get(sync.path("type").asText() + "." + sync.path("cloudId").asText());
                String install = sync.path("installationId").asText(session.installId);
                if (rec != null && "synced".equals(sync.path("status").asText())) {
                    seenBy(install.isEmpty() ? session.installId : install).put(key(rec), rec.version);
                }
            }
            sendJson(ex, syncs);
        } else if ("sync".equals(area) && p.length == 4 && "GET".equals(method)) {
            String install = query.getOrDefault("installId", session.installId);
            sendJson(ex, pendingSyncRecords(user, install, p[2], "delete".equals(p[3])));
        } else if ("file".equals(area) && p.length == 4 && "installation".equals(p[2]) && "POST".equals(method)) {
            uploadFile(ex, user, p[3]);
        } else if ("file".equals(area) && p.length >= 3 && "GET".equals(method)) {
            Rec rec = records.get(FILE + "." + p[2]);
            boolean available = rec != null && !rec.deleted && visible(rec, user) && fileBytes.containsKey(p[2]);
            if (!available) {
                send(ex, 404, null);
            } else if (p.length == 4 && "filestream".equals(p[3])) {
                sendBytes(ex, fileBytes.get(p[2]));
            } else {
                sendJson(ex, mapper.createArrayNode().add(rec.node));
            }
        } else if ("profiles".equals(area) && "GET".equals(method)) {
            String filter = p.length == 3 && "contains".equals(p[2]) ? query.getOrDefault("filter", "").toLowerCase() : null;
            ArrayNode found = mapper.createArrayNode();
            for (Rec rec : records.values()) {
                if (!PROFILE.equals(rec.type) || rec.deleted) continue;
                boolean match = filter == null ? rec.id.equals(query.get("id"))
                        : !filter.isEmpty() && (rec.id.toLowerCase().contains(filter) || rec.node.path("name").asText().toLowerCase().contains(filter));
                if (match) found.add(rec.node);
            }
            sendJson(ex, found);
        } else {
            send(ex, 404, null);
        }
    }

    /**
     * Stores what the installation sends and answers with the same object, its remote lists filled
     * with the visible records this installation has not seen yet.
     */
    private ObjectNode bigCookie(String user, String install, ObjectNode cookie) {
        for (String section : new String[] {"localNew", "localDirty"}) {
            Iterator<Map.Entry<String, JsonNode>> types = cookie.path(section).fields();
            while (types.hasNext()) {
                Map.Entry<String, JsonNode> entry = types.next();
                for (JsonNode node : entry.getValue()) store(entry.getKey(), (ObjectNode) node.deepCopy(), user, install);
            }
        }
        Iterator<Map.Entry<String, JsonNode>> deleted = cookie.path("localDeleted").fields();
        while (deleted.hasNext()) {
            Map.Entry<String, JsonNode> entry = deleted.next();
            for (JsonNode node : entry.getValue()) {
                Rec rec = records.get(entry.getKey() + "." + node.path(ID_FIELDS.get(entry.getKey())).asText());
                if (rec != null && !rec.deleted && visible(rec, user)) {
                    rec.deleted = true;
                    rec.version = ++clock;
                    seenBy(install).put(key(rec), rec.version);
                }
            }
        }
        // The installation already holds the files and profiles it lists.
        Iterator<Map.Entry<String, JsonNode>> held = cookie.path("localUpdatables").fields();
        while (held.hasNext()) {
            Map.Entry<String, JsonNode> entry = held.next();
            for (JsonNode node : entry.getValue()) {
                Rec rec = records.get(entry.getKey() + "." + node.path(ID_FIELDS.get(entry.getKey())).asText());
                if (rec != null && !rec.deleted) seenBy(install).putIfAbsent(key(rec), rec.version);
            }
        }
        ObjectNode remoteUpdated = mapper.createObjectNode();
        ArrayNode updatedSyncs = mapper.createArrayNode();
        ArrayNode deletedSyncs = mapper.createArrayNode();
        Map<String, Long> mine = seenBy(install);
        for (Rec rec : records.values()) {
            // files travel through /rest/sync and /rest/file, not through the big cookie
            if (FILE.equals(rec.type) || !visible(rec, user)) continue;
            Long had = mine.get(key(rec));
            if (!rec.deleted && (had == null || had < rec.version)) {
                remoteUpdated.withArray(rec.type).add(rec.node);
                updatedSyncs.add(syncResource(rec, install, "update"));
            } else if (rec.deleted && had != null && had < rec.version) {
                deletedSyncs.add(syncResource(rec, install, "delete"));
            }
        }
        cookie.set("remoteUpdated", remoteUpdated);
        cookie.set("remoteUpdatedSyncRecords", updatedSyncs);
        cookie.set("remoteDeletedSyncRecords", deletedSyncs);
        cookie.set("remoteDuplctdSyncRecords", mapper.createArrayNode());
        return cookie;
    }

    private ArrayNode pendingSyncRecords(String user, String install, String type, boolean deletes) {
        ArrayNode syncs = mapper.createArrayNode();
        Map<String, Long> mine = seenBy(install);
        for (Rec rec : records.values()) {
            if (!rec.type.equals(type) || !visible(rec, user)) continue;
            Long had = mine.get(key(rec));
            if (deletes && rec.deleted && had != null && had < rec.version) {
                syncs.add(syncResource(rec, install, "delete"));
            } else if (!deletes && !rec.deleted && (had == null || had < rec.version)
                    && (!FILE.equals(type) || fileBytes.containsKey(rec.id))) {
                syncs.add(syncResource(rec, install, "update"));
            }
        }
        return syncs;
    }

    private void uploadFile(HttpExchange ex, String user, String install) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, byte[]> parts = multipart(body(ex), boundary);
        byte[] file = parts.get("file");
        byte[] meta = parts.get("fileObject");
        if (file == null || meta == null) {
            send(ex, 400, "file and fileObject parts needed");
            return;
        }
        Rec rec = store(FILE, (ObjectNode) mapper.readTree(meta), user, install);
        if (rec == null) {
            send(ex, 403, null);
            return;
        }
        fileBytes.put(rec.id, file);
        sendJson(ex, rec.node);
    }

    /** Keeps the record as the server's copy, marked synced; null when another user's record. */
    private Rec store(String type, ObjectNode node, String user, String install) {
        String idField = ID_FIELDS.get(type);
        String id = idField == null ? "" : node.path(idField).asText("");
        if (id.isEmpty()) return null;
        Rec rec = records.get(type + "." + id);
        if (rec == null) {
            rec = new Rec(type, id);
            rec.sender = user;
            records.put(key(rec), rec);
        } else if (!rec.deleted && !visible(rec, user)) {
            return null;
        }
        node.put("type", type);
        // projects and works keep their sync state in "status"
        if (node.has("syncStatus")) node.put("syncStatus", "synced");
        else if (node.has("status")) node.put("status", "synced");
        rec.node = node;
        rec.deleted = false;
        rec.version = ++clock;
        seenBy(install).put(key(rec), rec.version);
        return rec;
    }

    /** A user sees what he sent, and the records of the projects he owns or takes part in. */
    private boolean visible(Rec rec, String user) {
        if (user.equals(rec.sender)) return true;
        ObjectNode n = rec.node;
        switch (rec.type) {
            case PROJECT:
                return inProject(rec.id, user);
            case WORK:
            case PARTICIPANT:
                return inProject(n.path("projectId").asText(), user);
            case ASSIGNMENT:
                Rec work = records.get(WORK + "." + n.path("workId").asText());
                return user.equals(n.path("personId").asText()) || (work != null && visible(work, user));
            case FLOW_DATA:
                Rec assignment = records.get(ASSIGNMENT + "." + n.path("assignmentId").asText());
                return assignment != null && visible(assignment, user);
            case MESSAGE:
                for (JsonNode recipient : n.path("recipientIds")) if (user.equals(recipient.asText())) return true;
                return false;
            case PROFILE:
                return sharesProject(rec.id, user);
            case FILE:
                Rec owner = records.get(n.path("ownerType").asText() + "." + n.path("ownerId").asText());
                return owner != null && !owner.deleted && visible(owner, user);
            default:
                return false;
        }
    }

    private boolean inProject(String projectId, String user) {
        Rec project = records.get(PROJECT + "." + projectId);
        if (project != null && !project.deleted && user.equals(project.node.path("ownerId").asText())) return true;
        for (Rec rec : records.values()) {
            if (PARTICIPANT.equals(rec.type) && !rec.deleted && projectId.equals(rec.node.path("projectId").asText())
                    && user.equals(rec.node.path("personId").asText())) return true;
        }
        return false;
    }

    private boolean sharesProject(String person, String user) {
        for (Rec rec : records.values()) {
            if (PROJECT.equals(rec.type) && !rec.deleted && inProject(rec.id, person) && inProject(rec.id, user)) return true;
        }
        return false;
    }

    private ObjectNode syncResource(Rec rec, String install, String status) {
        ObjectNode sync = mapper.createObjectNode();
        sync.put("syncId", key(rec) + "@" + rec.version);
        sync.put("cloudId", rec.id);
        sync.put("localId", "");
        sync.put("status", status);
        sync.put("installationId", install);
        sync.put("type", rec.type);
        return sync;
    }

    private void featured(HttpExchange ex, String[] p) throws IOException {
        File dir = dataDir == null ? null : new File(dataDir, "featured");
        if (p.length == 3 && "templates".equals(p[2])) {
            sendJson(ex, readTyped(dir, "templates.json", TEMPLATE));
        } else if (p.length >= 4 && "file".equals(p[2])) {
            ArrayNode files = mapper.createArrayNode();
            for (JsonNode file : readTyped(dir, "files.json", FILE)) {
                if (p[3].equals(file.path("fileId").asText())) files.add(file);
            }
            File bytes = dir == null ? null : new File(new File(dir, "files"), p[3]);
            boolean inside = bytes != null && bytes.getCanonicalPath().startsWith(new File(dir, "files").getCanonicalPath() + File.separator);
            if (p.length == 5 && "filestream".equals(p[4])) {
                if (inside && bytes.isFile()) sendBytes(ex, Files.readAllBytes(bytes.toPath()));
                else send(ex, 404, null);
            } else {
                sendJson(ex, files);
            }
        } else {
            send(ex, 404, null);
        }
    }

    /** The array in the file, each entry given the app's type name; empty when there is no file. */
    private ArrayNode readTyped(File dir, String name, String type) throws IOException {
        File file = dir == null ? null : new File(dir, name);
        ArrayNode array = file != null && file.isFile() ? (ArrayNode) mapper.readTree(file) : mapper.createArrayNode();
        for (JsonNode node : array) {
            if (!node.has("type")) ((ObjectNode) node).put("type", type);
        }
        return array;
    }

    private Map<String, Long> seenBy(String install) {
        return seen.computeIfAbsent(install, k -> new HashMap<>());
    }

    private static String key(Rec rec) {
        return rec.type + "." + rec.id;
    }

    private static String[] basicCredentials(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        if (boundary == null) return parts;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) starts.add(i);
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2;
            int to = starts.get(k + 1) - 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headerEnd < 0 || headerEnd > to) continue;
            String headers = new String(body, from, headerEnd - from, StandardCharsets.ISO_8859_1);
            String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = new byte[to - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, JsonNode node) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mapper.writeValue(new JsonGeneratorDelegate(mapper.getFactory().createGenerator(out)) {
            @Override
            public void writeFieldName(String name) throws IOException {
                super.writeFieldName(name.replace(REPEATED, ""));
            }
        }, node);
        write(ex, 200, out.toByteArray());
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        write(ex, 200, bytes);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        write(ex, code, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
