/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Shared pieces of the endpoint classes: the endpoint type, the reply, and lenient request-field readers.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

/** Endpoint type, reply and request helpers shared by the endpoint groups. */
final class Api {

    private Api() {
    }

    /** One backend action: reads the request fields and answers a reply (runs under the state lock). */
    interface Endpoint {
        Reply call(JsonObject q);
    }

    /** The reply envelope's content: code, msg and (for code 1) data. */
    static final class Reply {
        final int code;
        final String msg;
        final JsonElement data;

        Reply(int code, String msg, JsonElement data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    static Reply ok(String msg, JsonElement data) {
        return new Reply(1, msg, data == null ? new JsonPrimitive("") : data);
    }

    static Reply ok(String msg) {
        return ok(msg, null);
    }

    static Reply fail(String msg) {
        return new Reply(0, msg, new JsonPrimitive(""));
    }

    /** Text of a field: "" when missing or null; numbers and booleans as their text. */
    static String str(JsonObject q, String key) {
        JsonElement e = q.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    /** Integer field given as a JSON number or as numeric text; def when missing, empty or not a whole number. */
    static int num(JsonObject q, String key, int def) {
        JsonElement e = q.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return def;
        }
        String s = e.getAsString().trim();
        if (s.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            try {
                double d = Double.parseDouble(s);
                return d == Math.rint(d) ? (int) d : def;
            } catch (NumberFormatException ex2) {
                return def;
            }
        }
    }

    /** An array field, also accepted as a string holding a JSON array; empty when missing or malformed. */
    static JsonArray array(JsonObject q, String key) {
        JsonElement e = q.get(key);
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            try {
                e = JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ex) {
                return new JsonArray();
            }
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Page n of a list: items (n-1)*size+1 .. n*size; an empty array past the end. */
    static JsonArray page(List<? extends JsonElement> items, JsonObject q, int defaultSize) {
        int index = Math.max(1, num(q, "pageindex", 1));
        int size = num(q, "pagesize", defaultSize);
        if (size <= 0) {
            size = defaultSize;
        }
        JsonArray out = new JsonArray();
        long from = (long) (index - 1) * size;
        for (long i = from; i < items.size() && i < from + size; i++) {
            out.add(items.get((int) i));
        }
        return out;
    }

    /** Comma-separated id list ("3" or "3,5"); non-numbers are skipped. */
    static int[] ids(String text) {
        return java.util.Arrays.stream(text.split(","))
                .map(String::trim)
                .filter(s -> s.matches("-?\\d+"))
                .mapToInt(Integer::parseInt)
                .toArray();
    }

    static boolean isPhone(String phone) {
        return phone.matches("1\\d{10}");
    }
}
