/*
 * Stand-in for the Backendless cloud, written for this project's runs and tests: a small HTTP server
 * on 127.0.0.1 that the real Backendless SDK (6.2.1) talks to through Backendless.setUrl. It decodes
 * and encodes AMF with the SDK jar's own weborb classes, serves the calls the app makes and keeps the
 * data in Store. Files put on the store outside the app are served from "files" beside the data file.
 * Start: java stubs.backendless.StandInServer <port> <data.json>
 */
package stubs.backendless;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import weborb.message.Body;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.ArrayType;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.reader.MessageDataReader;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.BodyHolder;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;
import weborb.v3types.V3Message;

public class StandInServer {
    private static final List<String> SERVER_SET = Arrays.asList("objectId", "created", "updated", "ownerId", "user-token");

    private final HttpServer http;
    private final Store store = new Store();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // user-token -> Users objectId
    private final Map<String, List<Object>> published = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> deviceChannels = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Path filesDir; // files put on the store outside the app, in "files" beside the data file

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Backendless stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public static StandInServer start(int port, String dataFile) throws Exception {
        return new StandInServer(port, dataFile);
    }

    private StandInServer(int port, String dataFile) throws Exception {
        load(dataFile);
        filesDir = Paths.get(dataFile).resolveSibling("files");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() throws Exception {
        http.stop(0);
        store.close();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Messages published to a channel, oldest first. */
    public List<Object> getPublished(String channel) {
        return published.getOrDefault(channel, Collections.emptyList());
    }

    /** Channels a device is registered for. */
    public Set<String> getChannels(String deviceId) {
        return deviceChannels.getOrDefault(deviceId, Collections.emptySet());
    }

    /** An uploaded file by its path under files/, e.g. "client_photos/ID.jpg"; null when none. */
    public byte[] getFile(String path) {
        return files.get(path);
    }

    /** Tables -> rows; whole numbers in created and updated are millis, arrays and objects are kept as JSON. */
    private void load(String dataFile) throws Exception {
        try (Reader in = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                for (JsonElement element : table.getValue().getAsJsonArray()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        Object value = v.isJsonNull() ? null : !v.isJsonPrimitive() ? new Gson().fromJson(v, Object.class)
                                : ((JsonPrimitive) v).isNumber() ? (Object) v.getAsDouble()
                                : ((JsonPrimitive) v).isBoolean() ? (Object) v.getAsBoolean() : v.getAsString();
                        if ((e.getKey().equals("created") || e.getKey().equals("updated")) && value instanceof Double)
                            value = new Date(((Double) value).longValue());
                        if (value != null) row.put(e.getKey(), value);
                    }
                    Date now = new Date();
                    row.putIfAbsent("objectId", newId());
                    row.putIfAbsent("created", now);
                    row.putIfAbsent("updated", now);
                    if (table.getKey().equals("Users")) userDefaults(row);
                    store.insert(table.getKey(), row);
                }
            }
        }
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        byte[] out;
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath();
            int files = path.indexOf("/files/");
            String file = files >= 0 ? path.substring(files + 7) : null; // its path on the file store
            // Only AMF calls ending in /binary and paths containing /files/ are answered. Every
            // other request, including the REST endpoints the Backendless cloud serves, gets an
            // empty 404.
            if (path.endsWith("/binary")) {
                out = amf(in);
            } else if (files >= 0 && ex.getRequestMethod().equals("POST")) {
                String token = ex.getRequestHeaders().getFirst("user-token");
                if (token != null && !tokens.containsKey(token)) {
                    status = 400;
                    out = ("{\"message\":\"Not existing user token - " + token + "\",\"code\":3064}").getBytes(StandardCharsets.UTF_8);
                } else {
                    // multipart/form-data with one part named "file"
                    String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    int start = body.indexOf("\r\n\r\n") + 4;
                    int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                    this.files.put(file, body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                    out = ("{\"fileURL\":\"http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath() + "\"}").getBytes(StandardCharsets.UTF_8);
                }
            } else if (files >= 0 && this.files.containsKey(file)) {
                out = this.files.get(file);
            } else if (files >= 0 && Files.isRegularFile(filesDir.resolve(file))) {
                out = Files.readAllBytes(filesDir.resolve(file));
            } else {
                status = 404;
                out = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private byte[] amf(InputStream in) throws Exception {
        Message msg = new MessageDataReader().readMessage(in);
        ReqMessage rm = (ReqMessage) ((IAdaptingType) ((Object[]) msg.getRequestBodyData())[0]).defaultAdapt();
        List<Object> args = new ArrayList<>();
        for (Object arg : (Object[]) ((Object[]) rm.body.body)[0]) args.add(plain(arg));
        String token = rm.headers == null ? null : (String) rm.headers.get("user-token");
        V3Message answer;
        try {
            if (token != null && !tokens.containsKey(token))
                throw new Fault("3064", "Not existing user token - " + token + ". Relogin user to update your user token");
            String operation = rm.source.substring(rm.source.lastIndexOf('.') + 1) + "." + rm.operation;
            answer = new AckMessage(null, null, call(operation, args, token), new Hashtable<>());
        } catch (Exception e) {
            if (!(e instanceof Fault)) e.printStackTrace();
            ErrMessage err = new ErrMessage();
            err.faultCode = e instanceof Fault ? ((Fault) e).code : "0";
            err.faultString = String.valueOf(e.getMessage());
            err.faultDetail = err.faultString;
            err.extendedData = new HashMap<>();
            err.headers = new Hashtable<>();
            err.body = new BodyHolder();
            answer = err;
        }
        Message resp = new Message(3.0f, null, new Body[]{new Body("null", "null", -1, null)});
        resp.setRequestBodyData(new Object[]{answer});
        return Serializer.toBytes(resp, 1);
    }

    /** Walks the SDK's arguments into maps, lists, Doubles, Strings, Booleans and Dates. */
    private static Object plain(Object o) {
        if (o instanceof CacheableAdaptingTypeWrapper) return plain(((CacheableAdaptingTypeWrapper) o).getType());
        if (o instanceof NamedObject) return plain(((NamedObject) o).getTypedObject());
        if (o instanceof AnonymousObject) {
            Map<String, Object> map = new HashMap<>();
            for (Object e : ((AnonymousObject) o).getProperties().entrySet())
                map.put((String) ((Map.Entry<?, ?>) e).getKey(), plain(((Map.Entry<?, ?>) e).getValue()));
            return map;
        }
        if (o instanceof ArrayType) {
            List<Object> list = new ArrayList<>();
            for (Object e : (Object[]) ((ArrayType) o).getArray()) list.add(plain(e));
            return list;
        }
        Object v = o instanceof IAdaptingType ? ((IAdaptingType) o).defaultAdapt() : o;
        return v instanceof Number ? (Object) ((Number) v).doubleValue() : v;
    }

    private Object call(String operation, List<Object> args, String token) throws Exception {
        String owner = token == null ? null : tokens.get(token);
        switch (operation) {
            case "PersistenceService.find": {
                String table = (String) args.get(0);
                Map<String, Object> query = map(args.get(1));
                Map<String, Object> options = map(query.get("queryOptions"));
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> row : store.find(table, (String) query.get("whereClause"), strings(options.get("sortBy")),
                        number(query.get("pageSize"), 10), number(query.get("offset"), 0)))
                    rows.add(typed(table, row, strings(options.get("related"))));
                return rows;
            }
            case "PersistenceService.findById": {
                String table = (String) args.get(0);
                Map<String, Object> row = store.findBy(table, "objectId", args.get(1));
                if (row == null) throw new Fault("1000", "Entity with the specified ID cannot be found: Id - " + args.get(1));
                return typed(table, row, strings(args.size() > 2 ? args.get(2) : null));
            }
            case "PersistenceService.count":
                return store.count((String) args.get(0), (String) map(args.get(1)).get("whereClause"));
            case "PersistenceService.create":
            case "PersistenceService.save":
            case "PersistenceService.update":
                return save((String) args.get(0), map(args.get(1)), owner);
            case "PersistenceService.remove": {
                Object id = args.get(1) instanceof Map ? map(args.get(1)).get("objectId") : args.get(1);
                store.remove((String) args.get(0), (String) id);
                return System.currentTimeMillis();
            }
            case "PersistenceService.addRelation": {
                int n = 0;
                for (Object child : (List<?>) args.get(3))
                    n = store.relate((String) args.get(0), (String) args.get(1), (String) args.get(2),
                            (String) (child instanceof Map ? ((Map<?, ?>) child).get("objectId") : child));
                return n;
            }
            case "UserService.register": {
                Map<String, Object> user = map(args.get(0));
                if (store.findBy("Users", "email", user.get("email")) != null)
                    throw new Fault("3033", "User already exists.");
                userDefaults(user);
                return save("Users", user, null);
            }
            case "UserService.login": {
                Map<String, Object> user = store.findBy("Users", "email", args.get(0));
                if (user == null || !String.valueOf(user.get("password")).equals(args.get(1)))
                    throw new Fault("3003", "Invalid login or password.");
                return login(user);
            }
            case "UserService.loginWithOAuth2": {
                // Stand-in for the sign-in service: the access token names the account, whose
                // fields are id = token, name "Facebook <token>", email "<token>@fake-email.com".
                String account = (String) args.get(1);
                Map<String, Object> fields = new HashMap<>();
                fields.put("id", account);
                fields.put("name", "Facebook " + account);
                fields.put("email", account + "@fake-email.com");
                Map<String, Object> user = store.findBy("Users", "email", fields.get("email"));
                if (user == null) {
                    Map<String, Object> created = new HashMap<>();
                    for (Map.Entry<String, Object> m : map(args.get(2)).entrySet())
                        if (fields.containsKey(m.getKey())) created.put((String) m.getValue(), fields.get(m.getKey()));
                    created.put("email", fields.get("email"));
                    userDefaults(created);
                    user = store.findBy("Users", "objectId", save("Users", created, null).get("objectId"));
                }
                return login(user);
            }
            case "UserService.logout":
                if (token != null) tokens.remove(token);
                return null;
            // Only checks that the email belongs to a user. Unlike Backendless, no recovery email
            // is sent.
            case "UserService.restorePassword":
                if (store.findBy("Users", "email", args.get(0)) == null)
                    throw new Fault("3020", "Unable to find a user with the specified identity.");
                return null;
            // The message is only recorded for getPublished. Unlike Backendless, it is not
            // delivered to any subscriber or device.
            case "MessagingService.publish": {
                published.computeIfAbsent((String) args.get(0), c -> Collections.synchronizedList(new ArrayList<>())).add(args.get(1));
                Map<String, Object> status = new HashMap<>();
                status.put("___class", "com.backendless.messaging.MessageStatus");
                status.put("messageId", newId());
                status.put("status", "PUBLISHED");
                return status;
            }
            case "DeviceRegistrationService.registerDevice": {
                Map<String, Object> device = map(args.get(0));
                String id = String.valueOf(device.get("deviceId"));
                List<String> registrations = new ArrayList<>();
                for (String channel : strings(device.get("channels"))) {
                    deviceChannels.computeIfAbsent(id, d -> ConcurrentHashMap.newKeySet()).add(channel);
                    registrations.add(id + "::" + channel);
                }
                // the SDK reads this String as JSON: ["<id>::<channel>,...", {push templates}]
                return new Gson().toJson(Arrays.asList(String.join(",", registrations), new HashMap<>()));
            }
            case "DeviceRegistrationService.unregisterDevice": {
                Set<String> channels = deviceChannels.getOrDefault(String.valueOf(args.get(0)), new HashSet<>());
                int n = channels.size();
                if (args.size() > 1 && args.get(1) != null) channels.removeAll(strings(args.get(1)));
                else channels.clear();
                // below 1 the SDK goes on to unsubscribe from Firebase, which does not run here
                return Math.max(1, n - channels.size());
            }
            default:
                // Operations Backendless serves but this switch does not list fail here with fault
                // code 0.
                throw new Fault("0", "The stand-in server does not serve " + operation);
        }
    }

    /** create or save: the client's values plus the server-set objectId, created, updated and ownerId. */
    private Map<String, Object> save(String table, Map<String, Object> values, String owner) throws Exception {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet())
            if (!e.getKey().startsWith("__") && !SERVER_SET.contains(e.getKey()) && e.getValue() != null
                    && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List))
                row.put(e.getKey(), e.getValue());
        Date now = new Date();
        row.put("updated", now);
        String id = (String) values.get("objectId");
        if (id == null || store.update(table, id, row) == 0) {
            row.put("objectId", id = id == null ? newId() : id);
            row.put("created", now);
            row.put("ownerId", owner);
            if (table.equals("Appointment")) row.putIfAbsent("status", 0.0); // the column's default
            store.insert(table, row);
        }
        return typed(table, store.findBy(table, "objectId", id), Collections.emptyList());
    }

