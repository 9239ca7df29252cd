/*
 * Stand-in for the app's PHP back end, which cannot be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) that keeps its state in memory, seeded from stubs/server/seed.json, and
 * answers the requests the app makes, in the JSON shapes the app parses, computing every answer from
 * that state. Messages it would send by SMS or e-mail go to an outbox (GET /__outbox?to=...) and
 * to standard output; POST /__unavailable?page=PATH makes that page answer 503 (a server that is
 * down) and POST /__reset restores the seed state.
 *
 * Start it alone: mvn -q test-compile exec:java   (port 8642, or -Dexec.args="PORT SEEDFILE")
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path seedFile;
    private HttpServer http;

    private JSONObject state;
    private Map<String, byte[]> images;
    private JSONArray outbox;
    private Set<String> unavailable;
    private int nextUserId;

    public BackendServer(Path seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED);
        new BackendServer(seed).start(port);
        System.out.println("Back end stand-in answering on http://localhost:" + port + "/");
    }

    /**
     * Starts the server on the default port unless one already answers there in this process.
     */
    public static synchronized void startOnce() throws IOException {
        if (System.getProperty("ooha.backend.running") != null) {
            return;
        }
        try {
            new BackendServer(Paths.get(DEFAULT_SEED)).start(DEFAULT_PORT);
        } catch (BindException e) {
            // another copy of this class, loaded by another class loader, already serves the port
        }
        System.setProperty("ooha.backend.running", "yes");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    private synchronized void reset() throws IOException {
        try {
            state = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedFile, e);
        }
        images = new HashMap<>();
        outbox = new JSONArray();
        unavailable = new HashSet<>();
        nextUserId = 2000;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Request {
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange exchange;

        String q(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JSONObject json) {
            return json(200, json);
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.body = exchange.getRequestBody().readAllBytes();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Request r) throws Exception {
        if (unavailable.contains(path)) {
            return new Reply(503, "text/plain", "Unavailable".getBytes(StandardCharsets.UTF_8));
        }
        switch (path) {
            case "/__unavailable": unavailable.add(r.q("page")); return Reply.json(new JSONObject().put("unavailable", r.q("page")));
            case "/__reset": reset(); return Reply.json(new JSONObject().put("reset", "YES"));
            case "/__outbox": return Reply.json(new JSONObject().put("outbox", outboxFor(r.q("to"))));
            case "/apiv3/login.php": return login(r);
            case "/apiv3/session.php": return session(r);
            case "/apiv3/profile.php": return profile(r);
            case "/apiv3/update_displayname.php": return updateDisplayName(r);
            case "/apiv3/update_password.php": return updatePassword(r);
            case "/apiv3/delete_account.php": return deleteAccount(r);
            case "/apiv3/upload_image.php": return uploadImage(r);
            case "/apiv3/update_profile_photo.php": return updateProfilePhoto(r);
            case "/apiv3/profile_photo.php": return profilePhoto(r);
            case "/apiv3/set_selected_table.php": return setSelectedTable(r);
            case "/register/register_v2.php": return register(r);
            case "/register/sms_verify.php": return smsVerify(r);
            case "/register/resend_sms.php": return resendSms(r);
            case "/register/forgot_passwordv2.php": return forgotPassword(r);
            case "/register/forgot_username.php": return forgotUsername(r);
            case "/print_bill_receipt.php": return printBill(r);
            case "/receipt_order_print.php": return printOrderItem(r);
            case "/print_daily_summary.php": return printDailySummary(r);
            case "/spay/api.php": return spay(r);
            default:
                return new Reply(404, "text/plain", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {"key": [{...}]}: the shape of most of the app's answers. */
    private static Reply answer(String key, JSONObject entry) throws JSONException {
        return Reply.json(new JSONObject().put(key, new JSONArray().put(entry)));
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    // ------------------------------------------------------------------ state look-ups

    private JSONObject find(String table, String field, String value) throws JSONException {
        JSONArray rows = state.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!value.isEmpty() && value.equals(row.optString(field))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The active user whose id is u and who holds one of the given session tokens (a user holds one
     * for each login, on each device), or null.
     */
    private JSONObject sessionUser(String userId, String... tokens) throws JSONException {
        JSONObject user = find("users", "id", userId);
        if (user == null || user.optBoolean("pending")) {
            return null;
        }
        for (String token : tokens) {
            if (holds(user, token)) {
                return user;
            }
        }
        return null;
    }

    private static boolean holds(JSONObject user, String token) throws JSONException {
        JSONArray sessions = user.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            if (sessions.getString(i).equals(token)) {
                return true;
            }
        }
        return false;
    }

    private void send(String to, String text) throws JSONException {
        outbox.put(new JSONObject().put("to", to).put("text", text));
        System.out.println("[outbox] to " + to + ": " + text);
    }

    private JSONArray outboxFor(String to) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < outbox.length(); i++) {
            if (to.isEmpty() || outbox.getJSONObject(i).getString("to").equals(to)) {
                found.put(outbox.getJSONObject(i));
            }
        }
        return found;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static String smsCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static boolean isOwner(JSONObject user) {
        String group = user.optString("group");
        return group.equals("TENANT") || group.equals("OWNER");
    }

    // ------------------------------------------------------------------ account

    private Reply login(Request r) throws Exception {
        JSONObject user = find("users", "username", r.q("u"));
        if (user == null || !user.getString("password").equals(r.q("p"))) {
            return answer("login", status("NO", "Wrong user name or password."));
        }
        if (user.optBoolean("pending")) {
            return answer("login", status("NO", "Please verify your mobile number first."));
        }
        String session = token();
        if (!user.has("sessions")) {
            user.put("sessions", new JSONArray());
        }
        user.getJSONArray("sessions").put(session);
        return answer("login", status("YES", "Welcome back, " + user.getString("full_name") + "!")
                .put("user_id", user.getString("id")).put("session", session));
    }

    private Reply session(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"), r.q("fs"));
        if (user == null) {
            return answer("session", status("NO", "Session expired, please log in again."));
        }
        user.put("device_id", r.q("d")).put("push_token", r.q("t"));
        int badge = 0;
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (isOwner(user) && order.getString("store_id").equals(user.getString("store_id"))
                    && order.getString("status").equals("NEW")) {
                badge++;
            }
        }
        return answer("session", status("YES", "Session valid")
                .put("user_name", user.getString("username"))
                .put("user_fnb_session", holds(user, r.q("s")) ? r.q("s") : r.q("fs"))
                .put("user_group", user.getString("group"))
                .put("store_id", user.getString("store_id"))
                .put("user_fullname", user.getString("full_name"))
                .put("order_badge_count", String.valueOf(badge)));
    }

    private Reply profile(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("profile", status("NO", "You are not logged in."));
        }
        return answer("profile", status("YES", "Profile found")
                .put("user_name", user.getString("username"))
                .put("full_name", user.getString("full_name"))
                .put("cover_photo", user.optString("photo"))
                .put("email", user.getString("email"))
                .put("stall_owner", isOwner(user) ? "YES" : "NO")
                .put("store_id", user.getString("store_id"))
                .put("user_group", user.getString("group")));
    }

    private Reply updateDisplayName(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("update_displayname", status("NO", "You are not logged in."));
        }
        String name = r.q("n").trim();
        if (name.isEmpty()) {
            return answer("update_displayname", status("NO", "Display name cannot be empty."));
        }
        user.put("full_name", name);
        return answer("update_displayname", status("YES", "Display name updated."));
    }

    private Reply updatePassword(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("reset_password", status("NO", "You are not logged in."));
        }
        String password = r.q("p");
        if (!password.matches("[0-9a-f]{32}")) {
            return answer("reset_password", status("NO", "The password was not sent correctly."));
        }
        if (password.equals(md5(""))) {
            return answer("reset_password", status("NO", "Password cannot be empty."));
        }
        user.put("password", password);
        return answer("reset_password", status("YES", "Password updated."));
    }

    private Reply deleteAccount(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("deletion", status("NO", "You are not logged in."));
        }
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i) == user) {
                users.remove(i);
                break;
            }
        }
        return answer("deletion", status("YES", "Account deleted."));
    }

    // ------------------------------------------------------------------ profile photo

    private Reply uploadImage(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        JSONObject reply = new JSONObject().put("login", new JSONArray().put(status(user == null ? "NO" : "YES", "")));
        byte[] image = user == null ? null : multipartFile(r);
        if (image == null) {
            return Reply.json(reply.put("photo", new JSONArray().put(status("FAILED", "No image received."))));
        }
        String key = token();
        images.put(key, image);
        return Reply.json(reply.put("photo", new JSONArray().put(status("SENT", "Image received.").put("img_key", key))));
    }

    /** The bytes of the first part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(Request r) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int start = indexOf(body, boundary, 0);
        if (start < 0) {
            return null;
        }
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headersEnd < 0) {
            return null;
        }
        int dataStart = headersEnd + 4;
        int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        if (end <= dataStart) {
            return null;
        }
        byte[] data = new byte[end - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        return data;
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

    private Reply updateProfilePhoto(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("profile_update", status("NO", "You are not logged in."));
        }
        if (!images.containsKey(r.q("i"))) {
            return answer("profile_update", status("NO", "No uploaded photo has that key."));
        }
        user.put("photo", r.q("i"));
        return answer("profile_update", status("YES", "Profile photo updated."));
    }

    private Reply profilePhoto(Request r) {
        byte[] image = images.get(r.q("key"));
        if (image == null) {
            return new Reply(404, "text/plain", "No such photo".getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "image/jpeg", image);
    }

    // ------------------------------------------------------------------ tables

    private Reply setSelectedTable(Request r) throws Exception {
        JSONObject user = sessionUser(r.q("u"), r.q("s"));
        if (user == null) {
            return answer("set_table", status("NO", "Please log in to select a table.").put("store_id", ""));
        }
        JSONArray stores = state.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONArray tables = stores.getJSONObject(i).getJSONArray("tables");
            for (int t = 0; t < tables.length(); t++) {
                JSONObject table = tables.getJSONObject(t);
                if (table.getString("code").equals(r.q("table"))) {
                    user.put("table_code", table.getString("code"));
                    return answer("set_table", status("YES", table.getString("table_no"))
                            .put("store_id", stores.getJSONObject(i).getString("id")));
                }
            }
        }
        return answer("set_table", status("NO", "This QR code is not a table of any shop.").put("store_id", ""));
    }

    // ------------------------------------------------------------------ registration

    private Reply register(Request r) throws Exception {
        String username = r.q("u").trim();
        String mobile = r.q("m").trim();
        String email = decodeEmail(r.q("e"));
        if (username.isEmpty() || mobile.isEmpty() || r.q("n").trim().isEmpty() || !r.q("p").matches("[0-9a-f]{32}")) {
            return answer("register", status("NO", "Please fill in every field."));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return answer("register", status("NO", "Please enter a valid e-mail address."));
        }
        if (find("users", "username", username) != null) {
            return answer("register", status("NO", "This user name is already taken."));
        }
        if (find("users", "mobile", mobile) != null) {
            return answer("register", status("NO", "This mobile number is already registered."));
        }
        if (find("users", "email", email) != null) {
            return answer("register", status("NO", "This e-mail address is already registered."));
        }
        String code = smsCode();
        state.getJSONArray("users").put(new JSONObject()
                .put("id", String.valueOf(nextUserId++)).put("username", username).put("password", r.q("p"))
                .put("full_name", r.q("n").trim()).put("email", email).put("mobile", mobile)
                .put("group", "CUSTOMER").put("store_id", "").put("pending", true).put("sms_code", code));
        send(mobile, "Your Ooha verification code is " + code);
        return answer("register", status("YES", "Registered, waiting for the verification code."));
    }

    /** The e-mail address the app sends in Base64; as PHP's base64_decode, it skips other characters. */
    private static String decodeEmail(String encoded) {
        try {
            String base64 = encoded.replaceAll("[^A-Za-z0-9+/]", "");
            // Unlike PHP's base64_decode, which returns the decoded bytes as they are, this also
            // trims the decoded text, dropping leading and trailing characters up to U+0020,
            // before it is compared with stored addresses.
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private JSONObject pendingUser(String mobile) throws JSONException {
        JSONObject user = find("users", "mobile", mobile);
        return user != null && user.optBoolean("pending") ? user : null;
    }

    private Reply smsVerify(Request r) throws Exception {
        JSONObject user = pendingUser(r.q("m"));
        if (user == null) {
            return answer("sms_verification", status("NO", "No registration is waiting for this number."));
        }
        if (!user.getString("sms_code").equals(r.q("c").trim())) {
            return answer("sms_verification", status("NO", "Wrong verification code."));
        }
        user.remove("pending");
        user.remove("sms_code");
        return answer("sms_verification", status("YES", "Mobile number verified"));
    }

    private Reply resendSms(Request r) throws Exception {
        JSONObject user = pendingUser(r.q("m"));
        if (user == null) {
            return answer("resend_sms", status("NO", "No registration is waiting for this number."));
        }
        user.put("sms_code", smsCode());
        send(user.getString("mobile"), "Your Ooha verification code is " + user.getString("sms_code"));
        return answer("resend_sms", status("YES", "a new code was sent to " + user.getString("mobile")));
    }

    private Reply forgotPassword(Request r) throws Exception {
        JSONObject user = find("users", "mobile", r.q("m").trim());
        if (user == null || user.optBoolean("pending")) {
            return answer("reset_password", status("NO", "This mobile number is not registered."));
        }
        String password = token().substring(0, 8);
        user.put("password", md5(password));
        send(user.getString("mobile"), "Your new Ooha password is " + password);
        return answer("reset_password", status("YES", "A new password was sent to your mobile number."));
    }

    private Reply forgotUsername(Request r) throws Exception {
        JSONObject user = find("users", "email", decodeEmail(r.q("e")));
        if (user == null || user.optBoolean("pending")) {
            return answer("send_email", status("NO", "This e-mail address is not registered."));
        }
        send(user.getString("email"), "Your Ooha user name is " + user.getString("username"));
        return answer("send_email", status("YES", "Your user name was sent to " + user.getString("email") + "."));
    }

    // ------------------------------------------------------------------ orders and receipts

    private static BigDecimal money(String amount) {
        return amount == null || amount.isEmpty() ? BigDecimal.ZERO : new BigDecimal(amount);
    }

    private static String text(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** quantity x (price + options + add-ons) less the discount. */
    private BigDecimal itemAmount(JSONObject item) throws JSONException {
        BigDecimal unit = money(find("products", "id", item.getString("product_id")).getString("price"));
        for (String extras : new String[]{"option", "add_on"}) {
            JSONArray list = item.getJSONArray(extras);
            for (int i = 0; i < list.length(); i++) {
                JSONObject extra = list.getJSONObject(i);
                unit = unit.add(money(extra.getString("amt")).multiply(money(extra.getString("quan"))));
            }
        }
        return unit.multiply(money(item.getString("quantity"))).subtract(money(item.getString("discount_amount")));
    }

    private static JSONArray printable(JSONArray extras) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < extras.length(); i++) {
            JSONObject extra = extras.getJSONObject(i);
            list.put(new JSONObject().put("name", extra.getString("name")).put("quan", extra.getString("quan"))
                    .put("amt", extra.getString("amt")));
        }
        return list;
    }

    private Reply printBill(Request r) throws Exception {
        JSONObject order = find("orders", "id", r.q("order_id"));
        if (order == null) {
            return Reply.json(404, new JSONObject().put("error", "No such order."));
        }
        JSONObject store = find("stores", "id", order.getString("store_id"));
        JSONArray items = new JSONArray();
        BigDecimal itemTotal = BigDecimal.ZERO;
        JSONArray orderItems = order.getJSONArray("items");
        for (int i = 0; i < orderItems.length(); i++) {
            JSONObject item = orderItems.getJSONObject(i);
            BigDecimal amount = itemAmount(item);
            itemTotal = itemTotal.add(amount);
            items.put(new JSONObject()
                    .put("product", find("products", "id", item.getString("product_id")).getString("name"))
                    .put("quantity", item.getString("quantity"))
                    .put("amount", text(amount))
                    .put("option", printable(item.getJSONArray("option")))
                    .put("add_on", printable(item.getJSONArray("add_on")))
                    .put("remark", item.getString("remark"))
                    .put("special_remark", item.getString("special_remark"))
                    .put("discount_amount", item.getString("discount_amount")));
        }
        BigDecimal sst = store.getString("sst_reg_no").isEmpty() ? BigDecimal.ZERO
                : itemTotal.multiply(money(store.getString("sst_rate"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        BigDecimal exact = itemTotal.add(sst);
        // cash is rounded to the nearest 5 sen
        BigDecimal total = exact.multiply(new BigDecimal(20)).setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(20), 2, RoundingMode.UNNECESSARY);
        BigDecimal cash = money(order.getString("cash_received"));
        JSONObject info = new JSONObject()
                .put("store_name", store.getString("name"))
                .put("sst_reg_no", store.getString("sst_reg_no"))
                .put("id", order.getString("id"))
                .put("order_date", order.getString("order_date"))
                .put("table_no", order.getString("table_no"))
                .put("payment_mode", order.getString("payment_mode"))
                .put("cash_received", text(cash))
                .put("cash_balance", text(cash.signum() == 0 ? BigDecimal.ZERO : cash.subtract(total)))
                .put("payment_date", order.getString("payment_date"))
                .put("item_amount", text(itemTotal))
                .put("sst_amount", text(sst))
                .put("rounding_amount", text(total.subtract(exact)))
                .put("total_amount", text(total));
        return Reply.json(new JSONObject().put("order_info", info).put("order_item", items));
    }

    /** One item of an order as a kitchen ticket; with redeem_id, one redemption of a package. */
    private Reply printOrderItem(Request r) throws Exception {
        JSONObject order = find("orders", "id", r.q("order_id"));
        JSONObject item = order == null ? null : findIn(order.getJSONArray("items"), r.q("item_id"));
        if (item == null) {
            return Reply.json(404, new JSONObject().put("error", "No such order item."));
        }
        JSONObject product = find("products", "id", item.getString("product_id"));
        if (!r.q("category_id").isEmpty() && !r.q("category_id").equals(product.getString("category_id"))) {
            return Reply.json(404, new JSONObject().put("error", "The item is not in that category."));
        }
        String selection = "";
        String quantity = item.getString("quantity");
        if (!r.q("redeem_id").isEmpty()) {
            JSONObject redemption = item.has("redemptions") ? findIn(item.getJSONArray("redemptions"), r.q("redeem_id")) : null;
            if (redemption == null) {
                return Reply.json(404, new JSONObject().put("error", "No such redemption."));
            }
            selection = redemption.getString("selection");
            quantity = redemption.getString("quantity");
        }
        JSONObject store = find("stores", "id", order.getString("store_id"));
        JSONObject customer = find("users", "id", order.getString("user_id"));
        JSONObject info = new JSONObject()
                .put("store_name", store.getString("name"))
                .put("id", order.getString("id"))
                .put("name", customer == null ? "" : customer.getString("full_name"))
                .put("order_date", order.getString("order_date"))
                .put("pickup_date", order.getString("pickup_date"))
                .put("pickup_time", order.getString("pickup_time"))
                .put("delivery_date", order.getString("delivery_date"))
                .put("delivery_time", order.getString("delivery_time"))
                .put("car_plate", order.getString("car_plate"))
                .put("table_no", order.getString("table_no"))
                .put("order_mode", order.getString("order_mode"))
                .put("payment_mode", order.getString("payment_mode"))
                .put("order_package", order.getString("order_package"));
        JSONObject ticket = new JSONObject()
                .put("id", item.getString("id"))
                .put("order_type", item.getString("order_type"))
                .put("product", product.getString("name"))
                .put("product_selection", selection)
                .put("quantity", quantity)
                .put("amount", text(itemAmount(item)))
                .put("option", printable(item.getJSONArray("option")))
                .put("add_on", printable(item.getJSONArray("add_on")))
                .put("remark", item.getString("remark"))
                .put("special_remark", item.getString("special_remark"));
        return Reply.json(new JSONObject().put("order_info", info).put("order_item", ticket));
    }

    private static JSONObject findIn(JSONArray rows, String id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean matches(String filter, String value) {
        return filter.isEmpty() || filter.equalsIgnoreCase("ALL") || filter.equalsIgnoreCase(value);
    }

    private Reply printDailySummary(Request r) throws Exception {
        Map<String, Map<String, BigDecimal[]>> categories = new LinkedHashMap<>();
        BigDecimal totalQuantity = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        JSONArray orders = state.getJSONArray("orders");
        for (int o = 0; o < orders.length(); o++) {
            JSONObject order = orders.getJSONObject(o);
            if (!order.getString("store_id").equals(r.q("store_id"))
                    || !order.getString("order_date").startsWith(r.q("order_date"))
                    || !matches(r.q("order_mode"), order.getString("order_mode"))
                    || !matches(r.q("order_status"), order.getString("status"))
                    || !matches(r.q("payment_mode"), order.getString("payment_mode"))) {
                continue;
            }
            JSONArray items = order.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject product = find("products", "id", item.getString("product_id"));
                BigDecimal quantity = money(item.getString("quantity"));
                BigDecimal amount = itemAmount(item);
                BigDecimal[] sums = categories.computeIfAbsent(product.getString("category"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(product.getString("name"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(quantity);
                sums[1] = sums[1].add(amount);
                totalQuantity = totalQuantity.add(quantity);
                totalAmount = totalAmount.add(amount);
            }
        }
        JSONArray summary = new JSONArray();
        for (Map.Entry<String, Map<String, BigDecimal[]>> category : categories.entrySet()) {
            JSONArray products = new JSONArray();
            for (Map.Entry<String, BigDecimal[]> product : category.getValue().entrySet()) {
                products.put(new JSONObject().put("name", product.getKey())
                        .put("quantity", product.getValue()[0].stripTrailingZeros().toPlainString())
                        .put("amount", text(product.getValue()[1])));
            }
            summary.put(new JSONObject().put("category", category.getKey()).put("product", products));
        }
        return Reply.json(new JSONObject()
                .put("date", r.q("order_date"))
                .put("summary", summary)
                .put("payment_mode", r.q("payment_mode").isEmpty() ? "ALL" : r.q("payment_mode"))
                .put("total_quantity", totalQuantity.stripTrailingZeros().toPlainString())
                .put("total_amount", text(totalAmount)));
    }

    // ------------------------------------------------------------------ wallet payment

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    /** True when the Authorization header is the app's id encrypted under its secret (see Crypto). */
    private boolean authorized(Request r) throws Exception {
        String appId = r.exchange.getRequestHeaders().getFirst("Api-Key");
        String auth = r.exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject app = appId == null ? null : find("spay_apps", "app_id", appId);
        if (app == null || auth == null) {
            return false;
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, app.getString("secret"), app.getString("secret"))
                    .doFinal(Base64.getDecoder().decode(auth));
            return new String(plain, StandardCharsets.UTF_8).equals(appId);
        } catch (Exception e) {
            return false;
        }
    }

    private static Reply spayError(String code, String message) throws JSONException {
        return Reply.json(new JSONObject().put("code", code).put("msg", message));
    }

    private Reply spay(Request r) throws Exception {
        if (!authorized(r)) {
            return Reply.json(401, new JSONObject().put("code", "unauthorized").put("msg", "Wrong API key or secret."));
        }
        JSONObject call = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        JSONObject param = call.getJSONObject("param");
        String walletKey = state.getString("wallet_key");
        if (call.getString("action").equals("add")) {
            JSONObject order = find("orders", "order_no", param.getString("order_no"));
            JSONObject store = find("stores", "mer_uid", param.getString("mer_uid"));
            if (order == null || store == null || !order.getString("store_id").equals(store.getString("id"))) {
                return spayError("order_not_found", "No such order for this merchant.");
            }
            JSONObject request = new JSONObject().put("order_id", order.getString("id"))
                    .put("merOrderNo", order.getString("order_no")).put("merUid", param.getString("mer_uid"))
                    .put("orderAmt", param.getString("pay_amount")).put("description", param.getString("description"));
            String encData = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, walletKey, walletKey)
                    .doFinal(request.toString().getBytes(StandardCharsets.UTF_8)));
            return Reply.json(new JSONObject().put("result", new JSONObject().put("enc_data", encData)
                    .put("order_id", order.getString("id")).put("order_no", order.getString("order_no"))));
        }
        if (call.getString("action").equals("sarawakpay_decrypt")) {
            // The wallet hands back the request it was given once the customer has paid it.
            JSONObject paid;
            try {
                paid = new JSONObject(new String(cipher(Cipher.DECRYPT_MODE, walletKey, walletKey)
                        .doFinal(Base64.getDecoder().decode(param.getString("enc_data"))), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return spayError("payment_failed", "The payment was not completed.");
            }
            if (!paid.getString("merUid").equals(param.getString("mer_uid"))
                    || money(paid.getString("orderAmt")).compareTo(money(param.getString("pay_amount"))) != 0) {
                return spayError("payment_failed", "The payment does not match the order.");
            }
            JSONObject order = find("orders", "id", paid.getString("order_id"));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            order.put("status", "PAID").put("payment_mode", "SARAWAKPAY").put("payment_date", now);
            paid.remove("order_id");
            paid.put("tranStatus", "success").put("tranDate", now);
            return Reply.json(new JSONObject().put("result", new JSONObject().put("pay_status", "success").put("spay_result", paid)));
        }
        return spayError("unknown_action", "Unknown action " + call.getString("action"));
    }
}
