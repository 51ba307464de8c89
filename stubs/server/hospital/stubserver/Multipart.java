/*
 * Part of the stand-in for the hospital's server (http://www.hospital.example/services/), which
 * can't be had here: reads the request bodies the app sends, multipart/form-data (httpmime and
 * okhttp uploads) and application/x-www-form-urlencoded (HttpURLConnection posts).
 */
package hospital.stubserver;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    /** An uploaded file part. */
    static final class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");

    private Multipart() {
    }

    /** Adds the pairs of a query string or urlencoded body to into (a later value wins). */
    static void parseUrlencoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** Splits a multipart/form-data body: text parts go to fields, parts with a filename to files. */
    static void parse(byte[] body, String contentType, Map<String, String> fields, Map<String, Part> files) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headerEnd = indexOf(body, crlf2, start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) break;
            byte[] data = Arrays.copyOfRange(body, dataStart, next);
            String disposition = "", type = "";
            for (String line : headers.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String h = line.substring(0, c).trim().toLowerCase();
                if (h.equals("content-disposition")) disposition = line.substring(c + 1).trim();
                if (h.equals("content-type")) type = line.substring(c + 1).trim();
            }
            Matcher nm = NAME.matcher(disposition);
            if (nm.find()) {
                Matcher fm = FILENAME.matcher(disposition);
                if (fm.find()) {
                    files.put(nm.group(1), new Part(fm.group(1), type, data));
                } else {
                    fields.put(nm.group(1), text(data, type));
                }
            }
            pos = next + 2; // points at the next "--boundary"
        }
    }

    /** UTF-8, unless the part says ISO-8859-1 or isn't valid UTF-8 (httpmime's StringBody sends Latin-1). */
    private static String text(byte[] data, String type) {
        if (!type.toLowerCase().contains("iso-8859-1")) {
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            } catch (CharacterCodingException e) {
                // fall back to Latin-1
            }
        }
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
