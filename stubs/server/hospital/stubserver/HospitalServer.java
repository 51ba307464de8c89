/*
 * Stand-in for the hospital's server, http://www.hospital.example/services/ (R.string.url), which
 * can't be had here. A small working replacement in plain Java (com.sun.net.httpserver): it keeps
 * real state in memory, seeded from stubs/server/seed.json (the path can be set with the system
 * property hospital.seed), listens on port 80 (property hospital.stubserver.port) and serves every
 * endpoint the app calls, with the parameter and JSON field names its callers use. Runs and tests
 * point the host name at this machine with -Djdk.net.hosts.file=stubs/hosts.
 * Besides the app's endpoints it has a few for tests: admin/approve.php?key= (approves a pending
 * account), admin/approve_comments.php[?journal_id=] (publishes pending comments) and
 * admin/reset.php (back to the seed).
 */
package hospital.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HospitalServer {
    static final String BASE = "http://www.hospital.example/services/";
    static final int PAGE = 10;
    /** Set once a server runs in this JVM; a string literal, so also the lock shared by all class loaders. */
    private static final String STARTED = "hospital.stubserver.started";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String seedPath;
    private JSONObject db; // all state, read and changed under synchronized (this)
    private final Map<String, Media.Blob> uploads = new ConcurrentHashMap<>();
    private final Map<String, Media.Blob> generated = new ConcurrentHashMap<>();
    private int seq = 1000;

    HospitalServer(String seedPath) throws IOException, JSONException {
        this.seedPath = seedPath;
        reset();
    }

    /** Runs the server in the foreground (java -Djdk.net.hosts.file=stubs/hosts hospital.stubserver.HospitalServer). */
    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("Stand-in hospital server on port " + Integer.getInteger("hospital.stubserver.port", 80));
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM, whichever class loader calls; its threads are daemon threads. */
    public static synchronized void startOnce() {
        synchronized (STARTED) {
            if (System.getProperty(STARTED) != null) return;
            int port = Integer.getInteger("hospital.stubserver.port", 80);
            // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it.
            FutureTask<Void> task = new FutureTask<>(() -> {
                HospitalServer app = new HospitalServer(System.getProperty("hospital.seed", "stubs/server/seed.json"));
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.hospital.example"), port), 50);
                http.createContext("/", app::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "hospital-stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                return null;
            });
            Thread starter = new Thread(task, "hospital-stubserver-start");
            starter.setDaemon(true);
            starter.start();
            try {
                task.get();
            } catch (ExecutionException e) {
                if (!(e.getCause() instanceof BindException)) throw new IllegalStateException("stub server failed", e.getCause());
                // The port is taken: a server started elsewhere (another JVM or a standalone run) serves it.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    synchronized void reset() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        uploads.clear();
        seq = 1000;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A request's parameters (query and form or multipart body together) and uploaded files. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Multipart.Part> files = new HashMap<>();

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // A test stops the server for a while with the JVM-wide property hospital.stubserver.down.
        if (Boolean.getBoolean("hospital.stubserver.down")) {
            ex.close();
            return;
        }
        Reply reply;
        try {
            Req r = new Req();
            Multipart.parseUrlencoded(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Multipart.parse(body, ct, r.p, r.files);
            } else if (body.length > 0) {
                Multipart.parseUrlencoded(new String(body, StandardCharsets.UTF_8), r.p);
            }
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.equals("/") || path.equals("/services/")) {
                reply = html("<html><head><meta charset=\"utf-8\"><title>City Hospital</title></head><body>"
                        + "<h2>City Hospital</h2><p>Stand-in web site of the hospital.</p></body></html>");
            } else {
                reply = path.startsWith("/services/") ? route(path.substring("/services/".length()), r) : null;
            }
            if (reply == null) reply = new Reply(404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject status(String status, String message) throws JSONException {
        JSONObject o = new JSONObject().put("status", status);
        return message == null ? o : o.put("message", message);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String name, Req r) throws Exception {
        switch (name) {
            case "key_check.php": return json(keyCheck(r));
            case "user_register.php": return json(userRegister(r));
            case "list_departments.php": return json(listDepartments());
            case "list_doctors.php": return json(listDoctors(r));
            case "list_questions.php": return json(listQuestions(r));
            case "push_register.php": return json(pushRegister(r));
            case "cms_feed.php": return json(feed(arr("feed"), r));
            case "program_posts.php": return json(programPosts(r));
            case "categories.php": return json(status("ok", null).put("categories", new JSONArray(snapshot("categories"))));
            case "gallery.php": return json(snapshot("gallery"));
            case "videos.php": return json(snapshot("videos"));
            case "fbfeed.php": return json(snapshot("fbfeed"));
            case "journals.php": return json(journals(r));
            case "journal_comment.php": return json(journalComment(r));
            case "journal_comments.php": return json(journalComments(r));
            case "learning_programs.php": return json(learningPrograms(r));
            case "unsubscribe_program.php": return json(unsubscribe(r));
            case "about.php": return json(new JSONObject(snapshot("about")).put("status", "ok"));
            case "announcement.php": return json(announcements(r));
            case "post_message.php": return json(postMessage(r));
            case "ask_messages.php": return json(askMessages(r));
            case "messages.php": return json(doctorMessages(r));
            case "doctor_reply.php": return json(doctorReply(r));
            case "download.php": return download(r);
            case "print.php": return html(printPage(r));
            case "page.php": return html(page(r));
            case "admin/approve.php": return json(approve(r));
            case "admin/approve_comments.php": return json(approveComments(r));
            case "admin/reset.php": reset(); return json(status("ok", null));
            default: break;
        }
        if (name.startsWith("article/")) { // a feed item's page: a path, so that "?key=" can follow it
            r.p.put("id", name.substring("article/".length()));
            return html(page(r));
        }
        if (name.startsWith("uploads/")) {
            Media.Blob b = uploads.get(name.substring("uploads/".length()));
            return b == null ? null : new Reply(200, b.type, b.data);
        }
        Media.Blob b = generated.get(name);
        if (b == null) {
            b = Media.generated(name, pdfTitle(name));
            if (b == null) return null;
            generated.put(name, b);
        }
        return new Reply(200, b.type, b.data);
    }

    // ---------------------------------------------------------------- helpers over the state

    /** The JSON text of a top-level part of the state. */
    private synchronized String snapshot(String k) throws JSONException {
        return db.has(k) ? db.get(k).toString() : "[]";
    }

    private JSONArray arr(String k) throws JSONException {
        if (!db.has(k)) db.put(k, new JSONArray());
        return db.getJSONArray(k);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject find(JSONArray a, String field, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString(field).equals(value)) return a.getJSONObject(i);
        }
        return null;
    }

    private JSONObject account(String key) throws JSONException {
        return key.isEmpty() ? null : find(arr("accounts"), "key", key);
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private JSONObject doctor(String id) throws JSONException {
        JSONArray deps = arr("departments");
        for (int i = 0; i < deps.length(); i++) {
            JSONObject d = find(deps.getJSONObject(i).getJSONArray("doctors"), "id", id);
            if (d != null) return d;
        }
        JSONObject a = find(arr("accounts"), "doctor_id", id);
        return a == null ? null : new JSONObject().put("id", id).put("name", a.optString("name"));
    }

    private String doctorName(String id) throws JSONException {
        JSONObject d = doctor(id);
        return d == null ? "Doctor" : d.optString("name");
    }

    /** Keeps an uploaded part and returns the URL it is served back at. */
    private String store(Multipart.Part part) {
        String clean = part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = "u" + nextId() + "_" + (clean.isEmpty() ? "file" : clean);
        uploads.put(name, new Media.Blob(part.data, Media.typeOf(part.filename, part.type)));
        return BASE + "uploads/" + name;
    }

    /** The one attachment of a post (image, audio or pdf part): {type, url}; type "text" when none. */
    private String[] attachment(Req r) {
        String[][] kinds = {{"image", "image"}, {"audio", "audio"}, {"pdf", "file"}};
        for (String[] k : kinds) {
            Multipart.Part part = r.files.get(k[0]);
            if (part != null && part.data.length > 0) return new String[] {k[1], store(part)};
        }
        return new String[] {"text", ""};
    }

    // ---------------------------------------------------------------- sign-in

    private synchronized JSONObject keyCheck(Req r) throws JSONException {
        JSONObject a = account(r.get("key"));
        if (a == null) return status("invalid", "Unknown key");
        JSONObject o = status(a.optBoolean("approved") ? "ok" : "pending", null)
                .put("user_type", a.optString("user_type")).put("name", a.optString("name"));
        if (a.has("doctor_id")) o.put("doctor_id", a.optString("doctor_id"));
        return o;
    }

    private synchronized JSONObject userRegister(Req r) throws JSONException {
        String name = r.get("name"), type = r.get("registration_type"), mobile = r.get("mobile"), email = r.get("email");
        if (name.isEmpty()) return status("error", "Name is required");
        if (!type.equals("User") && !type.equals("Doctor")) return status("error", "Choose a registration type");
        if (!mobile.matches("\\d{10}")) return status("error", "Enter a 10 digit mobile number");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return status("error", "Invalid email id");
        JSONArray accounts = arr("accounts");
        if (find(accounts, "mobile", mobile) != null) return status("error", "This mobile number is already registered");
        if (find(accounts, "email", email) != null) return status("error", "This email id is already registered");
        boolean doctor = type.equals("Doctor");
        String key = "k" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        JSONObject a = new JSONObject().put("key", key).put("name", name).put("user_type", doctor ? "doctor" : "user")
                .put("approved", !doctor).put("mobile", mobile).put("email", email)
                .put("reg_id", r.get("reg_id")).put("department", r.get("designation")).put("cf1_value", r.get("cf1_value"));
        if (doctor) a.put("doctor_id", nextId());
        accounts.put(a);
        JSONObject subs = db.optJSONObject("subscriptions");
        if (subs == null) db.put("subscriptions", subs = new JSONObject());
        subs.put(key, new JSONArray(db.optJSONArray("default_programs") == null ? "[]" : db.getJSONArray("default_programs").toString()));
        JSONObject o = status("ok", doctor ? "Registered; the account awaits approval" : "Registered")
                .put("key", key).put("user_type", a.getString("user_type"));
        if (doctor) o.put("doctor_id", a.getString("doctor_id"));
        return o;
    }

    /** Test hook: approves an account; a doctor joins the doctors of the department given at sign-up. */
    private synchronized JSONObject approve(Req r) throws JSONException {
        JSONObject a = account(r.get("key"));
        if (a == null) return status("error", "Unknown key");
        a.put("approved", true);
        JSONObject dep = find(arr("departments"), "id", a.optString("department"));
        if (a.has("doctor_id") && dep != null && find(dep.getJSONArray("doctors"), "id", a.getString("doctor_id")) == null) {
            dep.getJSONArray("doctors").put(new JSONObject().put("id", a.getString("doctor_id")).put("name", a.optString("name")));
        }
        return status("ok", null);
    }

    private synchronized JSONObject pushRegister(Req r) throws JSONException {
        JSONObject a = account(r.get("key"));
        if (a == null) return status("invalid", "Unknown key");
        a.put("push_id", r.get("registration_id"));
        return status("ok", null);
    }

    // ---------------------------------------------------------------- departments, doctors, questions

    private synchronized JSONObject listDepartments() throws JSONException {
        JSONArray out = new JSONArray(), deps = arr("departments");
        for (int i = 0; i < deps.length(); i++) {
            JSONObject d = deps.getJSONObject(i);
            out.put(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name")));
        }
        JSONObject o = status("ok", null).put("departments", out);
        if (db.has("field_label")) o.put("field_label", db.get("field_label")).put("field_values", db.get("field_values"));
        return o;
    }

    private synchronized JSONObject listDoctors(Req r) throws JSONException {
        JSONObject d = find(arr("departments"), "id", r.get("department"));
        return status("ok", null).put("doctors", d == null ? new JSONArray() : d.getJSONArray("doctors"));
    }

    private synchronized JSONObject listQuestions(Req r) throws JSONException {
        JSONObject d = find(arr("departments"), "id", r.get("dep_id"));
        return status("ok", null).put("questions", d == null ? new JSONArray() : d.getJSONArray("questions"));
    }

    // ---------------------------------------------------------------- feeds

    private static String squash(String s) {
        return s.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }

    /** Items with id >= p in id order, one page; cat (spaces removed) matches category or subcategory, q title or body. */
    private synchronized JSONArray feed(JSONArray items, Req r) throws JSONException {
        int p = toInt(r.get("p"), 0);
        String cat = squash(r.get("cat")), q = r.get("q").toLowerCase(Locale.ROOT);
        boolean all = cat.isEmpty() || cat.equals("home") || cat.equals("newsfeed");
        java.util.List<JSONObject> hits = new java.util.ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (toInt(it.optString("id"), -1) < p) continue;
            if (!all && !cat.equals(squash(it.optString("category"))) && !cat.equals(squash(it.optString("subcat")))) continue;
            if (!q.isEmpty() && !(it.optString("title") + " " + it.optString("body")).toLowerCase(Locale.ROOT).contains(q)) continue;
            hits.add(it);
        }
        hits.sort((a, b) -> Integer.compare(toInt(a.optString("id"), 0), toInt(b.optString("id"), 0)));
        JSONArray out = new JSONArray();
        for (JSONObject it : hits.subList(0, Math.min(PAGE, hits.size()))) {
            JSONObject c = copy(it);
            c.remove("subcat");
            out.put(c);
        }
        return out;
    }

    private synchronized JSONArray programPosts(Req r) throws JSONException {
        JSONObject prog = find(arr("programs"), "id", r.get("program_id"));
        return prog == null ? new JSONArray() : feed(prog.getJSONArray("posts"), r);
    }

    // ---------------------------------------------------------------- journals and comments

    private int commentCount(String journalId) throws JSONException {
        JSONArray cs = arr("journal_comments");
        int n = 0;
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (c.optBoolean("approved") && c.optString("journal_id").equals(journalId)) n++;
        }
        return n;
    }

    /** With id: that journal's articles. Otherwise limit journals from cursor (an offset), with next_page. */
    private synchronized JSONObject journals(Req r) throws JSONException {
        JSONArray all = arr("journals");
        if (!r.get("id").isEmpty()) {
            JSONArray arts = new JSONArray(), src = arr("articles");
            for (int i = 0; i < src.length(); i++) {
                if (src.getJSONObject(i).optString("journal_id").equals(r.get("id"))) arts.put(src.getJSONObject(i));
            }
            JSONObject j = find(all, "id", r.get("id"));
            return j == null ? status("error", "No such journal") : status("ok", null).put("articles", arts);
        }
        int limit = Math.max(1, toInt(r.get("limit"), 10)), from = Math.max(0, toInt(r.get("cursor"), 0));
        JSONArray out = new JSONArray();
        int to = Math.min(all.length(), from + limit);
        for (int i = from; i < to; i++) {
            JSONObject j = copy(all.getJSONObject(i));
            out.put(j.put("comment_count", String.valueOf(commentCount(j.getString("id")))));
        }
        return status("ok", null).put("journals", out)
                .put("next_page", BASE + "journals.php?limit=" + limit + "&cursor=" + Math.max(from, to));
    }

    private synchronized JSONObject journalComment(Req r) throws JSONException {
        JSONObject a = account(r.get("key"));
        if (a == null) return status("invalid", "Unknown key");
        if (find(arr("journals"), "id", r.get("journal_id")) == null) return status("error", "No such journal");
        String[] file = attachment(r);
        if (r.get("comment").isEmpty() && file[1].isEmpty()) return status("error", "Type a comment or attach a photo or voice");
        arr("journal_comments").put(new JSONObject().put("id", nextId()).put("journal_id", r.get("journal_id"))
                .put("key", a.getString("key")).put("name", a.optString("name")).put("comment", r.get("comment"))
                .put("type", file[0]).put("section", r.get("section")).put("page_no", r.get("page_no"))
                .put("filename", file[1]).put("created_at", now()).put("approved", false));
        return status("ok", "Comment will be published after approval");
    }

    /** Approved comments of journal_id: {id,journal_id,name,comment,type text|image|audio,section,page_no,filename,created_at}. */
    private synchronized JSONObject journalComments(Req r) throws JSONException {
        JSONArray out = new JSONArray(), cs = arr("journal_comments");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (!c.optBoolean("approved") || !c.optString("journal_id").equals(r.get("journal_id"))) continue;
            JSONObject o = copy(c);
            o.remove("key");
            o.remove("approved");
            out.put(o);
        }
        return status("ok", null).put("comments", out);
    }

    private synchronized JSONObject approveComments(Req r) throws JSONException {
        JSONArray cs = arr("journal_comments");
        int n = 0;
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            if (!c.optBoolean("approved") && (r.get("journal_id").isEmpty() || c.optString("journal_id").equals(r.get("journal_id")))) {
                c.put("approved", true);
                n++;
            }
        }
        return status("ok", null).put("approved", n);
    }

    private String pdfTitle(String name) {
        synchronized (this) {
            try {
                JSONArray js = arr("journals");
                for (int i = 0; i < js.length(); i++) {
                    if (js.getJSONObject(i).optString("pdf").equals(BASE + name)) return js.getJSONObject(i).optString("title");
                }
            } catch (JSONException e) {
                // fall through to the file name
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- learning programs, about, announcements

    private JSONArray subscriptions(String key) throws JSONException {
        JSONObject subs = db.optJSONObject("subscriptions");
        if (subs == null) db.put("subscriptions", subs = new JSONObject());
        if (!subs.has(key)) subs.put(key, new JSONArray());
        return subs.getJSONArray(key);
    }

    private synchronized JSONObject learningPrograms(Req r) throws JSONException {
        if (account(r.get("key")) == null) return status("invalid", "Unknown key");
        JSONArray subs = subscriptions(r.get("key")), progs = arr("programs"), out = new JSONArray();
        Set<String> mine = new HashSet<>();
        for (int i = 0; i < subs.length(); i++) mine.add(subs.getString(i));
        for (int i = 0; i < progs.length(); i++) {
            JSONObject pr = progs.getJSONObject(i);
            boolean sub = mine.contains(pr.getString("id"));
            if (r.get("filter").equals("subscribed") && !sub) continue;
            out.put(new JSONObject().put("id", pr.getString("id")).put("title", pr.getString("title"))
                    .put("description", pr.optString("description")).put("subscribed", sub)
                    .put("post_count", pr.getJSONArray("posts").length()));
        }
        return status("ok", null).put("programs", out);
    }

    private synchronized JSONObject unsubscribe(Req r) throws JSONException {
        if (account(r.get("key")) == null) return status("invalid", "Unknown key");
        if (find(arr("programs"), "id", r.get("program_id")) == null) return status("error", "No such program");
        JSONArray subs = subscriptions(r.get("key")), kept = new JSONArray();
        for (int i = 0; i < subs.length(); i++) {
            if (!subs.getString(i).equals(r.get("program_id"))) kept.put(subs.getString(i));
        }
        db.getJSONObject("subscriptions").put(r.get("key"), kept);
        return status("ok", null);
    }

    /** Without id: the list [{id,title,description,date,image}]; with id: [that one] ([] if unknown). */
    private synchronized JSONArray announcements(Req r) throws JSONException {
        JSONArray all = arr("announcements");
        if (r.get("id").isEmpty()) return all;
        JSONObject a = find(all, "id", r.get("id"));
        return a == null ? new JSONArray() : new JSONArray().put(a);
    }

    // ---------------------------------------------------------------- ask a doctor

    private synchronized JSONObject postMessage(Req r) throws JSONException {
        JSONObject a = account(r.get("key"));
        if (a == null) return status("invalid", "Unknown key");
        JSONObject dep = find(arr("departments"), "id", r.get("department_id"));
        if (dep == null) return status("error", "Choose a department");
        if (doctor(r.get("doctor_id")) == null) return status("error", "Choose a doctor");
        JSONObject q = find(dep.getJSONArray("questions"), "id", r.get("question"));
        String question = q != null ? q.getString("question") : r.get("question");
        if (question.isEmpty()) return status("error", "Choose a question");
        String[] file = attachment(r);
        Multipart.Part consent = r.files.get("consent");
        String id = nextId();
        arr("messages").put(new JSONObject().put("message_id", id).put("key", a.getString("key"))
                .put("name", r.get("name").isEmpty() ? a.optString("name") : r.get("name")).put("register_no", r.get("register_no"))
                .put("doctor_id", r.get("doctor_id")).put("department_id", r.get("department_id")).put("question", question)
                .put("message", r.get("details")).put("type", file[0]).put("filename", file[1])
                .put("consent", consent != null && consent.data.length > 0 ? store(consent) : "")
                .put("posted_at", now()).put("status", "pending").put("reply", new JSONArray()));
        return status("ok", "Your question has been sent").put("message_id", id);
    }

    private String departmentName(String id) throws JSONException {
        JSONObject d = find(arr("departments"), "id", id);
        return d == null ? "" : d.optString("name");
    }

    private JSONObject message(String id) throws JSONException {
        return find(arr("messages"), "message_id", id);
    }

    private synchronized JSONObject askMessages(Req r) throws JSONException {
        if (account(r.get("key")) == null) return status("invalid", "Unknown key");
        if (!r.get("message_id").isEmpty()) {
            JSONObject m = message(r.get("message_id"));
            if (m == null) return status("error", "No such message");
            JSONObject msg = new JSONObject();
            for (String k : new String[] {"message_id", "name", "type", "question", "message", "filename", "posted_at"}) msg.put(k, m.optString(k));
            msg.put("doctor_name", doctorName(m.optString("doctor_id")));
            JSONArray replies = new JSONArray(), src = m.getJSONArray("reply");
            for (int i = 0; i < src.length(); i++) {
                JSONObject o = copy(src.getJSONObject(i));
                o.remove("reply_doctor_id");
                replies.put(o);
            }
            String id = m.getString("message_id");
            return status("ok", null).put("download_link", BASE + "download.php?message_id=" + id)
                    .put("print_link", BASE + "print.php?message_id=" + id).put("message", msg).put("reply", replies);
        }
        JSONArray all = arr("messages"), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            if (!m.optString("key").equals(r.get("key"))) continue;
            out.put(new JSONObject().put("message_id", m.getString("message_id")).put("question", m.optString("question"))
                    .put("message", m.optString("message")).put("doctor_name", doctorName(m.optString("doctor_id")))
                    .put("department_name", departmentName(m.optString("department_id")))
                    .put("posted_at", m.optString("posted_at")).put("status", m.optString("status")));
        }
        return status("ok", null).put("messages", out);
    }

    /** Messages for doctor_id, newest first: {id,question,message,username (the member),name (as typed),created_at,status}. */
    private synchronized JSONObject doctorMessages(Req r) throws JSONException {
        if (account(r.get("key")) == null) return status("invalid", "Unknown key");
        JSONArray all = arr("messages"), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            if (!m.optString("doctor_id").equals(r.get("doctor_id"))) continue;
            JSONObject asker = account(m.optString("key"));
            out.put(new JSONObject().put("id", m.getString("message_id")).put("question", m.optString("question"))
                    .put("message", m.optString("message")).put("username", asker == null ? m.optString("name") : asker.optString("name"))
                    .put("name", m.optString("name")).put("department_name", departmentName(m.optString("department_id")))
                    .put("created_at", m.optString("posted_at")).put("status", m.optString("status")));
        }
        return status("ok", null).put("messages", out);
    }

    private synchronized JSONObject doctorReply(Req r) throws JSONException {
        JSONObject m = message(r.get("message_id"));
        if (m == null) return status("error", "No such message");
        String[] file = attachment(r);
        if (r.get("message").isEmpty() && file[1].isEmpty()) return status("error", "Type a reply or attach a file");
        m.getJSONArray("reply").put(new JSONObject().put("id", nextId()).put("reply_doctor_id", r.get("reply_doctor_id"))
                .put("reply_doctor_name", doctorName(r.get("reply_doctor_id"))).put("type", file[0])
                .put("message", r.get("message")).put("filename", file[1]).put("time", now()));
        m.put("status", "replied");
        return status("ok", "Reply sent");
    }

    /** A zip of a message's attachments (question, consent and replies). */
    private Reply download(Req r) throws Exception {
        Map<String, String> files = new java.util.LinkedHashMap<>();
        synchronized (this) {
            JSONObject m = message(r.get("message_id"));
            if (m == null) return null;
            files.put("question", m.optString("filename"));
            files.put("consent", m.optString("consent"));
            JSONArray rs = m.getJSONArray("reply");
            for (int i = 0; i < rs.length(); i++) files.put("reply" + (i + 1), rs.getJSONObject(i).optString("filename"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                String url = f.getValue();
                if (!url.startsWith(BASE)) continue;
                Reply got = route(url.substring(BASE.length()), new Req());
                if (got == null || got.code != 200) continue;
                zip.putNextEntry(new ZipEntry(f.getKey() + "_" + url.substring(url.lastIndexOf('/') + 1)));
                zip.write(got.body);
                zip.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A printable page of a message and its replies. */
    private synchronized String printPage(Req r) throws JSONException {
        JSONObject m = message(r.get("message_id"));
        if (m == null) return "<html><body><p>No such message.</p></body></html>";
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Question ")
                .append(esc(m.getString("message_id"))).append("</title></head><body>")
                .append("<h2>").append(esc(m.optString("question"))).append("</h2>")
                .append("<p><b>Name:</b> ").append(esc(m.optString("name"))).append(" &nbsp; <b>Register no:</b> ")
                .append(esc(m.optString("register_no"))).append("</p><p><b>Department:</b> ")
                .append(esc(departmentName(m.optString("department_id")))).append(" &nbsp; <b>Doctor:</b> ")
                .append(esc(doctorName(m.optString("doctor_id")))).append("</p><p><b>Posted:</b> ")
                .append(esc(m.optString("posted_at"))).append("</p><p>").append(esc(m.optString("message"))).append("</p>");
        if (!m.optString("filename").isEmpty()) sb.append("<p>Attachment: ").append(esc(m.optString("filename"))).append("</p>");
        JSONArray rs = m.getJSONArray("reply");
        sb.append("<h3>Replies (").append(rs.length()).append(")</h3>");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject o = rs.getJSONObject(i);
            sb.append("<p><b>").append(esc(o.optString("reply_doctor_name"))).append("</b>, ").append(esc(o.optString("time")))
                    .append("<br>").append(esc(o.optString("message")));
            if (!o.optString("filename").isEmpty()) sb.append("<br>Attachment: ").append(esc(o.optString("filename")));
            sb.append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    /** The web page a feed item (article/N), program post or Facebook post links to. */
    private synchronized String page(Req r) throws JSONException {
        JSONObject it = null;
        if (!r.get("id").isEmpty()) it = find(arr("feed"), "id", r.get("id"));
        if (!r.get("fb").isEmpty()) {
            JSONObject fb = find(arr("fbfeed"), "id", r.get("fb"));
            if (fb != null) it = new JSONObject().put("title", "Facebook post").put("body", fb.optString("message"))
                    .put("image", fb.optString("image")).put("date", fb.optString("date"));
        }
        JSONArray progs = arr("programs");
        for (int i = 0; it == null && !r.get("post").isEmpty() && i < progs.length(); i++) {
            it = find(progs.getJSONObject(i).getJSONArray("posts"), "id", r.get("post"));
        }
        if (it == null) return "<html><body><p>Page not found.</p></body></html>";
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(it.optString("title")) + "</title></head><body><h2>"
                + esc(it.optString("title")) + "</h2><p><i>" + esc(it.optString("date")) + "</i></p>"
                + (it.optString("image").isEmpty() ? "" : "<img src=\"" + esc(it.optString("image")) + "\" width=\"100%\">")
                + "<p>" + it.optString("body") + "</p></body></html>";
    }
}
