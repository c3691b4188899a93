/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * The stored state: a fresh copy of seed.json per server, plus the issued SMS codes and uploaded images.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/** The backend's state. Every list in seed.json is an array of objects with an int "id". */
final class Db {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JsonObject root;
    /** Folder holding seed.json and files/. */
    final Path dir;
    /** Last code issued per "phone#smstype". */
    final Map<String, String> smsIssued = new HashMap<>();
    /** Codes already used once (they do not work twice). */
    final Set<String> smsSpent = new HashSet<>();
    /** Uploaded avatars: lower-case path -> bytes. */
    final Map<String, byte[]> uploads = new HashMap<>();
    final Random random = new Random();

    private Db(JsonObject root, Path dir) {
        this.root = root;
        this.dir = dir;
    }

    /** Reads seed.json afresh. */
    static Db load() {
        Path dir = findDir();
        try (Reader r = Files.newBufferedReader(dir.resolve("seed.json"), StandardCharsets.UTF_8)) {
            return new Db(JsonParser.parseReader(r).getAsJsonObject(), dir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dir.resolve("seed.json"), e);
        }
    }

    /** stubs/server: from -Dstub.server.dir, else looked for above the working folder, else above the classes. */
    private static Path findDir() {
        String prop = System.getProperty("stub.server.dir");
        if (prop != null && Files.isRegularFile(Paths.get(prop, "seed.json"))) {
            return Paths.get(prop).toAbsolutePath();
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            CodeSource cs = Db.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                starts.add(Paths.get(cs.getLocation().toURI()).toAbsolutePath());
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall through to the working folder only
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                if (Files.isRegularFile(p.resolve("stubs/server/seed.json"))) {
                    return p.resolve("stubs/server");
                }
                if (Files.isRegularFile(p.resolve("seed.json")) && p.endsWith("server")) {
                    return p;
                }
            }
        }
        throw new IllegalStateException("stubs/server/seed.json not found (set -Dstub.server.dir)");
    }

    // ---- lists -------------------------------------------------------------------------------

    JsonArray list(String name) {
        JsonArray a = root.getAsJsonArray(name);
        if (a == null) {
            a = new JsonArray();
            root.add(name, a);
        }
        return a;
    }

    List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(name)) {
            if (test.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    JsonObject first(String name, Predicate<JsonObject> test) {
        List<JsonObject> found = where(name, test);
        return found.isEmpty() ? null : found.get(0);
    }

    JsonObject byId(String name, int id) {
        return first(name, o -> id(o) == id);
    }

    int nextId(String name) {
        int max = 0;
        for (JsonElement e : list(name)) {
            max = Math.max(max, id(e.getAsJsonObject()));
        }
        return max + 1;
    }

    /** Adds the object with a new id and returns it. */
    JsonObject insert(String name, JsonObject o) {
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId(name));
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            row.add(e.getKey(), e.getValue());
        }
        list(name).add(row);
        return row;
    }

    void remove(String name, JsonObject o) {
        list(name).remove(o);
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String textOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean flagOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** Newest first (ids grow with time). */
    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort(Comparator.comparingInt(Db::id).reversed());
        return rows;
    }

    // ---- lookups -----------------------------------------------------------------------------

    JsonObject user(int id) {
        return byId("users", id);
    }

    JsonObject userByLoginname(String phone) {
        return phone.isEmpty() ? null : first("users", u -> textOf(u, "loginname").equals(phone));
    }

    JsonObject product(int id) {
        return byId("products", id);
    }

    /** A name to show for a user in comments and consultations. */
    static String displayName(JsonObject u) {
        if (u == null) {
            return "柠檬用户";
        }
        String name = textOf(u, "realname");
        if (!name.isEmpty()) {
            return name;
        }
        String phone = textOf(u, "loginname");
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : "柠檬用户";
    }

    int unreadNotices(int userid) {
        return where("notices", n -> intOf(n, "userid") == userid && !flagOf(n, "read")).size();
    }

    /** Coupon usable: owned, not used, not past its end date. */
    boolean couponUsable(JsonObject c) {
        return !flagOf(c, "used") && !overdue(textOf(c, "endtime"));
    }

    /** Gift card usable: not used up, not past its end date. */
    boolean cardUsable(JsonObject c) {
        return !flagOf(c, "used") && !overdue(textOf(c, "endtime"));
    }

    List<JsonObject> usableCoupons(int userid) {
        return where("coupons", c -> intOf(c, "userid") == userid && couponUsable(c));
    }

    List<JsonObject> usableCards(int userid) {
        return where("giftcards", c -> intOf(c, "userid") == userid && cardUsable(c));
    }

    BigDecimal cardBalance(int userid) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject c : usableCards(userid)) {
            sum = sum.add(money(textOf(c, "money")));
        }
        return sum;
    }

    JsonObject defaultAddress(int userid) {
        return first("addresses", a -> intOf(a, "userid") == userid && flagOf(a, "iscurrent"));
    }

    // ---- SMS codes ---------------------------------------------------------------------------

    String issueSms(String phone, int type) {
        String code = String.format("%06d", random.nextInt(1000000));
        String key = phone + "#" + type;
        smsIssued.put(key, code);
        smsSpent.remove(key);
        // The code is only printed to standard output, and no text message goes to the phone,
        // unlike the app's real backend, which sends the verification code by SMS.
        System.out.println("[sms] " + phone + " type " + type + ": " + code);
        return code;
    }

    boolean smsValid(String phone, int type, String code) {
        String key = phone + "#" + type;
        return !code.isEmpty() && code.equals(smsIssued.get(key)) && !smsSpent.contains(key);
    }

    void smsUse(String phone, int type) {
        smsSpent.add(phone + "#" + type);
    }

    // ---- money and time ----------------------------------------------------------------------

    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    static String fmt(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String stamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** True when the date (yyyy-MM-dd, optionally followed by a time) lies before today. */
    static boolean overdue(String endtime) {
        if (endtime.length() < 10) {
            return false;
        }
        try {
            return LocalDate.parse(endtime.substring(0, 10)).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
