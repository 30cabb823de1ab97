package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud API of the live-push service (push positions, reports, log upload): a
 * small HTTP server on 127.0.0.1 reading its activities from a data file (stubs/cloud/activities.json:
 * id, user id, secret key, liveStatus 0 not started / 1 on / 2 ended, positions with status 0 free
 * and push URL).
 * <ul>
 * <li>GET /live/machines?activityId&userId&timestamp&sign: sign is the MD5 of the other parameters,
 * sorted, as "k=v" joined by "&", followed by the activity's secret key. Answers the activity's
 * live status and positions, or an HTTP error (400, 403, 404) with a JSON body.</li>
 * <li>POST /report: a JSON report; POST /log?name=: a log file's bytes.</li>
 * </ul>
 * Reports and logs are kept in memory and under a directory it prints (reports.jsonl, logs/).
 * By hand, from the project directory:
 * <pre>mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt &amp;&amp;
 * java -cp target/test-classes:$(cat target/cp.txt) stubs.cloud.CloudApiServer 8090</pre>
 * then start the app with -Dcloud.api.url=http://127.0.0.1:8090.
 */
public final class CloudApiServer {
    /** Queries of the position requests received. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** Uploaded log files by name. */
    public final Map<String, byte[]> logs = new ConcurrentHashMap<>();

    private final Map<String, JSONObject> activities = new TreeMap<>();
    private final File dir;
    private final HttpServer server;

    private CloudApiServer(int port, File data, File dir) throws IOException, JSONException {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("activities");
        for (int i = 0; i < list.length(); i++)
            activities.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        this.dir = dir;
        new File(dir, "logs").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("cloud API stand-in on http://127.0.0.1:" + port() + ", " + activities.size()
                + " activities from " + data + ", keeping reports and logs under " + dir.getAbsolutePath());
    }

    /** Starts on the port (0: a free one) with the project's data file and a new temporary directory. */
    public static CloudApiServer start(int port) throws IOException, JSONException {
        return new CloudApiServer(port, new File("stubs/cloud/activities.json"),
                Files.createTempDirectory("cloud-api").toFile());
    }

    /** Arguments: [port, default 8090] [data file] [directory for reports and logs]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/cloud/activities.json");
        new CloudApiServer(port, data, args.length > 2 ? new File(args[2])
                : Files.createTempDirectory("cloud-api").toFile());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new TreeMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live/machines") && exchange.getRequestMethod().equals("GET")) {
                queries.add(raw == null ? "" : raw);
                machines(exchange, query);
            } else if (path.equals("/report") && exchange.getRequestMethod().equals("POST")) {
                JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reports.add(report);
                Files.write(new File(dir, "reports.jsonl").toPath(), (report + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer(exchange, 200, new JSONObject().put("code", 0));
            } else if (path.equals("/log") && exchange.getRequestMethod().equals("POST") && query.containsKey("name")) {
                File file = new File(new File(dir, "logs"), new File(query.get("name")).getName());
                Files.write(file.toPath(), body);
                logs.put(file.getName(), body);
                answer(exchange, 200, new JSONObject().put("code", 0).put("stored", file.getAbsolutePath()));
            } else {
                error(exchange, 404, "no such endpoint: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (JSONException e) {
            error(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void machines(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String sign = query.remove("sign");
        if (sign == null || !query.keySet().containsAll(List.of("activityId", "userId", "timestamp"))) {
            error(exchange, 400, "missing parameter: activityId, userId, timestamp and sign are needed");
            return;
        }
        JSONObject activity = activities.get(query.get("activityId"));
        if (activity == null) {
            error(exchange, 404, "unknown activity " + query.get("activityId"));
            return;
        }
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet())
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        if (!md5(plain + activity.getString("secretKey")).equals(sign)) {
            error(exchange, 403, "signature mismatch");
            return;
        }
        if (!activity.getString("userId").equals(query.get("userId"))) {
            error(exchange, 403, "activity " + activity.getString("id") + " is not this user's");
            return;
        }
        answer(exchange, 200, new JSONObject().put("activityId", activity.getString("id"))
                .put("liveStatus", activity.getInt("liveStatus")).put("lives", activity.getJSONArray("positions")));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        try {
            answer(exchange, code, new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
