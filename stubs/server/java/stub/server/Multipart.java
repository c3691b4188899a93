/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * Takes apart the multipart/form-data body of the avatar upload (SetUserHeadImg).
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal multipart/form-data reader: part name -> content bytes. */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("(?i)\\bname\\s*=\\s*\"([^\"]*)\"|(?i)\\bname\\s*=\\s*([^;\\s]+)");

    private Multipart() {
    }

    /** The boundary parameter of a Content-Type header ("" when absent). */
    static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return "";
    }

    /** Parts split at "--boundary" lines (falls back to the bare boundary if that finds nothing). */
    static Map<String, byte[]> parse(byte[] body, String boundary) {
        if (boundary.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, byte[]> parts = parse(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        return parts.isEmpty() ? parse(body, boundary.getBytes(StandardCharsets.ISO_8859_1)) : parts;
    }

    private static Map<String, byte[]> parse(byte[] body, byte[] delim) {
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            while (start < body.length && (body[start] == ' ' || body[start] == '\t')) {
                start++;
            }
            if (start < body.length && body[start] == '\r') {
                start++;
            }
            if (start < body.length && body[start] == '\n') {
                start++;
            }
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            if (end >= start + 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= start + 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            int lf = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (lf >= 0 && (sep < 0 || lf < sep)) {
                sep = lf;
                sepLen = 2;
            }
            if (sep >= 0 && sep <= end) {
                String headers = new String(body, start, sep - start, StandardCharsets.UTF_8);
                int from = Math.min(sep + sepLen, end);
                String name = null;
                for (String line : headers.split("\r?\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                        Matcher m = NAME.matcher(line);
                        if (m.find()) {
                            name = m.group(1) != null ? m.group(1) : m.group(2);
                        }
                    }
                }
                if (name != null) {
                    byte[] content = new byte[end - from];
                    System.arraycopy(body, from, content, 0, content.length);
                    parts.put(name, content);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
