/*
 * A stand-in for the app's API server, for tests and local runs; it is not the real service.
 *
 * It answers the HTTP endpoints the app calls, doing real work on seed data read at start from the
 * tab-separated files in stubs/server/data (or the folder named by the system property
 * "stubserver.data"). Everything the app changes (accounts, sessions, wishlists, reports,
 * suggestions) lives in memory, per started instance. Plain JDK only: com.sun.net.httpserver.
 */
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Web.arr;
import static stubserver.Web.esc;
import static stubserver.Web.obj;
import static stubserver.Web.q;
import static stubserver.Web.row;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class ApiServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final int PAGE_SIZE = 20;
    private static final int ARTICLE_LIMIT = 10;
    private static final String[] FLAVOURS = {"flavour_delicate_to_complex", "flavour_dry_to_sweet",
            "flavour_light_to_rich", "flavour_peated_to_unpeated"};
    private static byte[] placeholderPng;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final SecureRandom random = new SecureRandom();

    // Tables from the seed data; each row is column name -> text.
    private final List<Map<String, String>> countries, sources, articles, distilleries, expressions,
            accounts, reviews, wishlist;
    private final List<Map<String, String>> suggestions = new ArrayList<>();
    private final Set<String> reported = new HashSet<>();   // review ids
    private final Map<String, String> sessions = new HashMap<>(); // token -> account id

    /** An answer to send back. */
    private record Resp(int code, String type, byte[] body, String cookie) {
        Resp(int code, String type, String body) {
            this(code, type, body.getBytes(UTF_8), null);
        }

        Resp withCookie(String c) {
            return new Resp(code, type, body, c);
        }
    }

    private ApiServer(int port) throws IOException {
        Path dir = Path.of(System.getProperty("stubserver.data", "stubs/server/data"));
        if (!Files.isDirectory(dir)) throw new IOException("Seed data folder not found: " + dir.toAbsolutePath());
        countries = Web.readTsv(dir.resolve("countries.tsv"));
        sources = Web.readTsv(dir.resolve("sources.tsv"));
        articles = Web.readTsv(dir.resolve("articles.tsv"));
        distilleries = Web.readTsv(dir.resolve("distilleries.tsv"));
        expressions = Web.readTsv(dir.resolve("expressions.tsv"));
        accounts = Web.readTsv(dir.resolve("accounts.tsv"));
        reviews = Web.readTsv(dir.resolve("reviews.tsv"));
        wishlist = Web.readTsv(dir.resolve("wishlist.tsv"));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String self = "127.0.0.1:" + http.getAddress().getPort();
        base = "http://" + self + "/";
        for (Map<String, String> c : countries) c.put("local_fqdn", c.get("local_fqdn").replace("SELF", self));
        for (Map<String, String> src : sources) src.put("url", base + "sources/" + src.get("id"));
        for (Map<String, String> a : articles) a.put("url", base + "articles/" + a.get("id"));
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server with fresh seed data on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join(); // run until killed
    }

    // ---- read-only views for tests ----

    /** Each stored suggestion's form fields, plus email, file_name, file_type and file_bytes ("0" if none). */
    public synchronized List<Map<String, String>> suggestions() {
        return copy(suggestions);
    }

    public synchronized boolean isReported(int reviewId) {
        return reported.contains(String.valueOf(reviewId));
    }

    /** The account's wishlist rows (id, user_id, expression_id, created_at, notes); empty if unknown. */
    public synchronized List<Map<String, String>> wishlistOf(String email) {
        Map<String, String> a = accountByEmail(email);
        return a == null ? List.of() : copy(filter(wishlist, w -> w.get("user_id").equals(a.get("id"))));
    }

    /** The account's current password, or null if there is no such account. */
    public synchronized String passwordOf(String email) {
        Map<String, String> a = accountByEmail(email);
        return a == null ? null : a.get("password");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        Resp r;
        try {
            String target = ex.getRequestURI().toString(); // not getPath(): "//v1/.." would parse as a host
            int qm = target.indexOf('?');
            String rawPath = (qm < 0 ? target : target.substring(0, qm)).replaceFirst("^[a-zA-Z]+://[^/]*", "");
            String path = Web.decode(rawPath.replace("+", "%2B")).replaceAll("/{2,}", "/").replaceFirst("^/", "");
            Map<String, String> p = Web.parseForm(qm < 0 ? null : target.substring(qm + 1));
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            Web.Part file = null;
            if (type.startsWith("multipart/form-data")) {
                for (Web.Part part : Web.parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"))) {
                    if (part.filename() == null) p.put(part.name(), new String(part.data(), UTF_8));
                    else if (file == null || part.name().equals("file")) file = part;
                }
            } else if (body.length > 0 && (type.isEmpty() || type.contains("x-www-form-urlencoded"))) {
                p.putAll(Web.parseForm(new String(body, UTF_8)));
            }
            String token = cookie(ex, "session");
            synchronized (this) {
                r = route(method.equals("HEAD") ? "GET" : method, path, p, file, token);
            }
        } catch (IllegalArgumentException e) {
            r = error(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            r = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie());
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(r.code(), -1);
        } else {
            ex.sendResponseHeaders(r.code(), r.body().length);
            ex.getResponseBody().write(r.body());
        }
        ex.close();
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                int i = c.indexOf('=');
                if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
            }
        }
        return null;
    }

    private static Resp ok(String json) {
        return new Resp(200, JSON, json);
    }

    private static Resp status(String status, String msg) {
        return ok(msg == null ? obj("status", q(status)) : obj("status", q(status), "msg", q(msg)));
    }

    private static Resp error(int code, String msg) {
        return new Resp(code, JSON, obj("status", q("ERROR"), "msg", q(msg)));
    }

    private static Resp notFound() {
        return error(404, "Not found");
    }

    private Resp route(String m, String path, Map<String, String> p, Web.Part file, String token) {
        if (path.startsWith("v1/")) {
            String api = path.substring(3).replaceFirst("/$", "").replaceFirst("\\.json$", "");
            return api(m, api.split("/"), p, file, token);
        }
        if (path.startsWith("images/") && path.endsWith(".png")) return new Resp(200, "image/png", png(), null);
        String page = path.replaceFirst("/$", "");
        String[] s = page.split("/");
        switch (page) {
            case "":
                return new Resp(200, HTML, html("Whisky feed stand-in server", "<p>API under v1/</p>"));
            case "the-balvenie":
                return new Resp(200, HTML, html("The Balvenie", "<p>A distillery page, served by the stand-in.</p>"));
            case "our-range": {
                StringBuilder b = new StringBuilder("<ul>");
                for (Map<String, String> e : filter(expressions, e -> "1".equals(e.get("featured"))))
                    b.append("<li>").append(esc(e.get("name") + " " + e.get("variant"))).append("</li>");
                return new Resp(200, HTML, html("Our Range", b.append("</ul>").toString()));
            }
            case "pages/more":
                return new Resp(200, HTML, html("More", "<p>More information.</p>"));
            default:
        }
        if (s.length == 2 && s[0].equals("sources") && byId(sources, s[1]) != null) {
            Map<String, String> src = byId(sources, s[1]);
            return new Resp(200, HTML, html(src.get("name"), "<p>" + esc(src.get("bio")) + "</p>"));
        }
        if (s.length == 2 && s[0].equals("articles") && byId(articles, s[1]) != null) {
            Map<String, String> a = byId(articles, s[1]);
            return new Resp(200, HTML, html(a.get("title"), "<p><em>" + a.get("created_at") + "</em></p>" + a.get("body")));
        }
        return notFound();
    }

    /** A small HTML page with one ordinary link and one mailto link carrying "&subject=". */
    private String html(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h1>" + esc(title) + "</h1>" + content
                + "<p><a href=\"" + base + "pages/more\">More information</a></p>"
                + "<p><a href=\"mailto:info@example.com&subject=Hello%20there\">Email us</a></p>"
                + "</body></html>";
    }

    private static synchronized byte[] png() {
        if (placeholderPng == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, 0xB06A2C); // amber
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            placeholderPng = out.toByteArray();
        }
        return placeholderPng;
    }

    // ---- the API (paths without "v1/" and ".json") ----

    private Resp api(String m, String[] s, Map<String, String> p, Web.Part file, String token) {
        String accountId = token == null ? null : sessions.get(token);
        Map<String, String> me = accountId == null ? null : byId(accounts, accountId);
        switch (s[0]) {
            case "countries":
                if (s.length == 1) return ok(list(countries, c -> row(c, "#id", "country_code", "local_fqdn", "name")));
                break;
            case "distilleries":
                if (s.length == 1) return ok(list(distilleries, d -> row(d, "#id", "country_code", "name")));
                break;
            case "news":
                if (s.length == 2 && s[1].equals("sources"))
                    return ok(list(sources, src -> row(src, "#id", "bio", "country_code", "created_at", "name", "url")));
                if (s.length == 2 && s[1].equals("articles")) return articleList(p);
                if (s.length == 3 && s[1].equals("articles")) {
                    Map<String, String> a = byId(articles, s[2]);
                    return a == null ? notFound() : ok(row(a, "#id", "body"));
                }
                break;
            case "expressions":
                return expressions(s, p);
            case "auth":
                if (s.length == 2) return auth(s[1], p, token);
                break;
            case "content":
                if (s.length == 1) return content(p);
                break;
            case "account":
                if (s.length == 1 && m.equals("POST")) return createAccount(p);
                if (me == null) return new Resp(403, TEXT, "Not logged in");
                return account(m, s, p, file, me);
            default:
        }
        return notFound();
    }

    private Resp articleList(Map<String, String> p) {
        Set<String> ids = null; // sourceIDs missing => all sources; present but empty => none
        if (p.containsKey("sourceIDs")) {
            ids = new HashSet<>();
            for (String id : p.get("sourceIDs").split(",")) if (!id.isBlank()) ids.add(id.trim());
        }
        Instant older = null;
        String olderThan = p.getOrDefault("olderThan", "0").trim();
        if (!olderThan.isEmpty() && !olderThan.equals("0")) {
            older = Web.parseDate(olderThan);
            if (older == null) throw new IllegalArgumentException("olderThan is not a date: " + olderThan);
        }
        int limit = has(p, "limit") ? Integer.parseInt(p.get("limit").trim()) : ARTICLE_LIMIT;
        if (limit <= 0) limit = ARTICLE_LIMIT;
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> a : articles) {
            Instant at = Web.parseDate(a.get("created_at"));
            if ((ids == null || ids.contains(a.get("source_id"))) && (older == null || at.isBefore(older))) hits.add(a);
        }
        hits.sort(Comparator.comparing((Map<String, String> a) -> Web.parseDate(a.get("created_at")))
                .thenComparing(a -> Integer.parseInt(a.get("id"))).reversed());
        return ok(list(hits.subList(0, Math.min(limit, hits.size())),
                a -> row(a, "#id", "created_at", "description", "#source_id", "title", "url")));
    }

    private Resp expressions(String[] s, Map<String, String> p) {
        if (s.length == 1) return expressionList(p);
        if (s.length == 4 && s[1].equals("review") && s[3].equals("report")) {
            if (byId(reviews, s[2]) == null) return error(404, "No review with id " + s[2]);
            reported.add(s[2]);
            return status("OK", null);
        }
        Map<String, String> e = byId(expressions, s[1]);
        if (e == null) return notFound();
        if (s.length == 2) return ok(expressionJson(e));
        if (s.length == 3 && s[2].equals("reviews"))
            return ok(list(filter(reviews, r -> r.get("expression_id").equals(e.get("id"))), ApiServer::reviewJson));
        return notFound();
    }

    private Resp expressionList(Map<String, String> p) {
        String search = p.getOrDefault("searchString", "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> e : expressions) {
            Map<String, String> d = byId(distilleries, e.get("distillery_id"));
            String text = e.get("name") + "\n" + e.get("variant") + "\n" + (d == null ? "" : d.get("name"));
            if (!search.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(search)) continue;
            if (hasId(p, "distillery_id") && number(p.get("distillery_id")) != number(e.get("distillery_id"))) continue;
            if (hasId(p, "country_id")) {
                Map<String, String> c = d == null ? null : find(countries, "country_code", d.get("country_code"));
                if (c == null || number(c.get("id")) != number(p.get("country_id"))) continue;
            }
            double age = number(e.get("age"));
            if (has(p, "age_min") && age < number(p.get("age_min"))) continue;
            if (has(p, "age_max") && age > number(p.get("age_max"))) continue;
            if (Arrays.stream(FLAVOURS).allMatch(f -> !has(p, f)
                    || Math.abs(number(e.get(f)) - number(p.get(f))) <= 0.5 + 1e-9)) hits.add(e);
        }
        int offset = has(p, "offset") ? (int) number(p.get("offset")) : 0;
        int limit = has(p, "limit") ? (int) number(p.get("limit")) : 0;
        if (limit <= 0) limit = PAGE_SIZE;
        int from = Math.min(Math.max(offset, 0), hits.size()), to = Math.min(from + limit, hits.size());
        return ok(obj("total", String.valueOf(hits.size()), "items", list(hits.subList(from, to), this::expressionJson)));
    }

    private String expressionJson(Map<String, String> e) {
        return row(e, "#id", "#age", "name", "variant", "description", "?featured", "#rating",
                "#flavour_delicate_to_complex", "#flavour_dry_to_sweet", "#flavour_light_to_rich",
                "#flavour_peated_to_unpeated", "thumbnail_url2x", "featured_image_url2x", "large_image_url2x",
                "description_image_url2x", "updated_at", "#distillery_id");
    }

    private static String reviewJson(Map<String, String> r) {
        return row(r, "#id", "created_at", "body", "#rating", "#flavour_delicate_to_complex", "#flavour_dry_to_sweet",
                "#flavour_light_to_rich", "#flavour_peated_to_unpeated", "#location_latitude", "#location_longtitude",
                "location_name", "photo_url", "#user_id", "member_name", "#expression_id");
    }

    private static String userJson(Map<String, String> a) {
        return row(a, "email", "title", "firstname", "surname", "dob", "country");
    }

    private Resp auth(String action, Map<String, String> p, String token) {
        switch (action) {
            case "login": {
                Map<String, String> a = accountByEmail(p.get("email"));
                if (a == null || !a.get("password").equals(p.get("password")))
                    return status("ERROR", "Invalid email or password");
                return loggedIn(a);
            }
            case "logout":
                if (token != null) sessions.remove(token);
                return status("OK", null).withCookie("session=; Path=/; Max-Age=0");
            case "forgot-password":
                return accountByEmail(p.get("email")) == null
                        ? status("ERROR", "No account with that email address") : status("OK", null);
            default:
                return notFound();
        }
    }

    /** Opens a session for the account: sets the cookie and answers {"status":"OK","user":{...}}. */
    private Resp loggedIn(Map<String, String> a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, a.get("id"));
        return ok(obj("status", q("OK"), "user", userJson(a))).withCookie("session=" + token + "; Path=/");
    }

    private Resp createAccount(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) return status("ERROR", "Email and password are required");
        if (accountByEmail(email) != null) return status("ERROR", "That email address is already registered");
        String dob = p.getOrDefault("dob", "").trim();
        if (dob.matches("\\d{4}-\\d{2}-\\d{2}")) dob += "T00:00:00+0000";
        else if (!dob.isEmpty() && Web.parseDate(dob) == null) return status("ERROR", "Invalid date of birth");
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", nextId(accounts));
        a.put("email", email);
        a.put("password", password);
        for (String f : List.of("title", "firstname", "surname")) a.put(f, p.getOrDefault(f, "").trim());
        a.put("dob", dob.replace(' ', '+'));
        a.put("country", p.getOrDefault("country", "").trim().toUpperCase(Locale.ROOT));
        a.put("subscribed", p.getOrDefault("subscribedLatestNews", "0"));
        a.put("facebook_user_id", p.getOrDefault("facebookUserID", ""));
        accounts.add(a);
        return loggedIn(a);
    }

    private Resp account(String m, String[] s, Map<String, String> p, Web.Part file, Map<String, String> me) {
        String myId = me.get("id");
        String what = String.join("/", Arrays.asList(s).subList(1, s.length));
        if (what.equals("update-password")) {
            if (!me.get("password").equals(p.get("currentPassword"))) return status("ERROR", "Current password is incorrect");
            if (!has(p, "newPassword")) return status("ERROR", "The new password is empty");
            me.put("password", p.get("newPassword"));
            return status("OK", null);
        }
        if (what.equals("wishlist"))
            return ok(list(filter(wishlist, w -> w.get("user_id").equals(myId)),
                    w -> row(w, "#id", "created_at", "notes", "#expression_id")));
        if (s.length == 3 && s[1].equals("wishlist")) {
            Map<String, String> mine = null;
            for (Map<String, String> w : wishlist)
                if (w.get("user_id").equals(myId) && w.get("expression_id").equals(s[2])) mine = w;
            if (m.equals("DELETE")) {
                wishlist.remove(mine);
                return status("OK", null);
            }
            if (!m.equals("POST") && !m.equals("PUT")) return error(405, "Use POST or DELETE");
            if (byId(expressions, s[2]) == null) return error(404, "No expression with id " + s[2]);
            if (mine == null) {
                mine = new LinkedHashMap<>();
                mine.put("id", nextId(wishlist));
                mine.put("user_id", myId);
                mine.put("expression_id", s[2]);
                mine.put("created_at", Web.now());
                mine.put("notes", "");
                wishlist.add(mine);
            }
            if (p.containsKey("notes")) mine.put("notes", p.get("notes"));
            return status("OK", null);
        }
        if (what.equals("reviews"))
            return ok(list(filter(reviews, r -> r.get("user_id").equals(myId)), ApiServer::reviewJson));
        if (what.equals("whiskies/suggest")) {
            if (!has(p, "expressionName")) return status("ERROR", "The whisky name is required");
            Map<String, String> sug = new LinkedHashMap<>();
            for (String f : List.of("expressionName", "distilleryName", "age", "notes")) sug.put(f, p.getOrDefault(f, ""));
            sug.put("email", me.get("email"));
            sug.put("file_name", file == null ? "" : String.valueOf(file.filename()));
            sug.put("file_type", file == null || file.contentType() == null ? "" : file.contentType());
            sug.put("file_bytes", String.valueOf(file == null ? 0 : file.data().length));
            suggestions.add(sug);
            return status("OK", null);
        }
        return notFound();
    }

    private Resp content(Map<String, String> p) {
        String lang = p.getOrDefault("lang", "GB");
        String title = switch (p.getOrDefault("page", "")) {
            case "terms" -> "Terms";
            case "faq" -> "FAQ";
            case "legals" -> "Legals";
            default -> null;
        };
        if (title == null) return notFound();
        return new Resp(200, HTML, html(title, "<p>Language: " + esc(lang) + "</p>"));
    }

    // ---- small table helpers ----

    private static List<Map<String, String>> filter(List<Map<String, String>> rows, Predicate<Map<String, String>> keep) {
        return rows.stream().filter(keep).toList();
    }

    private static String list(List<Map<String, String>> rows, Function<Map<String, String>, String> json) {
        return arr(rows.stream().map(json).toList());
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        for (Map<String, String> r : rows) if (r.get(column).equals(value)) return r;
        return null;
    }

    private static Map<String, String> byId(List<Map<String, String>> rows, String id) {
        return id == null ? null : find(rows, "id", id.trim());
    }

    private Map<String, String> accountByEmail(String email) {
        if (email == null) return null;
        for (Map<String, String> a : accounts) if (a.get("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static String nextId(List<Map<String, String>> rows) {
        return String.valueOf(rows.stream().mapToInt(r -> Integer.parseInt(r.get("id"))).max().orElse(0) + 1);
    }

    private static boolean has(Map<String, String> p, String key) {
        return p.get(key) != null && !p.get(key).isBlank();
    }

    /** An id filter; "0" counts as absent. */
    private static boolean hasId(Map<String, String> p, String key) {
        return has(p, key) && number(p.get(key)) != 0;
    }

    private static double number(String s) {
        return Double.parseDouble(s.trim()); // NumberFormatException => 400
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> rows) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(Collections.unmodifiableMap(new LinkedHashMap<>(r)));
        return Collections.unmodifiableList(out);
    }
}
