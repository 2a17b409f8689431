/*
 * Stand-in for the Quavinor cloud server (the real one can't be had here): a small local HTTP server
 * on 127.0.0.1 that keeps accounts, profiles, posted sensor data and nutrition in memory and answers
 * from what it received. Model documents (latest, pulse, cardio, ...) are served only after someone
 * stores them with PUT or put(path, json). Every request is logged as "METHOD path body".
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CloudStub {

    private static final Set<String> KEPT = Set.of(
            "/api/sync", "/v1/models/analyze", "/v1/models/ecg", "/v1/models/crash", "/v1/models/debug");
    private static final Set<String> POSTS = Set.of(
            "/auth/register", "/api/login", "/api/profile", "/v1/models/nutrition", "/v1/models/nutrition_text");
    private static final Pattern TODAY = Pattern.compile("/v1/models/([^/]+)/nutrition/today");
    /** "150 г" -> 150 and "г"; used for the amount and kcal fields. */
    private static final Pattern LEADING_NUMBER = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(.*)", Pattern.DOTALL);
    /** "150 г гречки" -> 150, "г", "гречки"; used for the pieces of nutrition_text. */
    private static final Pattern TEXT_ITEM = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(\\S*)\\s*(.*)", Pattern.DOTALL);
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private static final class Account {
        String password, deviceKey, bandMac;
        JSONObject profile = new JSONObject();
    }

    private record Food(LocalDate day, JSONObject json) {}

    private record Reply(int code, String body) {}

    private static final Reply OK = new Reply(200, "{\"ok\":true}");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    // All state below is guarded by "this".
    private final List<String> log = new ArrayList<>();
    private final Map<String, List<JSONObject>> receivedByPath = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();   // lower-case email -> account
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, List<Food>> nutrition = new HashMap<>(); // device key -> items, in order
    private final Map<String, String> documents = new HashMap<>();     // raw path -> JSON text

    private CloudStub(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static CloudStub start(int port) {
        try {
            return new CloudStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        CloudStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Quavinor cloud stub listening on " + stub.url() + " (requests: " + stub.url() + "/stub/log)");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(receivedByPath.getOrDefault(path, List.of()));
    }

    public synchronized void put(String path, String json) {
        if (!storeDocument(path, json)) throw new IllegalArgumentException("not JSON: " + json);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        synchronized (this) {
            log.add(method + " " + path + (body.isEmpty() ? "" : " " + body.replaceAll("\\s*\\R\\s*", " ")));
            try {
                reply = route(method, path, body, ex.getRequestHeaders().getFirst("Authorization"));
            } catch (JSONException | RuntimeException e) {
                reply = fail(500, String.valueOf(e));
            }
        }
        send(ex, reply);
    }

    private Reply route(String method, String path, String body, String auth) throws JSONException {
        if (method.equals("PUT")) return storeDocument(path, body) ? OK : fail(400, "тело должно быть JSON");
        if (method.equals("GET")) {
            if (path.equals("/stub/log")) return ok(new JSONObject().put("requests", new JSONArray(log)));
            if (path.equals("/api/profile")) {
                Account a = account(auth);
                return a == null ? fail(401, "Требуется вход") : ok(new JSONObject().put("profile", a.profile));
            }
            Matcher m = TODAY.matcher(path);
            if (m.matches()) return ok(nutritionToday(URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8)));
            String doc = documents.get(path);
            return doc != null ? new Reply(200, doc) : fail(404, "not found");
        }
        // The mail service is not rebuilt here: forgot/resend only say they were accepted.
        if (method.equals("POST") && (path.equals("/auth/forgot") || path.equals("/auth/resend"))) return OK;
        if (!method.equals("POST") || !(POSTS.contains(path) || KEPT.contains(path))) return fail(404, "not found");
        JSONObject in = object(body);
        if (in == null) return fail(400, "тело должно быть JSON-объектом");
        return switch (path) {
            case "/auth/register" -> register(in);
            case "/api/login" -> login(in);
            case "/api/profile" -> saveProfile(account(auth), in);
            case "/v1/models/nutrition" -> addNutrition(in);
            case "/v1/models/nutrition_text" -> addNutritionText(in);
            default -> keep(path, in);
        };
    }

    private Reply register(JSONObject in) throws JSONException {
        String email = text(in, "email").toLowerCase(Locale.ROOT);
        String password = in.isNull("password") ? "" : in.optString("password");
        if (email.isEmpty() || password.isEmpty()) return fail(400, "Нужны email и пароль");
        if (accounts.containsKey(email)) return fail(409, "Этот email уже зарегистрирован");
        // A new account has no profile yet: the app's onboarding makes it and posts /api/profile.
        Account a = new Account();
        a.password = password;
        a.deviceKey = "dk-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        accounts.put(email, a);
        return ok(session(a));
    }

    private Reply login(JSONObject in) throws JSONException {
        Account a = accounts.get(text(in, "email").toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(in.optString("password"))) return fail(401, "Неверный email или пароль");
        return ok(session(a)
                .put("profile", a.profile.length() == 0 ? JSONObject.NULL : new JSONObject(a.profile.toString()))
                .put("band_mac", a.bandMac == null ? JSONObject.NULL : a.bandMac));
    }

    private JSONObject session(Account a) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        // No mail is sent here, so every account counts as verified.
        return new JSONObject().put("token", token).put("device_key", a.deviceKey).put("email_verified", true);
    }

    private Account account(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return tokens.get(auth.substring("Bearer ".length()).trim());
    }

    private Reply saveProfile(Account a, JSONObject profile) throws JSONException {
        if (a == null) return fail(401, "Требуется вход");
        a.profile = profile;
        if (profile.has("bandMac")) a.bandMac = profile.isNull("bandMac") ? null : profile.optString("bandMac");
        return OK;
    }

    /** Keeps a sensor/crash/debug post (it names its device) per path, then answers from its content. */
    private Reply keep(String path, JSONObject in) throws JSONException {
        String device = text(in, path.equals("/api/sync") ? "deviceKey" : "device_key");
        receivedByPath.computeIfAbsent(path, k -> new ArrayList<>()).add(in);
        // The account whose device syncs learns the band it names, and login returns it.
        if (path.equals("/api/sync") && in.has("bandMac"))
            for (Account a : accounts.values()) if (device.equals(a.deviceKey)) a.bandMac = in.optString("bandMac");
        if (path.equals("/v1/models/ecg")) {
            return ok(new JSONObject().put("stored", true).put("device_key", device)
                    .put("samples", length(in.optJSONArray("ecg")))
                    .put("fs", in.isNull("fs") ? JSONObject.NULL : in.opt("fs")));
        }
        if (path.equals("/v1/models/analyze")) {
            return ok(new JSONObject().put("stored", true).put("samples", length(in.optJSONArray("ppg"))));
        }
        return OK;
    }

    private Reply addNutrition(JSONObject in) throws JSONException {
        String device = text(in, "device_key");
        String item = text(in, "item");
        if (device.isEmpty() || item.isEmpty()) return fail(400, "Нужны device_key и item");
        String amountText = text(in, "amount");
        Matcher amount = LEADING_NUMBER.matcher(amountText);
        Matcher kcal = LEADING_NUMBER.matcher(text(in, "kcal"));
        JSONObject food = addFood(device, item,
                amount.matches() ? number(amount.group(1)) : null,
                amount.matches() ? amount.group(2).trim() : amountText,
                kcal.matches() ? (int) Math.round(number(kcal.group(1)).doubleValue()) : null);
        return ok(new JSONObject().put("ok", true).put("item", food));
    }

    private Reply addNutritionText(JSONObject in) throws JSONException {
        String device = text(in, "device_key");
        String text = text(in, "text");
        if (device.isEmpty() || text.isEmpty()) return fail(400, "Нужны device_key и text");
        int added = 0;
        for (String piece : text.split("[,;]")) {
            piece = piece.trim();
            if (piece.isEmpty()) continue;
            Matcher m = TEXT_ITEM.matcher(piece);
            if (m.matches() && !m.group(3).isEmpty()) {
                addFood(device, m.group(3), number(m.group(1)), m.group(2), null);   // "150 г гречки"
            } else if (m.matches() && !m.group(2).isEmpty()) {
                addFood(device, m.group(2), number(m.group(1)), "", null);           // "2 яйца": no unit
            } else {
                addFood(device, piece, null, "", null);
            }
            added++;
        }
        return ok(new JSONObject().put("ok", true).put("added", added));
    }

    private JSONObject addFood(String device, String item, Number amount, String unit, Integer kcal) throws JSONException {
        JSONObject food = new JSONObject()
                .put("time", LocalTime.now().format(HH_MM))
                .put("item", item)
                .put("amount", amount == null ? JSONObject.NULL : amount)
                .put("unit", unit)
                .put("kcal", kcal == null ? JSONObject.NULL : kcal);
        nutrition.computeIfAbsent(device, k -> new ArrayList<>()).add(new Food(LocalDate.now(), food));
        return food;
    }

    private JSONObject nutritionToday(String device) throws JSONException {
        LocalDate today = LocalDate.now();
        JSONArray items = new JSONArray();
        int total = 0;
        for (Food f : nutrition.getOrDefault(device, List.of())) {
            if (!f.day().equals(today)) continue;
            items.put(f.json());
            if (!f.json().isNull("kcal")) total += f.json().optInt("kcal");
        }
        return new JSONObject().put("total_kcal", total).put("items", items);
    }

    /** Keeps the text exactly as sent, provided it is a JSON object or array. */
    private boolean storeDocument(String path, String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if (!(value instanceof JSONObject || value instanceof JSONArray)) return false;
        } catch (JSONException e) {
            return false;
        }
        documents.put(path, json);
        return true;
    }

    private static JSONObject object(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The field as trimmed text; "" when it is missing or JSON null (numbers come back as text). */
    private static String text(JSONObject in, String key) {
        return in.isNull(key) ? "" : in.optString(key).trim();
    }

    private static Number number(String digits) {
        double d = Double.parseDouble(digits.replace(',', '.'));
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
    }

    private static int length(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    private static Reply ok(JSONObject json) {
        return new Reply(200, json.toString());
    }

    private static Reply fail(int code, String error) {
        return new Reply(code, "{\"error\":" + JSONObject.quote(error) + "}");
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
