/*
 * Serves local imitations of the HTTP services the app calls, on the loopback address only,
 * keeping all their state as JSON files inside the folder given at start. One handler sends each
 * request to a branch by its path. Each branch reloads its JSON file, changes it and saves it
 * again on every call. The tables of address ranges and rates are CSV files read from stubs/server
 * under the working directory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in, for runs on this machine, of the servers the app calls: its backup API, its stats,
 * the country lookup, the exchange rates, the Google Drive v3 and Gmail REST calls, and Dropbox's
 * API v2 calls and sign-in page (DropboxHosts carries Dropbox's https hosts here). It listens
 * on 127.0.0.1 only and writes only inside the folder given at its start. Its tables (address
 * ranges, rates) are the CSV files beside this file, read from stubs/server under the working
 * directory. Start: java -cp CLASSES:ANDROID_ALL_JAR server.StandInServer PORT FOLDER
 */
public class StandInServer {

    private static final File DATA = new File("stubs/server");

    private final HttpServer http;
    private final File folder;

    private StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Port 0 takes a free port; getPort() tells which. */
    public static StandInServer start(int port, File folder) throws IOException {
        return new StandInServer(port, folder);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server at http://127.0.0.1:" + server.getPort() + "/, folder " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Dropbox's requests come under a first segment that names the host they were sent to.
            int slash = path.indexOf('/', 1);
            String host = slash > 0 ? path.substring(1, slash) : "";
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/api-db/dbAPI.php")) {
                reply(ex, 200, api(String.valueOf(query.get("apicall")), json(body)));
            } else if (path.equals("/api-stats/dbFunctions.php")) {
                reply(ex, 200, stats(String.valueOf(query.get("call")), json(body)));
            } else if (path.equals("/json") || path.startsWith("/json/")) {
                country(ex, path.length() > 6 ? path.substring(6) : ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.equals("/query")) {
                reply(ex, 200, exchange(query));
            } else if (path.startsWith("/upload/drive/v3/files") || path.startsWith("/drive/v3/files")) {
                drive(ex, path, query, body);
            } else if (path.equals("/gmail/v1/users/me/messages/send")) {
                gmail(ex, body);
            } else if (DropboxHosts.HOSTS.contains(host)) {
                dropbox(ex, host, path.substring(slash), query, body);
            } else {
                reply(ex, 404, error(404, "Not found: " + path));
            }
        } catch (JSONException e) {
            reply(ex, 400, error(400, "Bad JSON: " + e.getMessage()));
        } catch (Exception e) {
            reply(ex, 500, error(500, String.valueOf(e)));
        }
    }

    // The app's backup API: users by e-mail, backups per user, their tables, the password mail.
    private JSONObject api(String call, JSONObject in) throws IOException, JSONException {
        File file = new File(folder, "api/api.json");
        JSONObject db = load(file, "{\"users\":{},\"backups\":{},\"last_id\":0}");
        JSONObject users = db.getJSONObject("users");
        JSONObject backups = db.getJSONObject("backups");
        JSONObject out = new JSONObject().put("success", false);
        String email = in.optString("email");
        String idBackup = in.optString(KEY_ID_BACKUP);
        switch (call) {
            case "search_user":
                if (users.has(email)) {
                    out.put("success", true).put(KEY_ID_USER, users.getJSONObject(email).getString(KEY_ID_USER));
                } else {
                    out.put("message", "User not found: " + email);
                }
                break;
            case "create_user":
                if (email.isEmpty()) {
                    out.put("message", "The e-mail is required");
                } else if (users.has(email)) {
                    out.put("message", "The user already exists: " + email);
                } else {
                    users.put(email, in.put(KEY_ID_USER, nextId(db)));
                    out.put("success", true).put(KEY_ID_USER, in.getString(KEY_ID_USER));
                }
                break;
            case "get_backups_from_user":
                JSONArray list = new JSONArray();
                if (users.has(email)) {
                    String idUser = users.getJSONObject(email).getString(KEY_ID_USER);
                    for (Iterator<String> it = backups.keys(); it.hasNext(); ) {
                        JSONObject backup = backups.getJSONObject(it.next());
                        if (backup.getString(KEY_ID_USER).equals(idUser) && tables(backup.getString(KEY_ID_BACKUP)).exists()) {
                            list.put(backup);
                        }
                    }
                    out.put("success", true);
                } else {
                    out.put("message", "User not found: " + email);
                }
                out.put("content", list);
                break;
            case "create_backup":
                String idUser = in.optString(KEY_ID_USER);
                boolean known = false;
                for (Iterator<String> it = users.keys(); it.hasNext(); ) {
                    known |= users.getJSONObject(it.next()).getString(KEY_ID_USER).equals(idUser);
                }
                if (known) {
                    String id = nextId(db);
                    backups.put(id, new JSONObject().put(KEY_ID_BACKUP, id).put(KEY_ID_USER, idUser)
                            .put("date_creation", now("yyyy-MM-dd HH:mm:ss", false))
                            .put("created_in", in.optString("created_in")).put("automatic", in.optString("automatic", "0")));
                    out.put("success", true).put(KEY_ID_BACKUP, id);
                } else {
                    out.put("message", "User not found: " + idUser);
                }
                break;
            case "save_all_tables":
                JSONArray errors = new JSONArray();
                JSONArray content = in.optJSONArray("content");
                if (!backups.has(idBackup)) errors.put("Backup not found: " + idBackup);
                if (content == null) errors.put("No tables in content");
                for (int i = 0; content != null && i < content.length(); i++) {
                    JSONObject table = content.optJSONObject(i);
                    if (table == null || table.optString("table").isEmpty() || table.optJSONArray("records") == null) {
                        errors.put("Entry " + i + " of content has no table name or no records");
                    }
                }
                if (errors.length() > 0) {
                    out.put("message", errors);
                } else {
                    write(tables(idBackup), content.toString().getBytes(StandardCharsets.UTF_8));
                    out.put("success", true).put("message", content.length() + " tables saved");
                }
                break;
            case "get_all_tables":
                if (backups.has(idBackup) && tables(idBackup).exists()) {
                    String saved = new String(Files.readAllBytes(tables(idBackup).toPath()), StandardCharsets.UTF_8);
                    out.put("success", true).put(KEY_ID_BACKUP, idBackup).put("content", new JSONArray(saved));
                } else {
                    out.put("message", "Backup not found: " + idBackup);
                }
                break;
            case "delete_backups":
                JSONArray ids = in.optJSONArray("content");
                int deleted = 0;
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (backups.remove(ids.optString(i)) != null) {
                        Files.deleteIfExists(tables(ids.optString(i)).toPath());
                        deleted++;
                    }
                }
                out.put("success", true).put("message", deleted + " backups deleted");
                break;
            case "forgot_password":
                if (email.isEmpty()) {
                    out.put("message", "The e-mail is required");
                } else {
                    // Kept as the mail that the real server sends to the user.
                    write(new File(folder, "api/password_mails/" + nextId(db) + ".json"), in.toString(1).getBytes(StandardCharsets.UTF_8));
                    out.put("success", true).put("message", "Mail sent to " + email);
                }
                break;
            default:
                out.put("message", "Unknown call: " + call);
        }
        save(file, db);
        return out;
    }

    // Usage stats: one row per add_stat call, clicks and cancels counted on it, and every call counted.
    private JSONObject stats(String call, JSONObject in) throws IOException, JSONException {
        File file = new File(folder, "stats.json");
        JSONObject db = load(file, "{\"stats\":{},\"calls\":{},\"last_id\":0}");
        JSONObject stats = db.getJSONObject("stats");
        JSONObject out = new JSONObject().put("success", false);
        if (call.equals("add_stat") || call.equals("add_stat_and_cancel")) {
            String id = nextId(db);
            stats.put(id, in.put("clicks", 0).put("cancels", 0));
            out.put("success", true).put("id_stat", id);
        } else if (call.equals("add_click") || call.equals("add_cancel")) {
            JSONObject stat = stats.optJSONObject(in.optString("id_stat"));
            String key = call.equals("add_click") ? "clicks" : "cancels";
            if (stat != null) {
                stat.put(key, stat.getInt(key) + 1);
                out.put("success", true);
            } else {
                out.put("message", "Stat not found: " + in.optString("id_stat"));
            }
        } else {
            out.put("message", "Unknown call: " + call);
            return out;
        }
        JSONObject calls = db.getJSONObject("calls");
        calls.put(call, calls.optInt(call) + 1);
        save(file, db);
        return out;
    }

    // Country lookup of an IPv4 address in the address-range table.
    private void country(HttpExchange ex, String address) throws IOException, JSONException {
        long ip = ipv4(address);
        for (String[] row : table("address_ranges.csv")) {
            if (ip >= 0 && ip >= ipv4(row[0]) && ip <= ipv4(row[1])) {
                // Both answer forms the app reads: city/country/countryCode and city/country_name/country_code.
                reply(ex, 200, new JSONObject().put("ip", address).put("city", row[2]).put("country", row[3])
                        .put("countryCode", row[4]).put("country_name", row[3]).put("country_code", row[4]));
                return;
            }
        }
        reply(ex, 404, new JSONObject().put("message", "Address not in the table: " + address));
    }

    // Exchange rate from the rates table (units of each currency for one US dollar).
    private JSONObject exchange(Map<String, String> query) throws IOException, JSONException {
        Map<String, BigDecimal> rates = new HashMap<>();
        for (String[] row : table("rates.csv")) rates.put(row[0], new BigDecimal(row[1]));
        String from = query.get("from_currency");
        String to = query.get("to_currency");
        if (!"CURRENCY_EXCHANGE_RATE".equals(query.get("function")) || !rates.containsKey(from) || !rates.containsKey(to)) {
            return new JSONObject().put("Error Message", "Invalid API call: no rate from " + from + " to " + to);
        }
        // The rate is the ratio of two fixed table entries and the refresh time is the present
        // moment, so repeated calls give the same rate, unlike a live rates service.
        BigDecimal rate = rates.get(to).divide(rates.get(from), 8, RoundingMode.HALF_UP);
        return new JSONObject().put("Realtime Currency Exchange Rate", new JSONObject()
                .put("1. From_Currency Code", from).put("3. To_Currency Code", to)
                .put("5. Exchange Rate", rate.toPlainString())
                .put("6. Last Refreshed", now("yyyy-MM-dd HH:mm:ss", true)).put("7. Time Zone", "UTC"));
    }

    // Drive v3: multipart upload, file list and download of the one user's Drive.
    private void drive(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException, JSONException {
        // Any non-empty Bearer value is accepted here and for Gmail, unlike Google's servers,
        // which check the token and its scopes.
        if (bearer(ex) == null) {
            reply(ex, 401, error(401, "Request is missing required authentication credential."));
            return;
        }
        File dir = new File(folder, "drive");
        File file = new File(dir, "files.json");
        JSONObject db = load(file, "{\"files\":{},\"last_id\":0}");
        JSONObject files = db.getJSONObject("files");
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
            List<String[]> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), new String(body, StandardCharsets.ISO_8859_1));
            // Only uploadType=multipart is accepted in this stub, while Drive v3 also takes media
            // and resumable uploads.
            if (!"multipart".equals(query.get("uploadType")) || parts.size() != 2) {
                reply(ex, 400, error(400, "A multipart upload with a metadata part and a media part is required."));
                return;
            }
            JSONObject meta = new JSONObject(new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            byte[] media = parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1);
            String id = "file" + nextId(db);
            write(new File(dir, id), media);
            JSONObject resource = new JSONObject().put("kind", "drive#file").put("id", id)
                    .put("name", meta.optString("name", "Untitled"))
                    .put("mimeType", meta.optString("mimeType", "application/octet-stream"))
                    .put("modifiedTime", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)).put("size", String.valueOf(media.length));
            files.put(id, resource);
            save(file, db);
            reply(ex, 200, resource);
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // Every stored file comes back in one answer with no nextPageToken, and q, pageSize
            // and fields are ignored, unlike Drive v3, which filters and pages the list.
            JSONArray list = new JSONArray();
            for (Iterator<String> it = files.keys(); it.hasNext(); ) list.put(files.getJSONObject(it.next()));
            reply(ex, 200, new JSONObject().put("kind", "drive#fileList").put("files", list));
        } else if (method.equals("GET") && path.startsWith("/drive/v3/files/")) {
            String id = path.substring(16);
            JSONObject resource = files.optJSONObject(id);
            if (resource == null) {
                reply(ex, 404, error(404, "File not found: " + id));
            } else if ("media".equals(query.get("alt"))) {
                send(ex, 200, resource.getString("mimeType"), Files.readAllBytes(new File(dir, id).toPath()));
            } else {
                reply(ex, 200, resource);
            }
        } else {
            reply(ex, 404, error(404, "Not found: " + method + " " + path));
        }
    }

    // Gmail: users.messages.send with a base64url RFC 822 message; the mail and its attachments are kept.
    private void gmail(HttpExchange ex, byte[] body) throws IOException, JSONException {
        if (bearer(ex) == null) {
            reply(ex, 401, error(401, "Request is missing required authentication credential."));
            return;
        }
        String raw = json(body).optString("raw");
        if (raw.isEmpty()) {
            reply(ex, 400, error(400, "'raw' RFC822 payload message string required"));
            return;
        }
        String mail = new String(Base64.getUrlDecoder().decode(raw), StandardCharsets.ISO_8859_1);
        int end = mail.indexOf("\r\n\r\n");
        String headers = end < 0 ? mail : mail.substring(0, end);
        File file = new File(folder, "gmail/mails.json");
        JSONObject db = load(file, "{\"mails\":[],\"last_id\":0}");
        String id = nextId(db);
        File dir = new File(folder, "gmail/" + id);
        // The message is only written to the folder and never delivered, whereas Gmail's send call
        // mails it to its recipients.
        write(new File(dir, "message.eml"), mail.getBytes(StandardCharsets.ISO_8859_1));
        JSONArray attachments = new JSONArray();
        for (String[] part : parts(header(headers, "Content-Type"), mail)) {
            String name = param(part[0], "filename");
            if (name == null || new File(name).getName().equals("message.eml")) continue;
            name = new File(name).getName();
            boolean base64 = "base64".equalsIgnoreCase(header(part[0], "Content-Transfer-Encoding"));
            write(new File(dir, name), base64 ? Base64.getMimeDecoder().decode(part[1]) : part[1].getBytes(StandardCharsets.ISO_8859_1));
            attachments.put(name);
        }
        db.getJSONArray("mails").put(new JSONObject().put("id", id)
                .put("from", header(headers, "From")).put("to", header(headers, "To"))
                .put("subject", header(headers, "Subject")).put("attachments", attachments));
        save(file, db);
        reply(ex, 200, new JSONObject().put("id", id).put("threadId", id).put("labelIds", new JSONArray().put("SENT")));
    }

    // Dropbox: the sign-in page, then each account's files (inside its own folder) with that account's tokens.
    private void dropbox(HttpExchange ex, String host, String route, Map<String, String> query, byte[] body) throws IOException, JSONException {
        File dir = new File(folder, "dropbox");
        File file = new File(dir, "accounts.json");
        JSONObject db = load(file, "{\"accounts\":{},\"tokens\":{},\"last_id\":0}");
        JSONObject accounts = db.getJSONObject("accounts");
        JSONObject tokens = db.getJSONObject("tokens");
        if (host.equals("www.dropbox.com")) {
            // The sign-in page: its form sends the e-mail that signs in; a new token for that account goes back to the app.
            String email = query.get("email");
            if (!route.equals("/1/connect") || email == null || email.trim().isEmpty() || query.get("k") == null || query.get("state") == null) {
                reply(ex, 400, error(400, "The sign-in page takes k, state and the e-mail that signs in"));
                return;
            }
            // The e-mail in the query signs in with no password, and an unknown e-mail makes a new
            // account, unlike Dropbox's real sign-in page.
            if (!accounts.has(email)) accounts.put(email, new JSONObject().put("uid", nextId(db)));
            String uid = accounts.getJSONObject(email).getString("uid");
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            tokens.put(token, email);
            save(file, db);
            ex.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token
                    + "&uid=" + uid + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        String token = bearer(ex);
        String email = token == null ? null : tokens.optString(token, null);
        if (email == null) {
            reply(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/").put("error", tag("invalid_access_token")));
            return;
        }
        String uid = accounts.getJSONObject(email).getString("uid");
        File root = new File(dir, uid);
        // The argument: a header on the content host, the JSON body on the api host.
        String text = host.equals("content.dropboxapi.com") ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        JSONObject arg = text == null || text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
        File target = resolve(root, arg.optString("path"));
        boolean found = target != null && target.exists() && !target.equals(root);
        switch (route) {
            case "/2/users/get_current_account":
                // The names come from the part of the e-mail before '@' and the other fields are
                // fixed, where Dropbox returns the account's own profile.
                String name = email.substring(0, Math.max(email.indexOf('@'), 1));
                reply(ex, 200, new JSONObject().put("account_id", String.format("dbid:AA%033d", Long.parseLong(uid)))
                        .put("name", new JSONObject().put("given_name", name).put("surname", "").put("familiar_name", name)
                                .put("display_name", name).put("abbreviated_name", name.substring(0, 1).toUpperCase(Locale.ROOT)))
                        .put("email", email).put("email_verified", false).put("disabled", false).put("locale", "en")
                        .put("referral_link", "https://www.dropbox.com/referrals/" + uid).put("is_paired", false)
                        .put("account_type", tag("basic"))
                        .put("root_info", tag("user").put("root_namespace_id", uid).put("home_namespace_id", uid)));
                break;
            case "/2/files/list_folder":
                if (target == null || !target.isDirectory()) {
                    dropboxError(ex, "path", "not_found");
                    break;
                }
                JSONArray entries = new JSONArray();
                String[] names = target.list();
                Arrays.sort(names);
                for (String entry : names) entries.put(metadata(root, new File(target, entry)));
                // has_more is always false and the recursive argument is ignored, so only direct
                // children are listed, unlike Dropbox, which can recurse and pages long listings.
                reply(ex, 200, new JSONObject().put("entries", entries).put("cursor", "cursor:" + path(root, target)).put("has_more", false));
                break;
            case "/2/files/get_metadata":
                if (found) reply(ex, 200, metadata(root, target));
                else dropboxError(ex, "path", "not_found");
                break;
            case "/2/files/upload":
                Object mode = arg.opt("mode");
                // autorename is ignored and only the "overwrite" mode replaces an existing file;
                // any other mode, "update" included, gives a conflict, whereas Dropbox can rename
                // on conflict and overwrites on a matching rev in "update" mode.
                String writeMode = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : mode == null ? "add" : mode.toString();
                if (target == null || target.equals(root)) {
                    dropboxError(ex, "path", "malformed_path");
                } else if (found && !writeMode.equals("overwrite")) {
                    reply(ex, 409, new JSONObject().put("error_summary", "path/conflict/file/").put("error", tag("path")
                            .put("reason", tag("conflict").put("conflict", tag("file"))).put("upload_session_id", "")));
                } else {
                    write(target, body);
                    reply(ex, 200, metadata(root, target));
                }
                break;
            case "/2/files/download":
                if (found && target.isFile()) {
                    // A header is ASCII: other characters of the metadata go as JSON escapes.
                    StringBuilder result = new StringBuilder();
                    for (char c : metadata(root, target).toString().toCharArray()) result.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
                    ex.getResponseHeaders().set("Dropbox-API-Result", result.toString());
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(target.toPath()));
                } else {
                    dropboxError(ex, "path", "not_found");
                }
                break;
            case "/2/files/delete_v2":
                if (found) {
                    JSONObject metadata = metadata(root, target);
                    delete(target);
                    reply(ex, 200, new JSONObject().put("metadata", metadata));
                } else {
                    dropboxError(ex, "path_lookup", "not_found");
                }
                break;
            default:
                reply(ex, 400, error(400, "Unknown API function: " + route));
        }
    }

    // The file at a Dropbox path in the account's folder, names matched regardless of case as Dropbox does; null when the path leaves it.
    private static File resolve(File root, String path) {
        if (!path.isEmpty() && !path.startsWith("/")) return null;
        File file = root;
        for (String name : path.split("/")) {
            if (name.equals(".") || name.equals("..")) return null;
            if (name.isEmpty()) continue;
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) name = names[i];
            }
            file = new File(file, name);
        }
        return file;
    }

    private static String path(File root, File file) {
        return file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
    }

    private static JSONObject metadata(File root, File file) throws JSONException {
        String path = path(root, file);
        String lower = path.toLowerCase(Locale.ROOT);
        JSONObject metadata = tag(file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(lower.getBytes(StandardCharsets.UTF_8)))
                .put("path_lower", lower).put("path_display", path);
        if (file.isFile()) {
            String modified = format("yyyy-MM-dd'T'HH:mm:ss'Z'", true, new Date(file.lastModified()));
            metadata.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%015x", file.lastModified())).put("size", file.length());
        }
        return metadata;
    }

    private static void dropboxError(HttpExchange ex, String key, String reason) throws IOException, JSONException {
        reply(ex, 409, new JSONObject().put("error_summary", key + "/" + reason + "/").put("error", tag(key).put(key, tag(reason))));
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static void delete(File file) throws IOException {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        Files.delete(file.toPath());
    }

    private static final String KEY_ID_USER = "id_user";
    private static final String KEY_ID_BACKUP = "id_backup";

    private File tables(String idBackup) {
        return new File(folder, "api/tables/" + idBackup + ".json");
    }

    private static String nextId(JSONObject db) throws JSONException {
        db.put("last_id", db.getInt("last_id") + 1);
        return String.valueOf(db.getInt("last_id"));
    }

    private static JSONObject load(File file, String empty) throws IOException, JSONException {
        return new JSONObject(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : empty);
    }

    private static void save(File file, JSONObject json) throws IOException, JSONException {
        write(file, json.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split("\\s*,\\s*"));
        }
        return rows;
    }

    private static long ipv4(String address) {
        String[] bytes = address.split("\\.");
        if (bytes.length != 4) return -1;
        long ip = 0;
        try {
            for (String b : bytes) {
                int value = Integer.parseInt(b);
                if (value < 0 || value > 255) return -1;
                ip = ip * 256 + value;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return ip;
    }

    // Splits a multipart body (kept as ISO-8859-1 text, so bytes stay as they are) into {headers, content} pairs.
    private static List<String[]> parts(String contentType, String body) {
        List<String[]> parts = new ArrayList<>();
        String boundary = contentType == null ? null : param(contentType, "boundary");
        if (boundary == null) return parts;
        String[] chunks = body.split(Pattern.quote("--" + boundary));
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            int start = chunks[i].indexOf("\r\n\r\n");
            if (start < 0) continue;
            String content = chunks[i].substring(start + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.add(new String[]{chunks[i].substring(0, start), content});
        }
        return parts;
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"?([^\";\r\n]+)\"?", Pattern.CASE_INSENSITIVE).matcher(header);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String header(String headers, String name) {
        Matcher m = Pattern.compile("^" + name + ":\\s*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7 ? auth.substring(7).trim() : null;
    }

    private static String now(String pattern, boolean utc) {
        return format(pattern, utc, new Date());
    }

    private static String format(String pattern, boolean utc, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
