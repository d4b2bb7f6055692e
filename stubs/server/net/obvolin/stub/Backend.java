/*
 * Stand-in for the app's backend (the server behind the addresses in helpers/Config.java), which
 * can't be had here: a MockWebServer Dispatcher that does the work of each endpoint the app calls
 * and answers with the JSON keys the app's callers read (status, msg, alert_type, user_data,
 * user_token, user_token_seed, file_url). Users are read from stubs/users.json (passwords kept as
 * md5 hex, the way lib/text/md5 makes them); issued tokens, task start/finish records, uploaded
 * files and answers live in memory for as long as the server runs.
 *
 * Start it and point the app at it:
 *     Backend backend = new Backend();
 *     Backend.pointConfigAt(backend.start());
 *     ...
 *     backend.stop();
 */
package net.obvolin.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.obvolin.helpers.Config;
import net.obvolin.lib.text.md5;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Backend extends Dispatcher {
    private static final String BAD_TOKEN = "Oturumunuz geçersiz.<br />Lütfen tekrar giriş yapın.";
    // Users by lower-cased email: the user_data keys plus password_md5.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    // Every token a login issued: user_token -> {user id, user_token_seed}.
    private final Map<String, String[]> tokens = new HashMap<>();
    // Tasks by "userId/AssignID": start/finish location and date, state started/finished/completed.
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    // Uploaded files by the path GET serves them from.
    private final Map<String, byte[]> files = new HashMap<>();
    // Answers by "userId/assign_id/question_id/QUESTION_UID": the text, or the files' URLs.
    private final Map<String, List<String>> answers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private MockWebServer server;
    private String baseUrl;

    // Reads stubs/users.json, relative to the working directory (the project root under Maven).
    public Backend() throws IOException {
        this("stubs/users.json");
    }

    public Backend(String usersFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8);
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject user = element.getAsJsonObject();
            users.put(user.get("useremail").getAsString().toLowerCase(Locale.ROOT), user);
        }
    }

    // Starts a MockWebServer on localhost with this dispatcher; returns "http://localhost:PORT/".
    public String start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start();
        baseUrl = "http://localhost:" + server.getPort() + "/";
        return baseUrl;
    }

    // Not named shutdown: that is Dispatcher's own hook, which MockWebServer calls on shutdown.
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Points every public URL field of Config at base (a URL ending in "/"). UrlDomain becomes the
     * base without its trailing slash, scheme included: the app checks that page URLs, with
     * "https://" cut, start with UrlDomain + "/" and cuts link parameters out with
     * replace("https://", "") followed by replace(UrlDomain, ""), so for an http server the scheme
     * has to be part of UrlDomain.
     */
    public static void pointConfigAt(String base) {
        Config config = Config.getInstance();
        config.assetBaseURL = base;
        config.loginURL = base + "mobile/auth/login/";
        config.authRegister = base + "mobile/auth/profile_register/";
        config.authRegisterOrLogin = base + "mobile/auth/register_or_login/";
        config.authForgetPassword = base + "mobile/auth/forget_password/";
        config.projectUpdateTask = base + "mobile/projects/tasks_update/";
        config.projectUpdateTaskCompleted = base + "mobile/projects/tasks_update_completed/";
        config.projectSaveAnswersFiles = base + "mobile/projects/tasks_save_question_files/?debug=no";
        config.projectSaveAnswersText = base + "mobile/web/task-active-detail-save/";
        config.ContactUrl = base + "mobile/auth/contact/";
        config.UrlDomain = base.substring(0, base.length() - 1);
        config.UrlHome = base + "mobile/web/home/";
        config.UrlPending = base + "mobile/web/pending/";
        config.UrlPendingApply = base + "mobile/web/pending-apply/";
        config.UrlLoginUrl = base + "mobile/auth/login/";
        config.UrlLogut = base + "mobile/auth/logout/";
        config.UrlActive = base + "mobile/web/tasks-active/";
        config.UrlDetail = base + "mobile/web/task-active-detail/";
        config.UrlProfile = base + "mobile/web/profile/";
        config.UrlAbout = base + "mobile/web/about/";
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (request.getMethod().equals("POST")) {
                switch (path) {
                    case "/mobile/auth/login/":
                        return login(jsonBody(request));
                    case "/mobile/auth/register_or_login/":
                        return registerOrLogin(jsonBody(request));
                    case "/mobile/auth/forget_password/":
                        return forgetPassword(jsonBody(request));
                    case "/mobile/projects/tasks_update/":
                        return tasksUpdate(request.getHeader("Token"), request.getHeader("Tokenhash"), request.getHeader("Tokenuserid"), jsonBody(request));
                    case "/mobile/projects/tasks_update_completed/":
                        return tasksCompleted(request.getHeader("Token"), request.getHeader("Tokenhash"), request.getHeader("Tokenuserid"), multipart(request).get("AssignID"));
                    case "/mobile/projects/tasks_save_question_files/":
                        return saveFile(multipart(request));
                    case "/mobile/web/task-active-detail-save/":
                        return saveText(multipart(request));
                }
            } else if (request.getMethod().equals("GET")) {
                // The page follows lkn.complete_save's link, which carries the token in the query.
                if (path.equals("/mobile/projects/tasks_update_completed/")) {
                    return tasksCompleted(url.queryParameter("Token"), url.queryParameter("Tokenhash"), url.queryParameter("Tokenuserid"), url.queryParameter("AssignID"));
                }
                if (files.containsKey(path)) {
                    String type = URLConnection.guessContentTypeFromName(path);
                    return new MockResponse().setHeader("Content-Type", type == null ? "application/octet-stream" : type)
                            .setBody(new Buffer().write(files.get(path)));
                }
                if (path.startsWith("/mobile/web/") || path.startsWith("/mobile/auth/")) {
                    return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                            .setBody("<html><body>" + path.split("/")[3] + "</body></html>");
                }
            }
        } catch (RuntimeException | IOException ex) {
            return reply(fail("toast", "Geçersiz istek: " + ex.getMessage()));
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse login(JsonObject body) {
        JsonObject user = users.get(text(body, "Email").toLowerCase(Locale.ROOT));
        if (user == null) {
            return reply(fail("toast", "Bu e-posta adresiyle kayıtlı bir hesap bulunamadı."));
        }
        if (!new md5().doIt(text(body, "Password")).equals(user.get("password_md5").getAsString())) {
            return reply(fail("toast", "Şifre hatalı."));
        }
        return loggedIn(user);
    }

    /**
     * Creates the account from the ModelUserRegister JSON when the email is new, then logs it in.
     * An existing account is logged in without a password check: the app sends this after a
     * Google sign-in, with a new random password every time.
     */
    private MockResponse registerOrLogin(JsonObject body) {
        String email = text(body, "Email");
        JsonObject user = users.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            int id = 0;
            for (JsonObject other : users.values()) {
                id = Math.max(id, other.get("id").getAsInt());
            }
            user = new JsonObject();
            user.addProperty("id", id + 1);
            user.addProperty("useremail", email);
            user.addProperty("username", text(body, "Username"));
            user.addProperty("phone_mobile", text(body, "Gsm"));
            user.addProperty("quality_point", "0");
            user.addProperty("avatar_url", "");
            user.addProperty("password_md5", new md5().doIt(text(body, "Password")));
            users.put(email.toLowerCase(Locale.ROOT), user);
        }
        return loggedIn(user);
    }

    private MockResponse loggedIn(JsonObject user) {
        JsonObject userData = user.deepCopy();
        userData.remove("password_md5");
        String token = randomHex();
        String seed = randomHex();
        tokens.put(token, new String[]{user.get("id").getAsString(), seed});
        JsonObject reply = status(1, "Giriş başarılı.");
        reply.addProperty("user_data", userData.toString());
        reply.addProperty("user_token", token);
        reply.addProperty("user_token_seed", seed);
        return reply(reply);
    }

    private MockResponse forgetPassword(JsonObject body) {
        if (!users.containsKey(text(body, "Email").toLowerCase(Locale.ROOT))) {
            return reply(fail("toast", "Bu e-posta adresiyle kayıtlı bir hesap bulunamadı."));
        }
        return reply(status(1, "Şifre yenileme bağlantısı e-posta adresinize gönderildi."));
    }

    /**
     * Records the start (LocationStart, dateStarted) or, when LocationEnd or dateCompleted is
     * sent, the finish of the user's assignment AssignID.
     */
    private MockResponse tasksUpdate(String token, String seed, String userId, JsonObject body) {
        if (!tokenValid(token, seed, userId)) {
            return reply(fail("alert", BAD_TOKEN));
        }
        String assignId = text(body, "AssignID");
        if (assignId.isEmpty()) {
            return reply(fail("toast", "Görev numarası eksik."));
        }
        JsonObject task = tasks.computeIfAbsent(userId + "/" + assignId, key -> new JsonObject());
        if (body.has("LocationEnd") || body.has("dateCompleted")) {
            task.addProperty("LocationEnd", text(body, "LocationEnd"));
            task.addProperty("dateCompleted", text(body, "dateCompleted"));
            task.addProperty("state", "finished");
            return reply(status(1, "Görev bitirildi."));
        }
        task.addProperty("LocationStart", text(body, "LocationStart"));
        task.addProperty("dateStarted", text(body, "dateStarted"));
        task.addProperty("state", "started");
        return reply(status(1, "Görev başlatıldı."));
    }

    /**
     * Marks the user's assignment completed, or every finished one of the user when assignId is
     * empty.
     */
    private MockResponse tasksCompleted(String token, String seed, String userId, String assignId) {
        if (!tokenValid(token, seed, userId)) {
            return reply(fail("alert", BAD_TOKEN));
        }
        int count = 0;
        if (assignId != null && !assignId.isEmpty()) {
            tasks.computeIfAbsent(userId + "/" + assignId, key -> new JsonObject()).addProperty("state", "completed");
            count = 1;
        } else {
            for (Map.Entry<String, JsonObject> entry : tasks.entrySet()) {
                if (entry.getKey().startsWith(userId + "/") && text(entry.getValue(), "state").equals("finished")) {
                    entry.getValue().addProperty("state", "completed");
                    count++;
                }
            }
        }
        return reply(status(1, count + " görev gönderildi."));
    }

    /**
     * Stores the file part file_name (unpacked when it is gzip) and answers with the URL that
     * serves it back.
     */
    private MockResponse saveFile(Map<String, String> form) throws IOException {
        String userId = form.get("Tokenuserid");
        if (!tokenValid(form.get("Token"), form.get("Tokenhash"), userId)) {
            return reply(fail("alert", BAD_TOKEN));
        }
        String name = form.get("file_name.filename");
        if (name == null) {
            return reply(fail("toast", "Dosya eksik."));
        }
        byte[] bytes = form.get("file_name").getBytes(StandardCharsets.ISO_8859_1);
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        name = name.endsWith(".gz") ? name.substring(0, name.length() - 3) : name;
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        String path = "/uploads/answers/" + (files.size() + 1) + form.getOrDefault("prefix", "") + extension;
        files.put(path, bytes);
        String fileUrl = baseUrl + path.substring(1);
        answers.computeIfAbsent(answerKey(userId, form), key -> new ArrayList<>()).add(fileUrl);
        JsonObject reply = status(1, "Dosya kaydedildi.");
        reply.addProperty("file_url", fileUrl);
        return reply(reply);
    }

    private MockResponse saveText(Map<String, String> form) {
        String userId = form.get("Tokenuserid");
        if (!tokenValid(form.get("Token"), form.get("Tokenhash"), userId)) {
            return reply(fail("alert", BAD_TOKEN));
        }
        List<String> answer = new ArrayList<>();
        answer.add(form.getOrDefault("answer_text", ""));
        answers.put(answerKey(userId, form), answer);
        return reply(status(1, "Cevap kaydedildi."));
    }

    // True when token and seed are a pair issued to the user userId.
    private boolean tokenValid(String token, String seed, String userId) {
        String[] issued = token == null ? null : tokens.get(token);
        return issued != null && issued[0].equals(userId) && issued[1].equals(seed);
    }

    private static String answerKey(String userId, Map<String, String> form) {
        return userId + "/" + form.get("assign_id") + "/" + form.get("question_id") + "/" + form.get("QUESTION_UID");
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }

    private static JsonObject status(int status, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static JsonObject fail(String alertType, String msg) {
        JsonObject reply = status(0, msg);
        reply.addProperty("alert_type", alertType);
        return reply;
    }

    private static MockResponse reply(JsonObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    // The string value of key, or "" when it is absent or null (Gson leaves null fields out).
    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject jsonBody(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    /**
     * Parses a multipart/form-data body into name -> value: text parts decoded as UTF-8, file parts
     * as ISO-8859-1 (one char per byte, so getBytes(ISO_8859_1) gives the bytes back) with their
     * file name under "name.filename".
     */
    private static Map<String, String> multipart(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        byte[] body = request.getBody().readByteArray();
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        // Each part: delimiter, CRLF, headers, blank line, content, CRLF, next delimiter; the last
        // delimiter is followed by "--".
        while (at >= 0 && body[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length + 2;
            int contentStart = indexOf(body, blankLine, headersStart) + 4;
            int next = indexOf(body, delimiter, contentStart);
            String headers = new String(body, headersStart, contentStart - 4 - headersStart, StandardCharsets.UTF_8);
            String name = quoted(headers, "; name=\"");
            String fileName = quoted(headers, "; filename=\"");
            if (fileName == null) {
                form.put(name, new String(body, contentStart, next - 2 - contentStart, StandardCharsets.UTF_8));
            } else {
                form.put(name, new String(body, contentStart, next - 2 - contentStart, StandardCharsets.ISO_8859_1));
                form.put(name + ".filename", fileName);
            }
            at = next;
        }
        return form;
    }

    private static String quoted(String headers, String prefix) {
        int start = headers.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
