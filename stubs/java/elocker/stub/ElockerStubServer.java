package elocker.stub;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the eLocker content server, for runs and tests. It serves the content of
 * stubs/elocker-data.plist and the files of stubs/files the way the app asks for them. The app
 * reaches it through the JVM proxy properties, so every request arrives for
 * http://elockers.example/ and is routed by its path and query.
 */
public class ElockerStubServer {

    private static final String APP_PATH = "/cgi-bin/WebObjects/ELockerDEWNR.woa/";
    private static final String FILES_PATH = "/files/";
    private static final String SESSION_COOKIE = "wosid";
    // Keys of the data file's item entries that only the stub reads; replies leave them out
    private static final List<String> BOOKKEEPING = List.of("topicIds", "typeId", "beaconIds");

    private final File dir;
    private final NSDictionary data;
    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile String username;
    private volatile String password;

    private ElockerStubServer(File dir, NSDictionary data) throws IOException {
        this.dir = dir;
        this.data = data;
        username = text(data, "username");
        password = text(data, "password");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Loads elocker-data.plist from the folder in the "stubs.dir" property (default "stubs") and
     * starts serving on a free port of 127.0.0.1.
     */
    public static ElockerStubServer start() throws IOException {
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        File dataFile = new File(dir, "elocker-data.plist");
        NSDictionary data;
        try {
            data = (NSDictionary) PropertyListParser.parse(dataFile);
        } catch (Exception e) {
            throw new IOException("Cannot read " + dataFile, e);
        }
        ElockerStubServer stub = new ElockerStubServer(dir, data);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sets the only username and password that login accepts.
     */
    public void setAccount(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Forgets every session, so the next request that needs one gets 401.
     */
    public void expireSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String hub = APP_PATH + data.objectForKey("instance") + "/hub";

            if (path.startsWith(FILES_PATH)) {
                sendFile(exchange, path.substring(FILES_PATH.length()));
            } else if (path.equals(APP_PATH + "wa/instanceKey")) {
                send(exchange, 200, "text/plain; charset=UTF-8", text(data, "instance"));
            } else if (path.equals(hub) || path.equals(hub + "/")) {
                hub(exchange, queryParam(exchange.getRequestURI().getQuery(), "ep"), parseMessage(body));
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", e.toString());
        } finally {
            exchange.close();
        }
    }

    // The hub endpoints, chosen by the query's ep and the request dictionary's keys
    private void hub(HttpExchange exchange, String ep, NSDictionary request) throws IOException {
        String requestCode = text(request, "request_code");

        if ("login".equals(ep)) {
            if (username.equals(text(request, "username")) && password.equals(text(request, "password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                NSDictionary reply = new NSDictionary();
                reply.put("username", username);
                sendPlist(exchange, reply);
            } else {
                send(exchange, 401, "text/plain; charset=UTF-8", "Unauthorized");
            }
        } else if ("elocker".equals(ep) && request.containsKey("elocker_version")) {
            sendPlist(exchange, data.objectForKey("version"));
        } else if (("elocker".equals(ep) || "public_setting".equals(ep)) && !hasSession(exchange)) {
            send(exchange, 401, "text/plain; charset=UTF-8", "Unauthorized");
        } else if ("elocker".equals(ep) && "pinboard_locations".equals(requestCode)) {
            sendPlist(exchange, objects(List.of(((NSArray) data.objectForKey("locations")).getArray())));
        } else if ("elocker".equals(ep) && "pinned".equals(requestCode)) {
            sendPlist(exchange, objects(pinned(request)));
        } else if ("public_setting".equals(ep) && "pinboard/location/proximity_definition".equals(text(request, "key"))) {
            NSDictionary value = new NSDictionary();
            value.put("proximity_definition", data.objectForKey("proximity_definition"));
            NSDictionary reply = new NSDictionary();
            reply.put("value", value);
            sendPlist(exchange, reply);
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not found");
        }
    }

    // The items that match every filter the request holds, without the bookkeeping keys
    private List<NSObject> pinned(NSDictionary request) {
        List<NSDictionary> found = new ArrayList<>();
        for (NSObject entry : ((NSArray) data.objectForKey("items")).getArray()) {
            if (matches((NSDictionary) entry, request)) {
                found.add((NSDictionary) entry);
            }
        }

        // A code lookup: the item with that AppNo, or the one before or after it in AppNo order
        if (request.containsKey("filterId1")) {
            NSNumber position = (NSNumber) request.objectForKey("lookupPosition");
            found = codeLookup(found, text(request, "filterId1"), position == null ? 0 : position.intValue());
        }

        List<NSObject> items = new ArrayList<>();
        for (NSDictionary entry : found) {
            NSDictionary item = new NSDictionary();
            for (Map.Entry<String, NSObject> field : entry.entrySet()) {
                if (!BOOKKEEPING.contains(field.getKey())) {
                    item.put(field.getKey(), field.getValue());
                }
            }
            items.add(item);
        }
        return items;
    }

    private boolean matches(NSDictionary entry, NSDictionary request) {
        if (request.containsKey("topicId") && !contains(entry.objectForKey("topicIds"), text(request, "topicId"))) {
            return false;
        }
        if (request.containsKey("uuid") && !contains(entry.objectForKey("beaconIds"), beaconInternalId(request))) {
            return false;
        }
        if (request.containsKey("locationId") && !mapLocationIds(entry).contains(text(request, "locationId"))) {
            return false;
        }
        if (request.containsKey("mapId") && mapLocationIds(entry).isEmpty()) {
            return false;
        }
        return !request.containsKey("typeIds") || contains(request.objectForKey("typeIds"), text(entry, "typeId"));
    }

    // The internalId of the site beacon with the request's uuid, major, minor and type, or null
    private String beaconInternalId(NSDictionary request) {
        for (NSObject location : ((NSArray) data.objectForKey("locations")).getArray()) {
            NSDictionary beacon = (NSDictionary) location;
            if ("beacon".equals(text(beacon, "storeTarget"))
                    && text(request, "uuid").equalsIgnoreCase(text(beacon, "uuid"))
                    && Objects.equals(text(request, "areaMajorId"), text(beacon, "majorId"))
                    && Objects.equals(text(request, "areaMinorId"), text(beacon, "minorId"))
                    && Objects.equals(text(request, "typeId"), text(beacon, "typeId"))) {
                return text(beacon, "internalId");
            }
        }
        return null;
    }

    private static Set<String> mapLocationIds(NSDictionary entry) {
        Set<String> ids = new HashSet<>();
        NSArray locations = (NSArray) entry.objectForKey("locations");
        if (locations != null) {
            for (NSObject location : locations.getArray()) {
                NSArray positions = (NSArray) ((NSDictionary) location).objectForKey("mapPositions");
                if (positions != null) {
                    for (NSObject position : positions.getArray()) {
                        ids.add(text((NSDictionary) position, "locationId"));
                    }
                }
            }
        }
        return ids;
    }

    private static List<NSDictionary> codeLookup(List<NSDictionary> entries, String code, int lookupPosition) {
        List<NSDictionary> numbered = new ArrayList<>();
        for (NSDictionary entry : entries) {
            if (appNo(entry) != null) {
                numbered.add(entry);
            }
        }
        numbered.sort(Comparator.comparing(ElockerStubServer::appNo));

        for (int i = 0; i < numbered.size(); i++) {
            if (appNo(numbered.get(i)).equals(code)) {
                int wanted = lookupPosition == 1 ? i - 1 : lookupPosition == 2 ? i + 1 : i;
                return wanted >= 0 && wanted < numbered.size() ? List.of(numbered.get(wanted)) : List.of();
            }
        }
        return List.of();
    }

    private static String appNo(NSDictionary entry) {
        NSArray templateData = (NSArray) ((NSDictionary) entry.objectForKey("eLockerItem")).objectForKey("templateData");
        if (templateData != null) {
            for (NSObject field : templateData.getArray()) {
                if ("AppNo".equals(text((NSDictionary) field, "label"))) {
                    return text((NSDictionary) field, "value");
                }
            }
        }
        return null;
    }

    private boolean hasSession(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    // The dictionary inside the request's <Message><GenericDictionary><plist>, empty if there is none
    private static NSDictionary parseMessage(byte[] body) {
        String message = new String(body, StandardCharsets.UTF_8);
        int start = message.indexOf("<plist");
        int end = message.lastIndexOf("</plist>");
        if (start < 0 || end < start) {
            return new NSDictionary();
        }
        String plist = message.substring(start, end + 8);
        try {
            return (NSDictionary) XMLPropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new NSDictionary();
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair[0].equals(name)) {
                    return pair.length == 2 ? pair[1] : "";
                }
            }
        }
        return null;
    }

    private static NSDictionary objects(List<NSObject> objects) {
        NSDictionary reply = new NSDictionary();
        reply.put("objects", new NSArray(objects.toArray(new NSObject[0])));
        return reply;
    }

    private static boolean contains(NSObject array, String value) {
        if (array != null && value != null) {
            for (NSObject element : ((NSArray) array).getArray()) {
                if (element.toString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(NSDictionary dictionary, String key) {
        NSObject value = dictionary.objectForKey(key);
        return value == null ? null : value.toString();
    }

    // Replies wrap the plist's content in a bare <plist> tag, which the app searches for
    private static void sendPlist(HttpExchange exchange, NSObject root) throws IOException {
        String xml = root.toXMLPropertyList();
        String content = xml.substring(xml.indexOf('>', xml.indexOf("<plist")) + 1, xml.lastIndexOf("</plist>"));
        send(exchange, 200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><plist>" + content + "</plist></Response>");
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dir, "files"), name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
