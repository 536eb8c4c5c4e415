/*
 * Holds all its state in memory for as long as the instance lives and listens on a loopback port
 * that the system picks. It answers each API call and each DAV client request under the instance's
 * own lock, so requests take effect one at a time.
 */
package morga.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the MOrga cloud server (the vendor's API at https://morga.example/api/v1), which is
 * not reachable here. A small in-memory HTTP server on 127.0.0.1 that implements only the calls
 * de.teltedex.caldavmail.protocol.MorgaCloudClient makes: sign-in, refresh, sign-out, account
 * deletion and membership, the vault blob with a revision check, the record log, attachments,
 * push tokens, translations, admin accounts, owned inventory and hosted-DAV access. It keeps what
 * the app sends and answers from it. Accounts are made by a test's own call ({@link #addAccount});
 * they have plan "free" and role "user" unless a test's own call ({@link #setPlan}, {@link
 * #setRole}) or an admin's request sets another. Team calendars keep the owner's ciphertext name
 * and the members with their roles, each member's keys as the owner wrapped them for the member's
 * published identity key, and the events as ciphertext per key epoch; the server never sees a
 * calendar key, and a busy-role member gets no details ciphertext. Publications are such calendars
 * of kind "publication", replaced as a whole under a revision and digest check. Hosted-DAV sync
 * (dav-sync.php) keeps each served collection's resources as DAV clients see them; a test's own
 * call ({@link #putDavResource}) stands in for a DAV client's write, and a DAV client with a login
 * the app created reads and writes single resources over HTTP (/dav/, no PROPFIND or REPORT). The
 * unlock view hands out the vault's password wrappings. A team calendar kept as originals
 * (write_originals) keeps its records with their format version beside the protected metadata, both
 * ciphertext; the original files stay attachments of whoever stored them, which every account of
 * the same team may read. A team calendar served over DAV keeps its resources bound to the team's
 * records and its original files with the team; its operations take their team changes as
 * write_originals does. Not implemented: moved-record tracking and peer confirmation.
 */
public final class MorgaCloudStandIn implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /** Refresh tokens already replaced by a prepared one; a repeated refresh with them is answered again. */
    private final Map<String, String> replacedRefreshTokens = new HashMap<>();
    private long translationRevision = 1;
    private final Map<String, Map<String, String>> translationOverrides = new TreeMap<>();
    private long accessLifetimeMillis = 15 * 60_000L;
    private final Map<String, Team> teams = new LinkedHashMap<>();

    private static final class Team {
        final Account owner;
        final String id;
        final String kind;
        String nameCipher;
        boolean separate;
        String sourceOrigin = "";
        String digest = "";
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        final Map<String, JsonObject> attachments = new HashMap<>();
        final Map<String, JsonObject> wraps = new HashMap<>();
        final Map<String, JsonObject> events = new LinkedHashMap<>();
        long revision;
        boolean rotationRequired;
        /** Member keys start at epoch 1 (epoch 0's key is the owner's name key). */
        long keyEpoch = 1;
        /** The protected metadata of a calendar kept as originals: revision, key epoch, busy, details. */
        JsonObject metadata;
        JsonObject sharedBuffers;
        long sharedBufferRevision;

        Team(Account owner, String id, String kind, String nameCipher) {
            this.owner = owner;
            this.id = id;
            this.kind = kind;
            this.nameCipher = nameCipher;
        }
    }

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        final String displayName;
        final String password;
        String plan = "free";
        String role = "user";
        JsonObject vault;
        long vaultRevision;
        long recordRevision;
        long calendarRevision;
        final Map<String, JsonObject> records = new LinkedHashMap<>();
        final Map<String, JsonObject> attachments = new HashMap<>();
        final Map<String, List<String>> fileReferences = new HashMap<>();
        final List<String> pushTokens = new ArrayList<>();
        JsonObject inventory;
        final Map<String, JsonObject> credentials = new LinkedHashMap<>();
        final Map<String, DavCollection> dav = new HashMap<>();
        String identityKey;

        Account(String email, String displayName, String password) {
            this.email = email;
            this.displayName = displayName;
            this.password = password;
        }
    }

    private record Token(Account account, String deviceId, long expiresAt) {
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    public MorgaCloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.createContext("/dav/", this::handleDavClient);
        server.start();
    }

    /** Starts a stand-in and prints its base URL; it runs until the process ends. */
    public static void main(String[] args) throws IOException {
        MorgaCloudStandIn standIn = new MorgaCloudStandIn();
        System.out.println(standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- a test's own calls ----

    public synchronized String addAccount(String email, String password) {
        Account account = new Account(email, email.substring(0, email.indexOf('@')), password);
        accounts.put(email, account);
        return account.id;
    }

    public synchronized void setPlan(String email, String plan) {
        account(email).plan = plan;
    }

    public synchronized void setRole(String email, String role) {
        account(email).role = role;
    }

    public synchronized String plan(String email) {
        return account(email).plan;
    }

    /** The text an admin saved for a key in a language, or null. */
    public synchronized String translation(String language, String key) {
        return translationOverrides.getOrDefault(language, Map.of()).get(key);
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }

    /** Lets the access tokens of later sign-ins expire after the given time. */
    public synchronized void setAccessLifetimeMillis(long millis) {
        accessLifetimeMillis = millis;
    }

    /** How many refresh tokens of the account the server still accepts (a sign-out removes its own). */
    public synchronized long refreshTokenCount(String email) {
        Account account = account(email);
        return refreshTokens.values().stream().filter(token -> token.account() == account).count();
    }

    /** The ciphers (as the app sent them) of the account's live records of one type. */
    public synchronized List<String> recordCiphers(String email, String type) {
        return account(email).records.values().stream()
                .filter(record -> record.get("type").getAsString().equals(type) && !record.get("deleted").getAsBoolean())
                .map(record -> record.get("cipher").toString())
                .toList();
    }

    public synchronized List<String> pushTokens(String email) {
        return List.copyOf(account(email).pushTokens);
    }

    /** The (type, id, collection) memberships the account's last inventory submissions named. */
    public synchronized List<String> inventoryMemberships(String email) {
        List<String> memberships = new ArrayList<>();
        JsonObject inventory = account(email).inventory;
        if (inventory != null) inventory.getAsJsonArray("memberships").forEach(value -> memberships.add(
                value.getAsJsonObject().get("type").getAsString() + " " + value.getAsJsonObject().get("collection_id").getAsString()));
        return memberships;
    }

    private Account account(String email) {
        Account account = accounts.get(email);
        if (account == null) throw new IllegalArgumentException("unknown account " + email);
        return account;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = new JsonObject();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (raw.length > 0) body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String accessToken = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), endpoint, query, body, accessToken);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("error", failure.code);
        } catch (RuntimeException error) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", "invalid_request");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject route(String method, String endpoint, Map<String, String> query, JsonObject body, String token) {
        String action = body.has("action") ? body.get("action").getAsString() : "";
        String view = query.getOrDefault("view", "");
        switch (endpoint) {
            case "auth.php":
                if (action.equals("login")) return login(body);
                if (action.equals("refresh")) return refresh(body);
                if (action.equals("logout")) return logout(token, body);
                break;
            case "account.php":
                if (method.equals("GET") && view.equals("membership")) return membership(authorize(token).account());
                if (action.equals("delete_account")) return deleteAccount(authorize(token), body);
                if (method.equals("GET") && view.equals("devices")) return devices(authorize(token).account());
                break;
            case "vault.php":
                if (method.equals("GET")) return vault(authorize(token).account());
                if (action.equals("create")) return createVault(authorize(token).account(), body);
                if (action.equals("update")) return updateVault(authorize(token).account(), body);
                break;
            case "sync.php":
                if (method.equals("GET") && view.equals("records")) return records(authorize(token).account(), query);
                if (action.equals("push")) return push(authorize(token).account(), body, false);
                if (action.equals("push_calendar")) return push(authorize(token).account(), body, true);
                if (action.equals("file_references")) return fileReferences(authorize(token).account(), body);
                break;
            case "attachments.php":
                return attachments(authorize(token).account(), method, view, query, body);
            case "push.php":
                if (action.equals("register")) {
                    Account account = authorize(token).account();
                    String value = body.get("token").getAsString();
                    if (!account.pushTokens.contains(value)) account.pushTokens.add(value);
                    return new JsonObject();
                }
                break;
            case "translations.php":
                if (method.equals("GET") && view.equals("public")) return translations();
                if (method.equals("GET") && view.equals("admin")) {
                    requireAdmin(authorize(token).account());
                    return translations();
                }
                if (action.equals("update")) return updateTranslation(authorize(token).account(), body);
                break;
            case "admin.php":
                if (method.equals("GET") && view.equals("accounts")) return adminAccounts(authorize(token).account());
                if (action.equals("update_account")) return updateAdminAccount(authorize(token).account(), body);
                break;
            case "inventory.php":
                return inventory(authorize(token).account(), method, action, body);
            case "dav-access.php":
                return davAccess(authorize(token).account(), method, action, body);
            case "dav-sync.php":
                return davSync(authorize(token).account(), method, action, query, body);
            case "teams.php":
                return teams(authorize(token).account(), method, action, view, query, body);
            default:
                break;
        }
        throw new Failure(404, "unknown_call");
    }

    // ---- session ----

    private JsonObject login(JsonObject body) {
        Account account = accounts.get(body.get("email").getAsString());
        if (account == null || !account.password.equals(body.get("password").getAsString())) {
            throw new Failure(401, "invalid_credentials");
        }
        String deviceId = body.has("device_id") ? body.get("device_id").getAsString() : UUID.randomUUID().toString();
        return session(account, deviceId, token());
    }

    private JsonObject refresh(JsonObject body) {
        String refreshToken = body.get("refresh_token").getAsString();
        String prepared = body.has("prepared_refresh_token") ? body.get("prepared_refresh_token").getAsString() : null;
        Token current = refreshTokens.get(refreshToken);
        if (current == null && prepared != null && prepared.equals(replacedRefreshTokens.get(refreshToken))) {
            // The answer to an earlier refresh with this pair was lost: answer it again.
            current = refreshTokens.get(prepared);
            refreshTokens.remove(prepared);
        }
        if (current == null || current.expiresAt() < System.currentTimeMillis()) {
            throw new Failure(401, "invalid_refresh_token");
        }
        refreshTokens.remove(refreshToken);
        String next = prepared != null ? prepared : token();
        if (prepared != null) replacedRefreshTokens.put(refreshToken, prepared);
        return session(current.account(), current.deviceId(), next);
    }

    private JsonObject session(Account account, String deviceId, String refreshToken) {
        long now = System.currentTimeMillis();
        String accessToken = token();
        Token access = new Token(account, deviceId, now + accessLifetimeMillis);
        Token refresh = new Token(account, deviceId, now + 30L * 24 * 3_600_000L);
        accessTokens.put(accessToken, access);
        refreshTokens.put(refreshToken, refresh);
        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.id);
        json.addProperty("email", account.email);
        json.addProperty("display_name", account.displayName);
        json.addProperty("device_id", deviceId);
        json.addProperty("access_token", accessToken);
        json.addProperty("refresh_token", refreshToken);
        json.addProperty("access_expires_at", access.expiresAt());
        json.addProperty("refresh_expires_at", refresh.expiresAt());
        json.addProperty("account_plan", account.plan);
        return json;
    }

    private JsonObject logout(String token, JsonObject body) {
        Token access = authorize(token);
        accessTokens.remove(token);
        Token refresh = refreshTokens.get(body.get("refresh_token").getAsString());
        if (refresh != null && refresh.account() == access.account()) refreshTokens.remove(body.get("refresh_token").getAsString());
        return new JsonObject();
    }

    private Token authorize(String token) {
        Token access = token == null ? null : accessTokens.get(token);
        if (access == null || access.expiresAt() < System.currentTimeMillis() || !accounts.containsValue(access.account())) {
            throw new Failure(401, "invalid_access_token");
        }
        return access;
    }

    private JsonObject membership(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", account.id);
        json.addProperty("plan", account.plan);
        json.addProperty("role", account.role);
        return json;
    }

    private JsonObject deleteAccount(Token access, JsonObject body) {
        Account account = access.account();
        if (!account.password.equals(body.get("password").getAsString())) throw new Failure(403, "account_password_incorrect");
        accounts.remove(account.email);
        accessTokens.values().removeIf(token -> token.account() == account);
        refreshTokens.values().removeIf(token -> token.account() == account);
        JsonObject json = new JsonObject();
        json.addProperty("deleted", true);
        return json;
    }

    // ---- vault ----

    private JsonObject vault(Account account) {
        if (account.vault == null) throw new Failure(404, "vault_not_found");
        JsonObject json = account.vault.deepCopy();
        json.addProperty("revision", account.vaultRevision);
        return json;
    }

    private JsonObject createVault(Account account, JsonObject body) {
        if (!account.plan.equals("abo")) throw new Failure(403, "plan_required");
        if (account.vault != null) throw new Failure(409, "vault_exists");
        JsonObject vault = new JsonObject();
        vault.add("cipher", body.getAsJsonObject("cipher"));
        JsonArray wrappings = new JsonArray();
        wrappings.add(body.getAsJsonObject("key_wrapping"));
        vault.add("key_wrappings", wrappings);
        vault.addProperty("updated_at", java.time.Instant.now().toString());
        account.vault = vault;
        account.vaultRevision = 1;
        return revision(account.vaultRevision);
    }

    private JsonObject updateVault(Account account, JsonObject body) {
        if (account.vault == null) throw new Failure(404, "vault_not_found");
        if (body.get("expected_revision").getAsLong() != account.vaultRevision) throw new Failure(409, "revision_conflict");
        account.vault.add("cipher", body.getAsJsonObject("cipher"));
        account.vault.addProperty("updated_at", java.time.Instant.now().toString());
        account.vaultRevision++;
        return revision(account.vaultRevision);
    }

    private static JsonObject revision(long value) {
        JsonObject json = new JsonObject();
        json.addProperty("revision", value);
        return json;
    }

    // ---- record log ----

    private JsonObject records(Account account, Map<String, String> query) {
        long since = Long.parseLong(query.get("since"));
        int limit = Integer.parseInt(query.get("limit"));
        List<JsonObject> newer = account.records.values().stream()
                .filter(record -> record.get("revision").getAsLong() > since)
                .sorted((a, b) -> Long.compare(a.get("revision").getAsLong(), b.get("revision").getAsLong()))
                .toList();
        JsonArray page = new JsonArray();
        newer.stream().limit(limit).forEach(page::add);
        JsonObject json = new JsonObject();
        json.add("records", page);
        boolean hasMore = newer.size() > limit;
        json.addProperty("current_revision", hasMore
                ? page.get(page.size() - 1).getAsJsonObject().get("revision").getAsLong()
                : account.recordRevision);
        json.addProperty("has_more", hasMore);
        json.addProperty("calendar_atomic_upload", true);
        return json;
    }

    /** All changes of one push apply together, or none when one expected revision is stale. */
    private JsonObject push(Account account, JsonObject body, boolean calendar) {
        if (calendar && body.get("expected_calendar_revision").getAsLong() != account.calendarRevision) {
            throw new Failure(409, "calendar_revision_conflict");
        }
        JsonArray changes = body.getAsJsonArray("changes");
        for (JsonElement value : changes) {
            JsonObject change = value.getAsJsonObject();
            JsonObject stored = account.records.get(key(change));
            long current = stored == null ? 0 : stored.get("revision").getAsLong();
            if (change.get("expected_revision").getAsLong() != current) throw new Failure(409, "revision_conflict");
        }
        JsonArray applied = new JsonArray();
        for (JsonElement value : changes) {
            JsonObject change = value.getAsJsonObject();
            long revision = ++account.recordRevision;
            JsonObject record = new JsonObject();
            record.add("type", change.get("type"));
            record.add("id", change.get("id"));
            record.addProperty("revision", revision);
            record.add("deleted", change.get("deleted"));
            if (change.has("cipher")) record.add("cipher", change.get("cipher"));
            record.add("format_version", change.get("format_version"));
            if (change.has("collection_id")) record.add("collection_id", change.get("collection_id"));
            account.records.put(key(change), record);
            JsonObject item = new JsonObject();
            item.add("type", change.get("type"));
            item.add("id", change.get("id"));
            item.addProperty("revision", revision);
            applied.add(item);
        }
        if (calendar) account.calendarRevision = account.recordRevision;
        JsonObject json = new JsonObject();
        json.add("applied", applied);
        json.addProperty("current_revision", account.recordRevision);
        return json;
    }

    private static String key(JsonObject change) {
        return change.get("type").getAsString() + "\n" + change.get("id").getAsString();
    }

    private JsonObject fileReferences(Account account, JsonObject body) {
        List<String> files = new ArrayList<>();
        for (JsonElement value : body.getAsJsonArray("changes")) {
            JsonObject change = value.getAsJsonObject();
            if (change.has("file_ids")) change.getAsJsonArray("file_ids").forEach(id -> files.add(id.getAsString()));
        }
        account.fileReferences.put(body.get("collection_id").getAsString(), files);
        return new JsonObject();
    }

    private JsonObject attachments(Account account, String method, String view, Map<String, String> query, JsonObject body) {
        JsonObject json = new JsonObject();
        if (method.equals("GET") && view.equals("exists")) {
            json.addProperty("exists", sharedAttachment(account, query.get("id")) != null);
            return json;
        }
        if (method.equals("GET") && view.equals("file")) {
            JsonObject cipher = sharedAttachment(account, query.get("id"));
            if (cipher == null) throw new Failure(404, "attachment_not_found");
            json.add("cipher", cipher);
            return json;
        }
        if (body.has("action") && body.get("action").getAsString().equals("put")) {
            account.attachments.put(body.get("id").getAsString(), body.getAsJsonObject("cipher"));
            return json;
        }
        if (method.equals("GET") && view.equals("team_file")) {
            JsonObject cipher = member(account, query.get("calendar_id")).attachments.get(query.get("id"));
            if (cipher == null) throw new Failure(404, "attachment_not_found");
            json.add("cipher", cipher);
            return json;
        }
        if (body.has("action") && body.get("action").getAsString().equals("put_team")) {
            Team team = member(account, body.get("calendar_id").getAsString());
            team.attachments.put(body.get("id").getAsString(), body.getAsJsonObject("cipher"));
            return json;
        }
        throw new Failure(404, "unknown_call");
    }

    /**
     * The account's own file, else one another account of a shared team calendar stored: the
     * originals of a team calendar are files of whoever wrote them, named by a hash of their
     * content and the team's key; those of a team calendar served over DAV are the team's.
     */
    private JsonObject sharedAttachment(Account account, String id) {
        if (account.attachments.containsKey(id)) return account.attachments.get(id);
        for (Team team : teams.values()) {
            if (team.owner != account && !team.members.containsKey(account.id)) continue;
            if (team.attachments.containsKey(id)) return team.attachments.get(id);
            for (Account other : accounts.values()) {
                boolean inTeam = other == team.owner || team.members.containsKey(other.id);
                if (inTeam && other.attachments.containsKey(id)) return other.attachments.get(id);
            }
        }
        return null;
    }

    // ---- translations and admin ----

    private JsonObject translations() {
        JsonObject json = new JsonObject();
        json.addProperty("revision", translationRevision);
        JsonObject overrides = new JsonObject();
        translationOverrides.forEach((language, texts) -> {
            JsonObject values = new JsonObject();
            texts.forEach(values::addProperty);
            overrides.add(language, values);
        });
        json.add("overrides", overrides);
        json.add("catalogs", new JsonObject());
        json.add("languages", new JsonArray());
        json.add("packs", new JsonObject());
        return json;
    }

    private JsonObject updateTranslation(Account account, JsonObject body) {
        requireAdmin(account);
        if (body.get("expected_revision").getAsLong() != translationRevision) throw new Failure(409, "revision_conflict");
        String key = body.get("key").getAsString();
        // No values resets the key to the app's own texts.
        if (body.getAsJsonObject("values").size() == 0) translationOverrides.values().forEach(texts -> texts.remove(key));
        for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("values").entrySet()) {
            translationOverrides.computeIfAbsent(entry.getKey(), language -> new TreeMap<>())
                    .put(key, entry.getValue().getAsString());
        }
        translationRevision++;
        return translations();
    }

    private static void requireAdmin(Account account) {
        if (!account.role.equals("admin") && !account.role.equals("manager")) throw new Failure(403, "admin_required");
    }

    private JsonObject adminAccounts(Account admin) {
        requireAdmin(admin);
        JsonArray list = new JsonArray();
        accounts.values().forEach(account -> list.add(adminAccount(account)));
        JsonObject json = new JsonObject();
        json.add("accounts", list);
        return json;
    }

    private JsonObject updateAdminAccount(Account admin, JsonObject body) {
        requireAdmin(admin);
        String id = body.get("account_id").getAsString();
        Account account = accounts.values().stream().filter(it -> it.id.equals(id)).findFirst()
                .orElseThrow(() -> new Failure(404, "account_not_found"));
        if (!account.role.equals(body.get("expected_role").getAsString())
                || !account.plan.equals(body.get("expected_plan").getAsString())) {
            throw new Failure(409, "account_changed");
        }
        account.role = body.get("role").getAsString();
        account.plan = body.get("plan").getAsString();
        return adminAccount(account);
    }

    private static JsonObject adminAccount(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("id", account.id);
        json.addProperty("email", account.email);
        json.addProperty("display_name", account.displayName);
        json.addProperty("role", account.role);
        json.addProperty("plan", account.plan);
        json.addProperty("verified_active", true);
        return json;
    }

    // ---- owned inventory ----

    private JsonObject inventory(Account account, String method, String action, JsonObject body) {
        if (account.inventory == null) {
            account.inventory = new JsonObject();
            account.inventory.addProperty("version", 1);
            account.inventory.add("inventory_revision", null);
            account.inventory.addProperty("generation", 0);
            account.inventory.add("collections", new JsonArray());
            account.inventory.add("memberships", new JsonArray());
            account.inventory.add("required_team_calendars", new JsonArray());
        }
        JsonObject inventory = account.inventory;
        if (method.equals("GET")) {
            JsonObject json = inventory.deepCopy();
            json.addProperty("record_revision", account.recordRevision);
            json.remove("memberships");
            return json;
        }
        if (body.get("expected_record_revision").getAsLong() != account.recordRevision
                || body.get("expected_generation").getAsLong() != inventory.get("generation").getAsLong()) {
            throw new Failure(409, "inventory_changed");
        }
        // The inventory is stamped with the record revision it describes.
        long revision = account.recordRevision;
        if (action.equals("full") || action.equals("register")) {
            JsonArray collections = action.equals("full") ? new JsonArray() : inventory.getAsJsonArray("collections");
            // A definition names no DAV state: a collection already known keeps whether it is
            // served and under which name, as the DAV selection set them.
            Map<String, JsonObject> known = new HashMap<>();
            inventory.getAsJsonArray("collections").forEach(value -> known.put(value.getAsJsonObject().get("id").getAsString(), value.getAsJsonObject()));
            for (JsonElement value : body.getAsJsonArray("collections")) {
                JsonObject definition = value.getAsJsonObject();
                JsonObject collection = new JsonObject();
                for (String name : List.of("id", "kind", "origin", "team_calendar_id", "deleted")) {
                    collection.add(name, definition.get(name));
                }
                JsonObject previous = known.get(definition.get("id").getAsString());
                collection.addProperty("revision", revision);
                collection.addProperty("key_epoch", 1);
                collection.addProperty("dav_enabled", previous != null && previous.get("dav_enabled").getAsBoolean());
                collection.add("display_name", previous == null ? null : previous.get("display_name"));
                collection.addProperty("retained", false);
                collections.add(collection);
            }
            inventory.add("collections", collections);
            if (action.equals("full")) inventory.add("memberships", body.getAsJsonArray("memberships"));
            else body.getAsJsonArray("memberships").forEach(inventory.getAsJsonArray("memberships")::add);
        } else if (!action.equals("teams")) {
            throw new Failure(404, "unknown_call");
        }
        inventory.addProperty("inventory_revision", revision);
        inventory.addProperty("generation", inventory.get("generation").getAsLong() + 1);
        JsonObject json = new JsonObject();
        json.addProperty("inventory_revision", revision);
        json.addProperty("generation", inventory.get("generation").getAsLong());
        json.addProperty("collection_count", inventory.getAsJsonArray("collections").size());
        json.addProperty("membership_count", inventory.getAsJsonArray("memberships").size());
        json.addProperty("replayed", false);
        return json;
    }

    // ---- hosted DAV access ----

    private JsonObject davAccess(Account account, String method, String action, JsonObject body) {
        JsonObject json = new JsonObject();
        if (method.equals("GET")) {
            json.addProperty("account_plan", account.plan);
            JsonArray credentials = new JsonArray();
            account.credentials.values().forEach(credentials::add);
            json.add("credentials", credentials);
            return json;
        }
        switch (action) {
            case "create_credential": {
                if (!account.plan.equals("abo")) throw new Failure(403, "plan_required");
                JsonObject credential = new JsonObject();
                String id = UUID.randomUUID().toString();
                credential.addProperty("id", id);
                credential.add("label", body.get("label"));
                credential.add("revoked_at", null);
                JsonArray scopes = new JsonArray();
                for (JsonElement value : body.getAsJsonArray("scopes")) {
                    JsonObject requested = value.getAsJsonObject();
                    JsonObject scope = new JsonObject();
                    scope.add("collection_id", requested.get("collection_id"));
                    scope.addProperty("kind", collectionKind(account, requested.get("collection_id").getAsString()));
                    scope.add("display_name", null);
                    scope.add("can_write", requested.get("can_write"));
                    scope.addProperty("available", true);
                    scope.addProperty("url", davUrl(requested.get("collection_id").getAsString()));
                    scopes.add(scope);
                }
                credential.add("scopes", scopes);
                account.credentials.put(id, credential);
                json.addProperty("username", account.email + "+" + id.substring(0, 8));
                json.addProperty("password", token());
                davLogins.put(json.get("username").getAsString() + ":" + json.get("password").getAsString(), new DavLogin(account, id));
                return json;
            }
            case "selection": {
                // Which of the account's collections are served over DAV.
                JsonObject collection = inventoryCollection(account, body.get("collection_id").getAsString());
                if (body.get("expected_revision").getAsLong() != collection.get("revision").getAsLong()) throw new Failure(409, "revision_conflict");
                collection.add("dav_enabled", body.get("selected"));
                collection.add("display_name", body.get("display_name"));
                json.add("id", collection.get("id"));
                json.add("revision", collection.get("revision"));
                json.add("selected", body.get("selected"));
                json.add("key_epoch", collection.get("key_epoch"));
                return json;
            }
            case "revoke_credential": {
                JsonObject credential = account.credentials.get(body.get("credential_id").getAsString());
                if (credential == null) throw new Failure(404, "credential_not_found");
                credential.addProperty("revoked_at", java.time.Instant.now().toString());
                json.addProperty("revoked", true);
                return json;
            }
            default:
                throw new Failure(404, "unknown_call");
        }
    }

    private static String collectionKind(Account account, String collectionId) {
        return inventoryCollection(account, collectionId).get("kind").getAsString();
    }

    private static JsonObject inventoryCollection(Account account, String collectionId) {
        if (account.inventory != null) {
            for (JsonElement value : account.inventory.getAsJsonArray("collections")) {
                JsonObject collection = value.getAsJsonObject();
                if (collection.get("id").getAsString().equals(collectionId)) return collection;
            }
        }
        throw new Failure(404, "collection_not_found");
    }

    // ---- DAV clients ----

    private record DavLogin(Account account, String credentialId) {
    }

    private final Map<String, DavLogin> davLogins = new HashMap<>();

    /** Where a DAV client reaches a collection with a login the app created. */
    public String davUrl(String collectionId) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/" + collectionId + "/";
    }

    /**
     * A DAV client's GET and PUT of one resource (/dav/collection/uri, Basic login of a credential
     * the app created): only a collection in the credential's scopes while it is not revoked, a
     * PUT only with can_write. What it writes waits for the app like {@link #putDavResource}.
     */
    private void handleDavClient(HttpExchange exchange) throws IOException {
        int status;
        byte[] out = new byte[0];
        String[] path = exchange.getRequestURI().getPath().substring("/dav/".length()).split("/", 2);
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            DavLogin login = basic == null || !basic.startsWith("Basic ") ? null
                    : davLogins.get(new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8));
            JsonObject credential = login == null ? null : login.account().credentials.get(login.credentialId());
            JsonObject scope = null;
            if (credential != null && credential.get("revoked_at").isJsonNull()) {
                for (JsonElement value : credential.getAsJsonArray("scopes")) {
                    if (value.getAsJsonObject().get("collection_id").getAsString().equals(path[0])) scope = value.getAsJsonObject();
                }
            }
            // Unlike a server following HTTP (RFC 9110), which must send a WWW-Authenticate header
            // with every 401, this stub sends 401 with no such header. It gives that 401 to a
            // missing or unknown login, a revoked credential, a collection outside the
            // credential's scopes and a path that names no resource inside the collection.
            if (scope == null || path.length < 2) {
                status = 401;
            } else if (exchange.getRequestMethod().equals("PUT")) {
                // A permitted write answers 201 even when it replaces an existing resource, where
                // HTTP answers 200 or 204 for a replacement. If-Match and If-None-Match are never
                // read, so a write here never fails a precondition the way it can on a server that
                // evaluates them.
                status = scope.get("can_write").getAsBoolean() ? 201 : 403;
                if (status == 201) putDavResource(login.account().email, path[0], path[1], new String(raw, StandardCharsets.UTF_8));
            } else {
                String text = davResource(login.account().email, path[0], path[1]);
                status = text == null ? 404 : 200;
                if (text != null) out = text.getBytes(StandardCharsets.UTF_8);
            }
        }
        // The stub sends no ETag header with a GET or PUT answer, even though storeResource gives
        // each resource an etag in its kept state. It labels every answer text/vcard, including
        // error answers and content that is not a vCard.
        exchange.getResponseHeaders().set("Content-Type", "text/vcard; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    // ---- hosted DAV sync ----

    /**
     * A collection served over DAV: its resources by uri as DAV clients see them (base64 content,
     * the records each is bound to, and whether a DAV client changed it since the app last settled
     * it), under a DAV revision that rises with every change.
     */
    private static final class DavCollection {
        long revision;
        final TreeMap<String, JsonObject> resources = new TreeMap<>();
        /** Each applied operation's receipt and the fingerprint the device sent with it, by operation id. */
        final Map<String, JsonObject> operations = new HashMap<>();
    }

    private boolean loseDavAnswer;

    /** The next publish or receive is applied, but its answer is lost (the device gets a 503). */
    public synchronized void loseNextDavAnswer() {
        loseDavAnswer = true;
    }

    /** A DAV client's write (the test's own call stands in for it): null deletes the resource. */
    public synchronized void putDavResource(String email, String collectionId, String uri, String text) {
        Account account = account(email);
        DavCollection dav = account.dav.computeIfAbsent(collectionId, id -> new DavCollection());
        JsonObject resource = dav.resources.computeIfAbsent(uri, key -> new JsonObject());
        if (!resource.has("records")) resource.add("records", new JsonArray());
        storeResource(dav, uri, resource, text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        resource.addProperty("pending", true);
    }

    /** The uris of the collection's resources DAV clients read, as a listing would name them. */
    public synchronized List<String> davUris(String email, String collectionId) {
        DavCollection dav = account(email).dav.get(collectionId);
        if (dav == null) return List.of();
        return dav.resources.values().stream().filter(it -> it.has("resource_base64")).map(it -> it.get("uri").getAsString()).toList();
    }

    /** What DAV clients read at uri, or null. */
    public synchronized String davResource(String email, String collectionId, String uri) {
        DavCollection dav = account(email).dav.get(collectionId);
        JsonObject resource = dav == null ? null : dav.resources.get(uri);
        if (resource == null || !resource.has("resource_base64")) return null;
        return new String(Base64.getDecoder().decode(resource.get("resource_base64").getAsString()), StandardCharsets.UTF_8);
    }

    private static void storeResource(DavCollection dav, String uri, JsonObject resource, String base64) {
        long revision = ++dav.revision;
        resource.addProperty("uri", uri);
        resource.addProperty("revision", revision);
        resource.addProperty("deleted", base64 == null);
        resource.addProperty("etag", "\"" + revision + "\"");
        resource.remove("resource_base64");
        resource.remove("content_hash");
        if (base64 != null) {
            resource.addProperty("resource_base64", base64);
            resource.addProperty("content_hash", Base64.getEncoder().encodeToString(sha256(Base64.getDecoder().decode(base64))));
        }
    }

    private JsonObject davSync(Account account, String method, String action, Map<String, String> query, JsonObject body) {
        boolean read = method.equals("GET");
        String id = read ? query.get("collection_id") : body.get("collection_id").getAsString();
        long epoch = read ? Long.parseLong(query.get("epoch")) : body.get("epoch").getAsLong();
        JsonObject collection = inventoryCollection(account, id);
        if (!account.plan.equals("abo") || !collection.get("dav_enabled").getAsBoolean()) throw new Failure(403, "dav_unavailable");
        if (collection.get("key_epoch").getAsLong() != epoch) throw new Failure(409, "epoch_closed");
        DavCollection dav = account.dav.computeIfAbsent(id, key -> new DavCollection());
        JsonObject json = new JsonObject();
        json.addProperty("epoch", epoch);
        String view = read ? query.getOrDefault("view", "") : "";
        if (query.containsKey("expected_sync_revision")
                && Long.parseLong(query.get("expected_sync_revision")) != account.recordRevision) throw new Failure(409, "sync_revision_conflict");
        if (query.containsKey("expected_dav_revision") && !view.equals("resource")
                && Long.parseLong(query.get("expected_dav_revision")) != dav.revision) throw new Failure(409, "dav_revision_conflict");
        if (view.equals("team_state") || view.equals("team_file") || action.equals("put_team_file") || action.startsWith("team_")) {
            return davTeam(account, collection, dav, view, action, query, body, json);
        }
        if (view.equals("unlock")) {
            // The vault key's password wrappings, which unlock the served collection on a device.
            if (account.vault == null) throw new Failure(404, "vault_not_found");
            json.addProperty("collection_id", id);
            json.add("vault_id", account.vault.getAsJsonObject("cipher").get("vault_id"));
            json.add("key_wrappings", account.vault.get("key_wrappings"));
            return json;
        }
        if (view.equals("records")) {
            // The collection's rows of the record log (ciphertext only), paged by revision.
            long after = Long.parseLong(query.get("after"));
            int limit = Integer.parseInt(query.get("limit"));
            List<JsonObject> rows = account.records.values().stream()
                    .filter(row -> id.equals(optional(row, "collection_id")) && row.get("revision").getAsLong() > after)
                    .sorted((a, b) -> Long.compare(a.get("revision").getAsLong(), b.get("revision").getAsLong())).toList();
            JsonArray page = new JsonArray();
            rows.stream().limit(limit).forEach(page::add);
            json.addProperty("dav_revision", dav.revision);
            json.addProperty("sync_revision", account.recordRevision);
            json.add("records", page);
            json.addProperty("has_more", rows.size() > limit);
            json.addProperty("next_after", page.isEmpty() ? after : page.get(page.size() - 1).getAsJsonObject().get("revision").getAsLong());
            json.addProperty("relocation_tracking", false);
            return json;
        }
        if (view.equals("current")) {
            String afterUri = query.getOrDefault("after_uri", "");
            int limit = Integer.parseInt(query.get("limit"));
            List<JsonObject> rest = new ArrayList<>(dav.resources.tailMap(afterUri, false).values());
            JsonArray resources = new JsonArray();
            for (JsonObject resource : rest.subList(0, Math.min(limit, rest.size()))) {
                JsonObject state = resource.deepCopy();
                state.remove("resource_base64");
                for (JsonElement value : state.getAsJsonArray("records")) {
                    JsonObject binding = value.getAsJsonObject();
                    JsonObject row = account.records.get(binding.get("type").getAsString() + "\n" + binding.get("id").getAsString());
                    binding.addProperty("current_revision", row == null ? 0 : row.get("revision").getAsLong());
                    binding.addProperty("format_version", row == null ? 1 : row.get("format_version").getAsInt());
                    binding.addProperty("deleted", row == null || row.get("deleted").getAsBoolean());
                }
                resources.add(state);
            }
            json.addProperty("current_revision", dav.revision);
            json.addProperty("sync_revision", account.recordRevision);
            json.add("resources", resources);
            json.addProperty("has_more", rest.size() > limit);
            json.addProperty("next_after", resources.isEmpty() ? afterUri : resources.get(resources.size() - 1).getAsJsonObject().get("uri").getAsString());
            return json;
        }
        if (view.equals("resource")) {
            JsonObject resource = dav.resources.get(query.get("uri"));
            if (resource == null || resource.get("revision").getAsLong() != Long.parseLong(query.get("expected_dav_revision"))) {
                throw new Failure(409, "dav_revision_conflict");
            }
            for (String name : List.of("uri", "revision", "deleted", "etag", "resource_base64")) {
                if (resource.has(name)) json.add(name, resource.get(name));
            }
            return json;
        }
        if (view.equals("operation") || action.equals("cancel")) {
            // A device that lost an answer asks what became of its operation; a cancel settles one
            // that never arrived.
            String operationId = read ? query.get("operation_id") : body.get("operation_id").getAsString();
            JsonObject operation = dav.operations.get(operationId);
            json.addProperty("operation_id", operationId);
            json.addProperty("status", operation != null ? "committed" : read ? "missing" : "cancelled");
            if (operation != null) json.add("client_fingerprint", operation.get("client_fingerprint"));
            else if (body.has("client_fingerprint")) json.add("client_fingerprint", body.get("client_fingerprint"));
            if (operation != null) json.add("result", operation.get("result"));
            return json;
        }
        if (read || !action.equals("publish") && !action.equals("receive") || body.has("retire_moved")) throw new Failure(404, "unknown_call");
        // publish: this device's version of a resource; receive: a DAV client's version taken into
        // the record log. Both apply their record changes all or nothing, against the revisions
        // the device read.
        String uri = body.get("uri").getAsString();
        JsonObject resource = dav.resources.get(uri);
        long current = resource == null ? 0 : resource.get("revision").getAsLong();
        if (body.get("expected_dav_revision").getAsLong() != current
                || body.get("expected_sync_revision").getAsLong() != account.recordRevision) throw new Failure(409, "revision_conflict");
        boolean publish = action.equals("publish");
        if (publish == (resource != null && resource.get("pending").getAsBoolean())) throw new Failure(409, "resource_changed");
        if (!body.has("changes")) body.add("changes", new JsonArray());
        JsonObject applied = push(account, body, false);
        Map<String, Long> revisions = new HashMap<>();
        applied.getAsJsonArray("applied").forEach(value -> revisions.put(
                value.getAsJsonObject().get("type").getAsString() + "\n" + value.getAsJsonObject().get("id").getAsString(),
                value.getAsJsonObject().get("revision").getAsLong()));
        if (publish) {
            if (resource == null) resource = new JsonObject();
            dav.resources.put(uri, resource);
            storeResource(dav, uri, resource, body.get("deleted").getAsBoolean() ? null : body.get("resource_base64").getAsString());
            resource.addProperty("pending", false);
        }
        JsonArray bindings = new JsonArray();
        for (JsonElement value : publish ? body.getAsJsonArray("records") : body.getAsJsonArray("changes")) {
            JsonObject record = value.getAsJsonObject();
            String key = record.get("type").getAsString() + "\n" + record.get("id").getAsString();
            JsonObject binding = new JsonObject();
            binding.add("type", record.get("type"));
            binding.add("id", record.get("id"));
            binding.addProperty("bound_revision", revisions.getOrDefault(key, publish ? record.get("revision").getAsLong() : 0));
            binding.add("resource_revision", resource.get("revision"));
            bindings.add(binding);
        }
        resource.add("records", bindings);
        resource.addProperty("pending", false);
        json.add("applied", applied.get("applied"));
        json.add("current_revision", applied.get("current_revision"));
        json.add(publish ? "revision" : "dav_revision", resource.get("revision"));
        return committed(dav, body, json);
    }

    /**
     * A team calendar served over DAV (the inventory collection names it): its resources bound to
     * the team's records, the team's original files, and the team operations. An operation takes
     * its team changes as write_originals does, against the team, buffer and record revisions the
     * device read, and settles its resource against the DAV revision read: a publish stores the
     * device's version, a receive accepts the DAV client's; both bind the resource to the records
     * the device named.
     */
    private JsonObject davTeam(Account account, JsonObject collection, DavCollection dav, String view, String action,
                               Map<String, String> query, JsonObject body, JsonObject json) {
        String teamId = optional(collection, "team_calendar_id");
        if (teamId == null) throw new Failure(409, "not_a_team_collection");
        Team team = member(account, teamId);
        String named = view.equals("team_file") ? query.get("team_calendar_id")
                : action.equals("put_team_file") ? body.get("team_calendar_id").getAsString()
                : action.isEmpty() ? teamId : body.getAsJsonObject("team").get("calendar_id").getAsString();
        if (!teamId.equals(named)) throw new Failure(409, "team_mismatch");
        if (view.equals("team_file")) {
            JsonObject cipher = team.attachments.get(query.get("id"));
            json.add("cipher", cipher != null ? cipher : sharedAttachment(account, query.get("id")));
            return json;
        }
        if (action.equals("put_team_file")) {
            if (body.get("team_key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
            team.attachments.put(body.get("id").getAsString(), body.getAsJsonObject("cipher"));
            return json;
        }
        json.addProperty("collection_id", collection.get("id").getAsString());
        json.addProperty("team_calendar_id", teamId);
        if (view.equals("team_state")) {
            if (Long.parseLong(query.get("expected_team_revision")) != team.revision
                    || Long.parseLong(query.get("expected_team_key_epoch")) != team.keyEpoch
                    || Long.parseLong(query.get("expected_buffer_revision")) != team.sharedBufferRevision) {
                throw new Failure(409, "team_changed");
            }
            String afterUri = query.getOrDefault("after_uri", "");
            int limit = Integer.parseInt(query.get("limit"));
            List<JsonObject> rest = new ArrayList<>(dav.resources.tailMap(afterUri, false).values());
            JsonArray resources = new JsonArray();
            for (JsonObject resource : rest.subList(0, Math.min(limit, rest.size()))) {
                JsonObject state = new JsonObject();
                for (String name : List.of("uri", "revision", "deleted", "pending", "accepted_revision")) {
                    if (resource.has(name)) state.add(name, resource.get(name));
                }
                JsonArray records = new JsonArray();
                for (JsonElement value : resource.getAsJsonArray("records")) {
                    JsonObject binding = value.getAsJsonObject().deepCopy();
                    JsonObject row = team.events.get(binding.get("id").getAsString());
                    binding.add("current_revision", row.get("revision"));
                    binding.add("current_key_epoch", row.get("key_epoch"));
                    binding.addProperty("format_version", row.has("format_version") ? row.get("format_version").getAsInt() : 1);
                    binding.addProperty("deleted", row.has("deleted") && row.get("deleted").getAsBoolean());
                    records.add(binding);
                }
                state.add("records", records);
                resources.add(state);
            }
            json.addProperty("team_revision", team.revision);
            json.addProperty("team_key_epoch", team.keyEpoch);
            json.addProperty("shared_buffer_revision", team.sharedBufferRevision);
            json.addProperty("rotation_required", team.rotationRequired);
            json.addProperty("current_revision", dav.revision);
            json.add("resources", resources);
            json.addProperty("has_more", rest.size() > limit);
            json.addProperty("next_after", resources.isEmpty() ? afterUri : resources.get(resources.size() - 1).getAsJsonObject().get("uri").getAsString());
            return json;
        }
        if (!List.of("team_source", "team_publish", "team_receive").contains(action)) throw new Failure(404, "unknown_call");
        JsonObject changes = body.getAsJsonObject("team");
        if (changes.get("expected_revision").getAsLong() != team.revision
                || changes.get("expected_buffer_revision").getAsLong() != team.sharedBufferRevision) {
            throw new Failure(409, "team_changed");
        }
        String uri = body.get("uri").getAsString();
        JsonObject resource = action.equals("team_source") ? null : dav.resources.get(uri);
        long current = resource == null ? 0 : resource.get("revision").getAsLong();
        if (body.get("expected_dav_revision").getAsLong() != current) throw new Failure(409, "dav_revision_conflict");
        boolean pending = resource != null && resource.get("pending").getAsBoolean();
        if (action.equals("team_publish") && pending || action.equals("team_receive") && !pending) throw new Failure(409, "resource_changed");
        // The records the resource is to be bound to, at the revisions the device read (0: not yet written).
        List<String> bound = new ArrayList<>();
        if (body.has("records")) {
            for (JsonElement value : body.getAsJsonArray("records")) {
                String recordId = value.getAsJsonObject().get("id").getAsString();
                JsonObject row = team.events.get(recordId);
                if (value.getAsJsonObject().get("revision").getAsLong() != (row == null ? 0 : row.get("revision").getAsLong())) {
                    throw new Failure(409, "revision_conflict");
                }
                bound.add(recordId);
            }
        }
        JsonObject originals = new JsonObject();
        originals.addProperty("calendar_id", team.id);
        originals.add("key_epoch", changes.get("key_epoch"));
        JsonArray sealed = changes.getAsJsonArray("changes").deepCopy();
        if (changes.has("source")) sealed.add(changes.get("source"));
        originals.add("changes", sealed);
        if (changes.has("metadata")) originals.add("metadata", changes.get("metadata"));
        JsonObject written = writeOriginals(account, originals);
        if (action.equals("team_publish")) {
            if (resource == null) {
                resource = new JsonObject();
                resource.add("records", new JsonArray());
                dav.resources.put(uri, resource);
            }
            storeResource(dav, uri, resource, body.get("deleted").getAsBoolean() ? null : body.get("resource_base64").getAsString());
        }
        if (resource != null) {
            // A receive the device settles with its own version ("local") takes the DAV client's
            // revision as seen, but each record stays bound where the resource last held it (0:
            // never), so the device publishes its version over the DAV client's.
            boolean local = action.equals("team_receive") && body.has("resolution") && body.get("resolution").getAsString().equals("local");
            Map<String, Long> held = new HashMap<>();
            resource.getAsJsonArray("records").forEach(value -> held.put(
                    value.getAsJsonObject().get("id").getAsString(), value.getAsJsonObject().get("resource_revision").getAsLong()));
            JsonArray bindings = new JsonArray();
            for (String recordId : bound) {
                JsonObject row = team.events.get(recordId);
                if (row == null) continue;
                JsonObject binding = new JsonObject();
                binding.addProperty("id", recordId);
                binding.add("bound_revision", row.get("revision"));
                binding.add("bound_key_epoch", row.get("key_epoch"));
                binding.addProperty("resource_revision", local ? held.getOrDefault(recordId, 0L) : resource.get("revision").getAsLong());
                bindings.add(binding);
            }
            resource.add("records", bindings);
            resource.addProperty("pending", false);
            resource.add("accepted_revision", resource.get("revision"));
        }
        for (String name : List.of("team_revision", "team_key_epoch", "team_metadata_revision", "applied")) json.add(name, written.get(name));
        json.addProperty(action.equals("team_receive") ? "dav_revision" : "revision", resource == null ? 0 : resource.get("revision").getAsLong());
        return committed(dav, body, json);
    }

    // ---- helpers ----

    /**
     * Records a DAV operation's answer under its id, so a device that lost it can ask what became
     * of it, and returns it; a test may have the answer lost once.
     */
    private JsonObject committed(DavCollection dav, JsonObject body, JsonObject json) {
        json.addProperty("replayed", false);
        JsonObject operation = new JsonObject();
        operation.add("client_fingerprint", body.get("client_fingerprint"));
        operation.add("result", json.deepCopy());
        dav.operations.put(body.get("operation_id").getAsString(), operation);
        if (loseDavAnswer) {
            loseDavAnswer = false;
            throw new Failure(503, "unavailable");
        }
        return json;
    }

    // ---- team calendars ----

    private JsonObject devices(Account account) {
        JsonArray ids = new JsonArray();
        for (Token token : accessTokens.values()) {
            if (token.account() == account && !ids.contains(new com.google.gson.JsonPrimitive(token.deviceId()))) ids.add(token.deviceId());
        }
        JsonObject json = new JsonObject();
        json.add("device_ids", ids);
        return json;
    }

    private JsonObject teams(Account account, String method, String action, String view, Map<String, String> query, JsonObject body) {
        if (method.equals("GET") && view.equals("owned")) {
            JsonArray calendars = new JsonArray();
            for (Team team : teams.values()) if (team.owner == account) calendars.add(teamJson(team));
            JsonObject json = new JsonObject();
            json.add("calendars", calendars);
            return json;
        }
        if (method.equals("GET") && view.equals("sharing")) return sharingJson(owned(account, query.get("calendar_id")));
        if (method.equals("GET") && view.equals("contact")) {
            Account contact = accounts.get(query.get("email"));
            if (contact == null) throw new Failure(404, "recipient_not_found");
            JsonObject json = new JsonObject();
            json.addProperty("account_id", contact.id);
            json.addProperty("public_key", contact.identityKey);
            return json;
        }
        if (method.equals("GET") && view.equals("feeds")) return feeds(account, query);
        if (method.equals("GET") && view.equals("publication")) {
            Team team = teams.get(query.get("calendar_id"));
            if (team != null && team.owner != account) throw new Failure(404, "calendar_not_found");
            JsonObject json = revision(team == null ? 0 : team.revision);
            json.addProperty("digest", team == null ? "" : team.digest);
            return json;
        }
        if (method.equals("GET") && view.equals("contact_status")) {
            JsonObject json = new JsonObject();
            json.addProperty("status", accounts.containsKey(query.get("email")) ? "known" : "unknown");
            return json;
        }
        switch (action) {
            case "create": {
                String id = body.get("calendar_id").getAsString();
                if (teams.containsKey(id)) throw new Failure(409, "calendar_exists");
                Team team = new Team(account, id, body.get("kind").getAsString(), body.get("name_cipher").getAsString());
                if (body.has("source")) {
                    // The team's own source record, under the calendar's id.
                    if (body.get("key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
                    JsonObject source = body.getAsJsonObject("source").deepCopy();
                    source.remove("expected_revision");
                    source.addProperty("revision", ++team.revision);
                    source.addProperty("key_epoch", team.keyEpoch);
                    team.events.put(id, source);
                }
                teams.put(id, team);
                return teamJson(team);
            }
            case "share_by_address": {
                Team team = owned(account, body.get("calendar_id").getAsString());
                Account recipient = accounts.get(body.get("email").getAsString());
                if (recipient == null) throw new Failure(404, "recipient_not_found");
                if (recipient == account) throw new Failure(400, "recipient_is_owner");
                if (recipient.identityKey == null) throw new Failure(409, "identity_missing");
                team.members.put(recipient.id, memberJson(body.get("role").getAsString(), body.get("buffers")));
                team.wraps.put(recipient.id, wrap(team, body));
                return sharingJson(team);
            }
            case "set_member": {
                Team team = owned(account, body.get("calendar_id").getAsString());
                String memberId = body.get("account_id").getAsString();
                JsonObject member = team.members.get(memberId);
                String expected = optional(body, "expected_role");
                String current = member == null ? null : member.get("role").getAsString();
                if (!java.util.Objects.equals(expected, current)) throw new Failure(409, "role_conflict");
                String role = optional(body, "role");
                if (role == null) {
                    team.members.remove(memberId);
                    team.rotationRequired = true;
                } else {
                    JsonElement buffers = body.has("buffers") ? body.get("buffers") : member == null ? null : member.get("buffers");
                    team.members.put(memberId, memberJson(role, buffers));
                    team.wraps.put(memberId, wrap(team, body));
                    // A member that read details and now reads busy times only still holds the
                    // details key: new keys keep it from what is written next.
                    if (role.equals("busy") && !"busy".equals(current)) team.rotationRequired = true;
                }
                return sharingJson(team);
            }
            case "rotate": {
                Team team = owned(account, body.get("calendar_id").getAsString());
                if (body.get("key_epoch").getAsLong() != team.keyEpoch + 1) throw new Failure(409, "key_epoch_conflict");
                JsonObject wraps = body.getAsJsonObject("wraps");
                if (!wraps.keySet().equals(team.members.keySet())) throw new Failure(400, "wraps_incomplete");
                team.keyEpoch++;
                for (String memberId : team.members.keySet()) {
                    JsonObject wrap = new JsonObject();
                    wrap.addProperty("key_epoch", team.keyEpoch);
                    wrap.add("wrapped_key", wraps.get(memberId));
                    team.wraps.put(memberId, wrap);
                }
                team.rotationRequired = false;
                return sharingJson(team);
            }
            case "shared_buffers": {
                Team team = owned(account, body.get("calendar_id").getAsString());
                if (body.get("expected_revision").getAsLong() != team.sharedBufferRevision) throw new Failure(409, "revision_conflict");
                team.sharedBuffers = body.getAsJsonObject("buffers");
                team.sharedBufferRevision++;
                return sharingJson(team);
            }
            case "identity":
                account.identityKey = body.get("public_key").getAsString();
                return new JsonObject();
            case "write_event":
                return writeEvent(account, body);
            case "write_originals":
                return writeOriginals(account, body);
            case "publish":
                return publish(account, body);
            default:
                throw new Failure(404, "unknown_call");
        }
    }

    /** The keys the owner wrapped for a member, in the calendar's current epoch only. */
    private static JsonObject wrap(Team team, JsonObject body) {
        if (!body.has("wrapped_key")) throw new Failure(400, "wrapped_key_missing");
        if (body.get("key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
        JsonObject wrap = new JsonObject();
        wrap.addProperty("key_epoch", team.keyEpoch);
        wrap.add("wrapped_key", body.get("wrapped_key"));
        return wrap;
    }

    private String role(Team team, Account account) {
        return team.owner == account ? "owner" : team.members.get(account.id).get("role").getAsString();
    }

    private JsonObject feeds(Account account, Map<String, String> query) {
        List<String> ids = List.of(query.getOrDefault("ids", "").split(","));
        List<String> selected = List.of(query.getOrDefault("selected", "").split(","));
        JsonArray calendars = new JsonArray();
        for (Team team : teams.values()) {
            if (team.owner != account && !team.members.containsKey(account.id)) continue;
            if (!ids.equals(List.of("")) && !ids.contains(team.id)) continue;
            String role = role(team, account);
            JsonObject json = teamJson(team);
            json.addProperty("role", role);
            json.addProperty("owner_id", team.owner.id);
            json.addProperty("owner_name", team.owner.displayName);
            json.addProperty("owner_public_key", team.owner.identityKey);
            json.addProperty("key_epoch", team.keyEpoch);
            json.addProperty("revision", team.revision);
            json.addProperty("separate", team.separate);
            json.addProperty("source_origin", team.sourceOrigin);
            json.addProperty("rotation_required", team.rotationRequired);
            json.addProperty("shared_buffer_revision", team.sharedBufferRevision);
            if (team.events.containsKey(team.id)) json.add("source", forRole(team.events.get(team.id), role));
            if (team.metadata != null) json.add("metadata", forRole(team.metadata, role));
            if (team.owner != account) {
                json.add("wrapped_key", team.wraps.get(account.id).get("wrapped_key"));
                json.add("buffers", team.members.get(account.id).get("buffers"));
            }
            if (selected.contains(team.id)) {
                JsonArray records = new JsonArray();
                for (JsonObject event : team.events.values()) records.add(forRole(event, role));
                json.add("records", records);
            }
            calendars.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("calendars", calendars);
        return json;
    }

    /** A busy-role member gets no details ciphertext. */
    private static JsonObject forRole(JsonObject record, String role) {
        JsonObject copy = record.deepCopy();
        if (role.equals("busy")) copy.remove("details");
        return copy;
    }

    /**
     * One commit of a calendar kept as originals: every change (the source record among them)
     * against the revision it was read at and the metadata against its own, all in the current
     * key epoch, or none of them. The metadata takes a revision first, so the last change's
     * revision is the team's.
     */
    private JsonObject writeOriginals(Account account, JsonObject body) {
        Team team = member(account, body.get("calendar_id").getAsString());
        String role = role(team, account);
        if (!List.of("owner", "editor").contains(role)) throw new Failure(403, "role_forbidden");
        if (body.get("key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
        long metadataRevision = team.metadata == null ? 0 : team.metadata.get("revision").getAsLong();
        JsonObject metadata = body.has("metadata") ? body.getAsJsonObject("metadata") : null;
        if (metadata != null && !role.equals("owner")) throw new Failure(403, "role_forbidden");
        if (metadata != null && metadata.get("expected_revision").getAsLong() != metadataRevision) throw new Failure(409, "metadata_conflict");
        for (JsonElement value : body.getAsJsonArray("changes")) {
            JsonObject current = team.events.get(value.getAsJsonObject().get("id").getAsString());
            long revision = current == null ? 0 : current.get("revision").getAsLong();
            if (value.getAsJsonObject().get("expected_revision").getAsLong() != revision) throw new Failure(409, "revision_conflict");
        }
        if (metadata != null) {
            team.metadata = new JsonObject();
            team.metadata.addProperty("revision", metadataRevision = ++team.revision);
            team.metadata.addProperty("key_epoch", team.keyEpoch);
            team.metadata.add("busy", metadata.get("busy"));
            team.metadata.add("details", metadata.get("details"));
            // The owner's name cipher goes along, so the owner's list shows the new name too.
            if (metadata.has("name_cipher")) team.nameCipher = metadata.get("name_cipher").getAsString();
        }
        JsonArray applied = new JsonArray();
        for (JsonElement value : body.getAsJsonArray("changes")) {
            JsonObject record = value.getAsJsonObject().deepCopy();
            record.remove("expected_revision");
            record.addProperty("revision", ++team.revision);
            record.addProperty("key_epoch", team.keyEpoch);
            team.events.put(record.get("id").getAsString(), record);
            JsonObject item = new JsonObject();
            item.add("id", record.get("id"));
            item.addProperty("revision", team.revision);
            applied.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("team_calendar_id", team.id);
        json.addProperty("team_key_epoch", team.keyEpoch);
        json.addProperty("team_revision", team.revision);
        json.addProperty("team_metadata_revision", metadataRevision);
        json.add("applied", applied);
        json.addProperty("replayed", false);
        return json;
    }

    private JsonObject publish(Account account, JsonObject body) {
        String id = body.get("calendar_id").getAsString();
        Team team = teams.get(id);
        if (team == null) {
            if (body.get("expected_revision").getAsLong() != 0) throw new Failure(409, "revision_conflict");
            team = new Team(account, id, "publication", body.get("name_cipher").getAsString());
            teams.put(id, team);
        } else if (team.owner != account || !team.kind.equals("publication")) {
            throw new Failure(404, "calendar_not_found");
        } else if (body.get("expected_revision").getAsLong() != team.revision
                || !body.get("expected_digest").getAsString().equals(team.digest)) {
            throw new Failure(409, "revision_conflict");
        }
        if (body.get("key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
        team.nameCipher = body.get("name_cipher").getAsString();
        team.separate = body.get("separate").getAsBoolean();
        team.sourceOrigin = body.get("source_origin").getAsString();
        Map<String, JsonObject> events = new LinkedHashMap<>();
        for (JsonElement value : body.getAsJsonArray("records")) {
            JsonObject record = value.getAsJsonObject();
            JsonObject event = new JsonObject();
            event.add("id", record.get("id"));
            event.addProperty("revision", ++team.revision);
            event.addProperty("key_epoch", team.keyEpoch);
            event.addProperty("deleted", false);
            event.add("busy", record.get("busy"));
            event.add("details", record.get("details"));
            events.put(record.get("id").getAsString(), event);
        }
        team.events.clear();
        team.events.putAll(events);
        team.revision++;
        team.digest = digest(body.getAsJsonArray("records").toString());
        return teamJson(team);
    }

    private static byte[] sha256(byte[] value) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(value);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String digest(String value) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : hash) text.append(String.format("%02x", b));
            return text.toString();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private JsonObject writeEvent(Account account, JsonObject body) {
        Team team = member(account, body.get("calendar_id").getAsString());
        if (!List.of("owner", "editor").contains(role(team, account))) throw new Failure(403, "role_forbidden");
        if (body.get("key_epoch").getAsLong() != team.keyEpoch) throw new Failure(409, "key_epoch_conflict");
        String id = body.get("record_id").getAsString();
        JsonObject current = team.events.get(id);
        long revision = current == null ? 0 : current.get("revision").getAsLong();
        if (body.get("expected_revision").getAsLong() != revision) throw new Failure(409, "revision_conflict");
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("revision", ++team.revision);
        event.addProperty("key_epoch", team.keyEpoch);
        event.addProperty("deleted", body.get("deleted").getAsBoolean());
        if (!body.get("deleted").getAsBoolean()) {
            event.add("busy", body.get("busy"));
            event.add("details", body.get("details"));
        }
        team.events.put(id, event);
        return revision(team.revision);
    }

    private Team owned(Account account, String id) {
        Team team = teams.get(id);
        if (team == null || team.owner != account) throw new Failure(404, "calendar_not_found");
        return team;
    }

    private Team member(Account account, String id) {
        Team team = teams.get(id);
        if (team == null || team.owner != account && !team.members.containsKey(account.id)) throw new Failure(404, "calendar_not_found");
        return team;
    }

    private static JsonObject memberJson(String role, JsonElement buffers) {
        if (!List.of("busy", "details", "editor").contains(role)) throw new Failure(400, "invalid_role");
        JsonObject json = new JsonObject();
        json.addProperty("role", role);
        if (buffers == null || buffers.isJsonNull()) {
            JsonObject none = new JsonObject();
            none.addProperty("before_minutes", 0);
            none.addProperty("after_minutes", 0);
            json.add("buffers", none);
        } else {
            json.add("buffers", buffers.getAsJsonObject());
        }
        return json;
    }

    private static JsonObject teamJson(Team team) {
        JsonObject json = new JsonObject();
        json.addProperty("calendar_id", team.id);
        json.addProperty("name_cipher", team.nameCipher);
        json.addProperty("shared", !team.members.isEmpty());
        json.addProperty("kind", team.kind);
        return json;
    }

    private JsonObject sharingJson(Team team) {
        JsonArray members = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : team.members.entrySet()) {
            Account member = accounts.values().stream().filter(it -> it.id.equals(entry.getKey())).findFirst().orElse(null);
            if (member == null) continue;
            JsonObject json = entry.getValue().deepCopy();
            json.addProperty("account_id", member.id);
            json.addProperty("name", member.displayName);
            json.addProperty("email", member.email);
            json.addProperty("public_key", member.identityKey);
            members.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("members", members);
        json.addProperty("rotation_required", team.rotationRequired);
        json.add("shared_buffers", team.sharedBuffers);
        json.addProperty("shared_buffer_revision", team.sharedBufferRevision);
        json.addProperty("key_epoch", team.keyEpoch);
        json.addProperty("name_cipher", team.nameCipher);
        return json;
    }

    private static String optional(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String token() {
        byte[] value = new byte[24];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
