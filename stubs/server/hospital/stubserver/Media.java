/*
 * Stand-in for the media files of the hospital's server (http://www.hospital.example/services/),
 * which can't be had here: the pictures, PDFs and sound clips its data points at are made on the
 * fly (plain PNG, PDF and WAV writers, no libraries), so the app has real files to load.
 */
package hospital.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    /** A file with its content type. */
    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})\\.");

    private Media() {
    }

    /** The generated file for a path under /services/ (images/, files/, media/), or null. */
    static Blob generated(String name, String pdfTitle) {
        String lower = name.toLowerCase();
        if (name.startsWith("images/") && (lower.endsWith(".png") || lower.endsWith(".jpg"))) {
            int w = 640, h = 400;
            Matcher m = SIZE.matcher(name);
            if (m.find()) {
                w = Math.max(1, Math.min(1600, Integer.parseInt(m.group(1))));
                h = Math.max(1, Math.min(1600, Integer.parseInt(m.group(2))));
            }
            return new Blob(png(w, h, name.hashCode()), "image/png");
        }
        if (name.startsWith("files/") && lower.endsWith(".pdf")) {
            return new Blob(pdf(pdfTitle != null ? pdfTitle : name.substring(6, name.length() - 4)), "application/pdf");
        }
        if (name.startsWith("media/") && lower.endsWith(".wav")) {
            return new Blob(wav(1.5, 330 + Math.floorMod(name.hashCode(), 300)), "audio/wav");
        }
        if (name.startsWith("media/") && lower.endsWith(".mp4")) {
            // No video encoder here: a placeholder body with the video type (not decodable).
            return new Blob(("placeholder video " + name).getBytes(StandardCharsets.US_ASCII), "video/mp4");
        }
        return null;
    }

    /** Content type by file name, for uploads that came as application/octet-stream. */
    static String typeOf(String filename, String given) {
        String f = filename == null ? "" : filename.toLowerCase();
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".gif")) return "image/gif";
        if (f.endsWith(".mp3")) return "audio/mpeg";
        if (f.endsWith(".3gp")) return "audio/3gpp";
        if (f.endsWith(".m4a") || f.endsWith(".aac")) return "audio/mp4";
        if (f.endsWith(".amr")) return "audio/amr";
        if (f.endsWith(".wav")) return "audio/wav";
        if (f.endsWith(".pdf")) return "application/pdf";
        if (f.endsWith(".mp4")) return "video/mp4";
        return given == null || given.isEmpty() ? "application/octet-stream" : given;
    }

    /** An RGB PNG: a vertical gradient between two colours picked from seed, with a light band. */
    static byte[] png(int w, int h, int seed) {
        int c1 = 0x404040 | (seed & 0xBFBFBF), c2 = 0x202020 | ((seed >>> 8) & 0x9F9F9F);
        byte[] raw = new byte[(w * 3 + 1) * h];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            boolean band = y > h * 2 / 5 && y < h * 3 / 5;
            for (int x = 0; x < w; x++) {
                for (int s = 16; s >= 0; s -= 8) {
                    int a = (c1 >> s) & 0xFF, b = (c2 >> s) & 0xFF;
                    int v = a + (b - a) * y / Math.max(1, h - 1);
                    raw[i++] = (byte) (band ? (v + 255) / 2 : v);
                }
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(t);
        out.writeBytes(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** A one-page PDF showing title (Helvetica, ASCII only). */
    static byte[] pdf(String title) {
        String safe = title.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String text = "BT /F1 20 Tf 60 760 Td (" + safe + ") Tj 0 -30 Td /F1 12 Tf "
                + "(City Hospital - sample document from the stand-in server.) Tj ET";
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A mono 8 kHz 16-bit WAV: a sine tone that fades out. */
    static byte[] wav(double seconds, double freq) {
        int rate = 8000, n = (int) (rate * seconds);
        byte[] b = new byte[44 + n * 2];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int k = 0; k < 4; k++) System.arraycopy(tags[k].getBytes(StandardCharsets.US_ASCII), 0, b, at[k], 4);
        le(b, 4, 36 + n * 2, 4);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2); // PCM
        le(b, 22, 1, 2); // mono
        le(b, 24, rate, 4);
        le(b, 28, rate * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        le(b, 40, n * 2, 4);
        for (int i = 0; i < n; i++) {
            double v = Math.sin(2 * Math.PI * freq * i / rate) * 8000 * (1 - (double) i / n);
            le(b, 44 + i * 2, (int) v, 2);
        }
        return b;
    }

    private static void le(byte[] b, int at, int v, int len) {
        for (int k = 0; k < len; k++) b[at + k] = (byte) (v >>> (8 * k));
    }
}