    private Map<String, Object> login(Map<String, Object> user) throws Exception {
        String token = newId();
        tokens.put(token, (String) user.get("objectId"));
        Map<String, Object> answer = typed("Users", user, Collections.emptyList());
        answer.put("user-token", token);
        return answer;
    }

    /** A row as the SDK's typed object; relation columns are left out unless asked for. */
    private Map<String, Object> typed(String table, Map<String, Object> row, List<String> related) throws Exception {
        Map<String, Object> answer = new HashMap<>(row);
        for (String relation : store.relations(table)) {
            Object childId = answer.remove(relation);
            // the app's only relation, Appointment.client, points at Users
            Map<String, Object> child = childId == null || !related.contains(relation) ? null : store.findBy("Users", "objectId", childId);
            if (child != null) answer.put(relation, typed("Users", child, Collections.emptyList()));
        }
        if (table.equals("Users")) answer.remove("password");
        answer.put("___class", table);
        return answer;
    }

    /** The app casts these user properties without null checks. */
    private static void userDefaults(Map<String, Object> user) {
        user.putIfAbsent("birthday", 0.0);
        user.putIfAbsent("gender", 0.0);
        user.putIfAbsent("admin", false);
    }

    private static String newId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
    }

    private static List<String> strings(Object o) {
        List<String> list = new ArrayList<>();
        if (o instanceof List) for (Object e : (List<?>) o) list.add(String.valueOf(e));
        return list;
    }

    private static int number(Object o, int otherwise) {
        return o instanceof Number ? ((Number) o).intValue() : otherwise;
    }

    private static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
