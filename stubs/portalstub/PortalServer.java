/*
 * Stand-in for the company portal server, which can't be had here.
 * It answers what the app sends to <url>:<port>/m/main/ (form-encoded POST, or a GET query), computing
 * each reply from the data file (stubs/portal.properties) and the request. JDK com.sun.net.httpserver only.
 * Start by hand: java -cp <classes> portalstub.PortalServer <port> [dataFile]
 */
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PortalServer {
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String TEXT = "text/plain";
    private static final String JSON = "application/json";
    private static final String HTML = "text/html";

    private record Reply(int status, String type, String body) {
    }

    private final HttpServer server;
    private final Properties data = new Properties();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final List<String> pushes = Collections.synchronizedList(new ArrayList<>());
    private final List<String> checkIns = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> sessions = new ConcurrentHashMap<>();      // session id -> user id
    private final Map<String, String> checkInDays = new ConcurrentHashMap<>();   // device id -> yyyyMMdd

    private PortalServer(int port, File dataFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/m/main", this::handle);
    }

    public static PortalServer start(int port, File dataFile) throws IOException {
        PortalServer portal = new PortalServer(port, dataFile);
        portal.server.start();
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Properties data() {
        return data;
    }

    public Map<String, String> deviceTokens() {
        return deviceTokens;
    }

    public List<String> pushes() {
        return pushes;
    }

    public List<String> checkIns() {
        return checkIns;
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/portal.properties");
        PortalServer portal = start(Integer.parseInt(args[0]), dataFile);
        System.out.println("Portal stand-in on http://127.0.0.1:" + portal.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            readParams(exchange.getRequestURI().getRawQuery(), params);
            readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String path = exchange.getRequestURI().getPath();
            String event = params.getOrDefault("event", params.getOrDefault("mode", ""));
            if (!path.equals("/m/main") && !path.equals("/m/main/")) {
                reply = new Reply(404, TEXT, "not found: " + path);
            } else if ("Y".equals(data.getProperty("https_only"))) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                exchange.getResponseHeaders().set("Location", "https://" + host + "/m/main/");
                reply = new Reply(301, TEXT, "moved to https");
            } else {
                reply = switch (event) {
                    case "get_comp_array" -> companies();
                    case "getBeacon" -> beacon(params.getOrDefault("cpn_code", ""));
                    case "getBadgeType" -> new Reply(200, TEXT, data.getProperty("badge_type", "0"));
                    case "login" -> login(params, exchange);
                    case "set_device" -> setDevice(params.getOrDefault("device_id", ""),
                            params.getOrDefault("token", ""));
                    case "get_version" -> new Reply(200, TEXT, data.getProperty("version." + params.get("os"), ""));
                    case "self_push" -> selfPush(params.getOrDefault("device_id", ""));
                    case "get_workday" -> new Reply(200, TEXT, isWorkday(LocalDate.now()) ? "Y" : "N");
                    case "set_beacon" -> setBeacon(params);
                    case "portal" -> portal(exchange);
                    default -> new Reply(404, TEXT, "unknown event: " + event);
                };
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, TEXT, e.toString());
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void readParams(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private List<String> list(String key) {
        return Arrays.asList(data.getProperty(key, "").trim().split("\\s*,\\s*"));
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // {"<code>":"<name>", ...} sorted by company code
    private Reply companies() {
        StringBuilder json = new StringBuilder("{");
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith("company.")) {
                json.append(json.length() > 1 ? "," : "").append(quote(key.substring(8)))
                        .append(":").append(quote(data.getProperty(key)));
            }
        }
        return new Reply(200, JSON, json.append("}").toString());
    }

    private Reply beacon(String company) {
        String uuid = data.getProperty("uuid." + company, "");
        return new Reply(200, JSON, "{\"CPN_CODE\":" + quote(company)
                + ",\"USE_FLAG\":" + quote(data.getProperty("beacon." + company, "N"))
                + ",\"UUID\":" + quote(uuid.isEmpty() ? null : uuid) + "}");
    }

    // user.<id> = password,company,name
    private String[] user(String id) {
        String[] user = data.getProperty("user." + id, "").split("\\s*,\\s*", -1);
        return user.length < 3 ? null : user;
    }

    private Reply login(Map<String, String> params, HttpExchange exchange) {
        String company = params.getOrDefault("sel_cpn_code", "");
        // The app URL-encodes id and pass once more before the form encoding.
        String id = URLDecoder.decode(params.getOrDefault("id", ""), StandardCharsets.UTF_8);
        String pass = URLDecoder.decode(params.getOrDefault("pass", ""), StandardCharsets.UTF_8);
        String deviceId = params.getOrDefault("device_id", "");
        String[] user = user(id);
        if (data.getProperty("company." + company) == null) {
            return new Reply(200, TEXT, "ERR:1000");
        } else if (user == null || !user[1].equals(company)) {
            return new Reply(200, TEXT, "ERR:404");
        } else if (!user[0].equals(pass)) {
            return new Reply(200, TEXT, "ERR:450");
        } else if (deviceId.isEmpty() || !list("devices").contains(deviceId)) {
            return new Reply(200, TEXT, "ERR:630");
        }
        deviceTokens.put(deviceId, params.getOrDefault("token", ""));
        String session = UUID.randomUUID().toString();
        sessions.put(session, id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return new Reply(200, TEXT, "250");
    }

    private Reply setDevice(String deviceId, String token) {
        if (deviceId.isEmpty() || token.isEmpty()) {
            return new Reply(200, TEXT, "ERR:1000");
        }
        deviceTokens.put(deviceId, token);
        return new Reply(200, TEXT, "OK");
    }

    private Reply selfPush(String deviceId) {
        String token = deviceTokens.get(deviceId);
        if (token == null) {
            return new Reply(200, TEXT, "ERR:404");
        }
        pushes.add(token);
        return new Reply(200, TEXT, "OK");
    }

    private boolean isWorkday(LocalDate day) {
        return list("workdays").contains(day.getDayOfWeek().name().substring(0, 3))
                && !list("holidays").contains(day.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    // code 990: day off, 0: already checked in today, 100: before checkin_start (HHmm), 200: at or after it
    private Reply setBeacon(Map<String, String> params) {
        String deviceId = params.getOrDefault("device_id", "");
        LocalDate today = LocalDate.now();
        LocalTime now = LocalTime.now();
        String day = today.format(DateTimeFormatter.BASIC_ISO_DATE);
        String code;
        if (!isWorkday(today)) {
            code = "990";
        } else if (day.equals(checkInDays.get(deviceId))) {
            code = "0";
        } else {
            int start = Integer.parseInt(data.getProperty("checkin_start", "0900"));
            code = now.getHour() * 100 + now.getMinute() < start ? "100" : "200";
            checkInDays.put(deviceId, day);
        }
        checkIns.add(String.join("|", deviceId, params.getOrDefault("uuid", ""), params.getOrDefault("major", ""),
                params.getOrDefault("minor", ""), code));
        return new Reply(200, JSON, "{\"code\":" + quote(code) + "}");
    }

    private Reply portal(HttpExchange exchange) {
        String id = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split("[;,]")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE)
                        && sessions.containsKey(nameValue[1])) {
                    id = sessions.get(nameValue[1]);
                }
            }
        }
        String[] user = id == null ? null : user(id);
        if (user == null) {
            return new Reply(401, HTML,
                    "<html><body><h1>Portal</h1><p>Not logged in: please log in from the app.</p></body></html>");
        }
        return new Reply(200, HTML, "<html><body><h1>Portal</h1><p>Welcome, " + user[2] + " (" + id + "), "
                + data.getProperty("company." + user[1], user[1]) + "</p></body></html>");
    }
}
