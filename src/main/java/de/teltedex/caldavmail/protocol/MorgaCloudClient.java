/*
 * Client for the cloud's JSON-over-HTTP API: sessions, the encrypted vault, the sync record log,
 * attachments, push tokens, translations, admin accounts, owned inventory, hosted DAV and team
 * calendars. Each public call builds a JsonObject or a query map and passes it through get or post
 * to send. send adds the bearer header, runs the OkHttp call and turns a failed status into
 * HttpException; the JSON answer is then mapped into the caller's data types. Team calendar calls
 * also derive, wrap or unwrap per-epoch keys through TeamCalendarCrypto: an owner derives them
 * from its vault key, and a member unwraps the bundle the owner wrapped for it. Many writes carry
 * expected revisions, so a stale change comes back as an HTTP error.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the MOrga cloud API. Every call names a `.php` endpoint under the base URL, as the
 * hosted-DAV calls do: reads are GET with a `view` query, writes are POST with a JSON body whose
 * `action` names the operation, fields in snake_case. The access token travels as a bearer header.
 * Vault and record contents are ciphertext made on the device; this class only moves them.
 * One instance is shared by the whole process, so it keeps no per-call state.
 */
public final class MorgaCloudClient {
    /**
     * Content type of every request body; the charset matches the UTF-8 bytes OkHttp writes for a
     * String body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared SecureRandom serves every prepareRefreshToken call in the process.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpUrl baseUrl;
    private final OkHttpClient http;

    public MorgaCloudClient(String baseUrl) {
        // HttpUrl.get throws IllegalArgumentException for a malformed or non-HTTP(S) base URL, so
        // a bad address fails at construction. A trailing slash is added when missing before
        // endpoints are appended as path segments.
        HttpUrl parsed = HttpUrl.get(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        this.baseUrl = parsed;
        // One OkHttpClient per instance, so its connection pool is reused across calls. Connecting
        // may take up to 15 s and each read of the answer up to 60 s.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /** A failed call with the server's status and its `error` code ("" when the body has none). */
    public static final class HttpException extends IOException {
        private final int status;
        private final String errorCode;

        public HttpException(int status, String errorCode) {
            // errorCode must not be null, since isEmpty is called on it; send passes "" when the
            // error body has no code. Example: status 409 with code revision_conflict gives a
            // message ending in "409 (revision_conflict)".
            super("MOrga-Cloud-Fehler " + status + (errorCode.isEmpty() ? "" : " (" + errorCode + ")"));
            this.status = status;
            this.errorCode = errorCode;
        }

        public int getStatus() {
            return status;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The refresh request never left the device (no connection), so the refresh token on the
     * server is unchanged and the prepared one was not taken.
     */
    public static final class RefreshNotSentException extends IOException {
        public RefreshNotSentException(Throwable cause) {
            super("Die Sitzung konnte nicht erneuert werden.", cause);
        }
    }

    public record AccountMembership(String plan, String role) {
    }

    public record AppliedRecord(String type, String id, long revision) {
    }

    public record SyncApplyData(List<AppliedRecord> applied, long currentRevision) {
    }

    public record AdminAccount(String id, String email, String displayName, String role, String plan, boolean verifiedActive) {
    }

    public record LanguagePack(String code, String label, String flag, String direction) {
    }

    /**
     * overrides, catalogs and packs are two-level maps filled by nested; each one is empty when
     * its field is missing from the answer.
     */
    public record TranslationSnapshot(
            long revision,
            Map<String, Map<String, String>> overrides,
            Map<String, Map<String, String>> catalogs,
            List<LanguagePack> languages,
            Map<String, Map<String, String>> packs
    ) {
    }

    // ---- session ----

    public MorgaCloudSessionData login(
            String email,
            String password,
            String deviceLabel,
            String platform,
            String appVersion,
            String existingDeviceId
    ) throws IOException {
        // Login goes without a bearer token. existingDeviceId is sent only when known, so a first
        // login leaves device_id out of the body.
        JsonObject body = action("login");
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("device_label", deviceLabel);
        body.addProperty("platform", platform);
        body.addProperty("app_version", appVersion);
        if (existingDeviceId != null) body.addProperty("device_id", existingDeviceId);
        return session(post(null, "auth.php", body));
    }

    /**
     * Same as refreshPrepared without a prepared token, so no prepared_refresh_token goes into the
     * body.
     */
    public MorgaCloudSessionData refresh(String refreshToken) throws IOException {
        return refreshPrepared(refreshToken, null);
    }

    /**
     * The prepared token becomes the new refresh token. If the answer is lost, the same pair may
     * be sent again and the server accepts it once more.
     */
    public MorgaCloudSessionData refreshPrepared(String refreshToken, String preparedRefreshToken) throws IOException {
        JsonObject body = action("refresh");
        body.addProperty("refresh_token", refreshToken);
        if (preparedRefreshToken != null) body.addProperty("prepared_refresh_token", preparedRefreshToken);
        try {
            return session(post(null, "auth.php", body));
        } catch (ConnectException | UnknownHostException error) {
            throw new RefreshNotSentException(error);
        }
    }

    /** A random refresh token made on the device, so a lost refresh answer can be repeated. */
    public static String prepareRefreshToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding (256 bits at 6
        // bits per character, rounded up).
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public void logout(String accessToken, String refreshToken) throws IOException {
        JsonObject body = action("logout");
        body.addProperty("refresh_token", refreshToken);
        // The answer is parsed but ignored; a non-2xx status still throws HttpException.
        post(accessToken, "auth.php", body);
    }

    public boolean deleteAccount(String accessToken, String password) throws IOException {
        JsonObject body = action("delete_account");
        body.addProperty("password", password);
        // The answer must carry a boolean deleted field; without it get returns null and the call
        // ends in NullPointerException.
        return post(accessToken, "account.php", body).get("deleted").getAsBoolean();
    }

    public AccountMembership getAccountMembership(String accessToken, String userId) throws IOException {
        // Map.of rejects null values with NullPointerException, so userId must be non-null here
        // and in every other Map.of query of this class.
        JsonObject root = get(accessToken, "account.php", Map.of("view", "membership", "user_id", userId));
        return new AccountMembership(text(root, "plan"), text(root, "role"));
    }

    // ---- vault ----

    /** Null when the account has no vault yet. */
    public MorgaCloudVaultData getVault(String accessToken) throws IOException {
        try {
            JsonObject root = get(accessToken, "vault.php", Map.of("view", "vault"));
            List<MorgaVaultKeyWrappingData> wrappings = new ArrayList<>();
            // Every entry of key_wrappings is mapped. cipher, revision and updated_at are
            // required, and text throws IllegalStateException for a missing or null string field.
            for (JsonElement item : root.getAsJsonArray("key_wrappings")) {
                wrappings.add(wrapping(item.getAsJsonObject()));
            }
            return new MorgaCloudVaultData(
                    cipher(root.getAsJsonObject("cipher")),
                    root.get("revision").getAsLong(),
                    text(root, "updated_at"),
                    wrappings
            );
        } catch (HttpException error) {
            // Only the pair 404 and vault_not_found means that no vault exists; a 404 with another
            // code, or any other status, is rethrown.
            if (error.getStatus() == 404 && "vault_not_found".equals(error.getErrorCode())) return null;
            throw error;
        }
    }

    public long createVault(String accessToken, MorgaPreparedVaultData prepared) throws IOException {
        JsonObject body = action("create");
        body.add("cipher", cipherJson(prepared.getCipher()));
        // A new vault goes up with exactly one key wrapping, the prepared one.
        body.add("key_wrapping", wrappingJson(prepared.getKeyWrapping()));
        return post(accessToken, "vault.php", body).get("revision").getAsLong();
    }

    /** Fails with 409 `revision_conflict` when the stored revision is no longer the expected one. */
    public long updateVault(String accessToken, long expectedRevision, MorgaVaultCipherData cipher) throws IOException {
        JsonObject body = action("update");
        // The revision in the answer becomes the expected revision of the next update.
        body.addProperty("expected_revision", expectedRevision);
        body.add("cipher", cipherJson(cipher));
        return post(accessToken, "vault.php", body).get("revision").getAsLong();
    }

    // ---- record log ----

    public MorgaSyncBatchData getSyncRecords(String accessToken, long sinceRevision, int limit) throws IOException {
        // Asks for at most limit records after sinceRevision; the answer's has_more tells the
        // caller whether more records follow.
        JsonObject root = get(accessToken, "sync.php", Map.of(
                "view", "records",
                "since", Long.toString(sinceRevision),
                "limit", Integer.toString(limit)
        ));
        List<MorgaSyncRecordData> records = new ArrayList<>();
        for (JsonElement item : root.getAsJsonArray("records")) records.add(record(item.getAsJsonObject()));
        return new MorgaSyncBatchData(
                records,
                root.get("current_revision").getAsLong(),
                root.get("has_more").getAsBoolean(),
                root.has("calendar_atomic_upload") && root.get("calendar_atomic_upload").getAsBoolean()
        );
    }

    public SyncApplyData pushSyncRecords(String accessToken, List<MorgaSyncChangeData> changes) throws IOException {
        JsonObject body = action("push");
        // Changes are serialized by changesJson. The answer lists the revision each record
        // received and the log's current revision.
        body.add("changes", changesJson(changes));
        return applied(post(accessToken, "sync.php", body));
    }

    /** All calendar changes apply together, or none when the calendar revision moved on. */
    public SyncApplyData pushCalendarSyncRecords(
            String accessToken,
            long expectedCalendarRevision,
            List<MorgaSyncChangeData> changes
    ) throws IOException {
        JsonObject body = action("push_calendar");
        // Unlike push, the whole batch is guarded by one expected calendar revision.
        body.addProperty("expected_calendar_revision", expectedCalendarRevision);
        body.add("changes", changesJson(changes));
        return applied(post(accessToken, "sync.php", body));
    }

    public void registerCalendarFileReferences(
            String accessToken,
            String collectionId,
            List<MorgaSyncChangeData> changes
    ) throws IOException {
        JsonObject body = action("file_references");
        body.addProperty("collection_id", collectionId);
        body.add("changes", changesJson(changes));
        // The answer is ignored; only the status matters.
        post(accessToken, "sync.php", body);
    }

    // ---- attachments ----

    public boolean hasCalendarAttachment(String accessToken, String id) throws IOException {
        // Reads the required boolean exists from the answer of a view=exists GET.
        return get(accessToken, "attachments.php", Map.of("view", "exists", "id", id)).get("exists").getAsBoolean();
    }

    public void putCalendarAttachment(String accessToken, String id, MorgaVaultCipherData cipher) throws IOException {
        JsonObject body = action("put");
        body.addProperty("id", id);
        body.add("cipher", cipherJson(cipher));
        post(accessToken, "attachments.php", body);
    }

    public MorgaVaultCipherData getCalendarAttachment(String accessToken, String id) throws IOException {
        return cipher(get(accessToken, "attachments.php", Map.of("view", "file", "id", id)).getAsJsonObject("cipher"));
    }

    // ---- push ----

    public void registerPushToken(String accessToken, String token) throws IOException {
        JsonObject body = action("register");
        body.addProperty("token", token);
        // The platform is always sent as "android".
        body.addProperty("platform", "android");
        post(accessToken, "push.php", body);
    }

    // ---- translations and admin ----

    public TranslationSnapshot publicTranslations() throws IOException {
        // No token: this view is read without an Authorization header.
        return translations(get(null, "translations.php", Map.of("view", "public")));
    }

    public TranslationSnapshot adminTranslations(String accessToken) throws IOException {
        return translations(get(accessToken, "translations.php", Map.of("view", "admin")));
    }

    public TranslationSnapshot updateTranslation(
            String accessToken,
            long revision,
            String key,
            Map<String, String> values
    ) throws IOException {
        JsonObject body = action("update");
        body.addProperty("expected_revision", revision);
        body.addProperty("key", key);
        JsonObject texts = new JsonObject();
        // Each language code and text pair becomes a string property of values, in the map's
        // iteration order.
        values.forEach(texts::addProperty);
        body.add("values", texts);
        // The answer is a full translation snapshot, so the caller gets the revision to expect in
        // its next update.
        return translations(post(accessToken, "translations.php", body));
    }

    public List<AdminAccount> listAdminAccounts(String accessToken) throws IOException {
        List<AdminAccount> accounts = new ArrayList<>();
        for (JsonElement item : get(accessToken, "admin.php", Map.of("view", "accounts")).getAsJsonArray("accounts")) {
            accounts.add(adminAccount(item.getAsJsonObject()));
        }
        return accounts;
    }

    /** The expected values make the change fail with 409 when another admin changed it first. */
    public AdminAccount updateAdminAccount(
            String accessToken,
            String accountId,
            String expectedRole,
            String role,
            String expectedPlan,
            String plan
    ) throws IOException {
        JsonObject body = action("update_account");
        body.addProperty("account_id", accountId);
        body.addProperty("expected_role", expectedRole);
        body.addProperty("role", role);
        body.addProperty("expected_plan", expectedPlan);
        body.addProperty("plan", plan);
        // Both the expected and the new role and plan travel, and the account comes back as the
        // server stored it.
        return adminAccount(post(accessToken, "admin.php", body));
    }

    // ---- owned inventory ----

    public MorgaOwnedInventoryData.Snapshot getOwnedInventory(String accessToken) throws IOException {
        JsonObject root = get(accessToken, "inventory.php", Map.of("view", "inventory"));
        List<MorgaOwnedInventoryData.Collection> collections = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("collections")) {
            JsonObject item = value.getAsJsonObject();
            collections.add(new MorgaOwnedInventoryData.Collection(
                    text(item, "id"),
                    text(item, "kind"),
                    text(item, "origin"),
                    item.get("revision").getAsLong(),
                    item.get("deleted").getAsBoolean(),
                    item.get("key_epoch").getAsLong(),
                    item.get("dav_enabled").getAsBoolean(),
                    optionalText(item, "team_calendar_id"),
                    optionalText(item, "display_name"),
                    item.get("retained").getAsBoolean()
            ));
        }
        List<String> required = new ArrayList<>();
        // required_team_calendars is a plain array of id strings.
        for (JsonElement value : root.getAsJsonArray("required_team_calendars")) required.add(value.getAsString());
        return new MorgaOwnedInventoryData.Snapshot(
                root.get("version").getAsInt(),
                root.get("inventory_revision").isJsonNull() ? null : root.get("inventory_revision").getAsLong(),
                root.get("generation").getAsLong(),
                root.get("record_revision").getAsLong(),
                collections,
                required
        );
    }

    public MorgaOwnedInventoryData.Receipt putOwnedInventory(
            String accessToken,
            MorgaOwnedInventoryData.Submission submission
    ) throws IOException {
        // Both inventory writes share submission(); only the action differs, "full" here and
        // "register" below.
        return receipt(post(accessToken, "inventory.php", submission("full", submission)));
    }

    public MorgaOwnedInventoryData.Receipt registerOwnedCollections(
            String accessToken,
            MorgaOwnedInventoryData.Submission submission
    ) throws IOException {
        return receipt(post(accessToken, "inventory.php", submission("register", submission)));
    }

    public MorgaOwnedInventoryData.Receipt refreshOwnedTeamInventory(
            String accessToken,
            long expectedRecordRevision,
            long expectedGeneration,
            String operationId
    ) throws IOException {
        JsonObject body = action("teams");
        body.addProperty("expected_record_revision", expectedRecordRevision);
        body.addProperty("expected_generation", expectedGeneration);
        // The same expected revisions and operation id go along; the receipt carries the replayed
        // flag as the server sets it.
        body.addProperty("operation_id", operationId);
        return receipt(post(accessToken, "inventory.php", body));
    }

    // ---- hosted DAV ----

    /**
     * The caller builds dav-access.php and dav-sync.php requests itself; this sends them and
     * returns the raw JSON text. Encrypted changes, when given, go into the body as `changes`.
     */
    public String hostedDavRequest(
            String accessToken,
            String method,
            String endpoint,
            Map<String, String> query,
            String body,
            List<MorgaSyncChangeData> changes
    ) throws IOException {
        JsonObject json = null;
        // body must be the text of a JSON object, or Gson throws. Changes, when given, become its
        // changes member and replace one the text may already have; without a body they form a
        // body of their own.
        if (body != null) json = JsonParser.parseString(body).getAsJsonObject();
        if (changes != null) {
            if (json == null) json = new JsonObject();
            json.add("changes", changesJson(changes));
        }
        // The raw answer text is returned, "{}" for an empty success body. OkHttp refuses a POST
        // without a body, so a POST needs body or changes.
        return send(accessToken, method, endpoint, query, json);
    }

    public MorgaHostedDavRecordPageData getHostedDavRecords(
            String accessToken,
            String collectionId,
            long epoch,
            long after,
            int limit,
            Long expectedSyncRevision
    ) throws IOException {
        // A LinkedHashMap is used because the optional expected_sync_revision needs a mutable map,
        // and insertion order keeps the query order stable.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("view", "records");
        query.put("collection_id", collectionId);
        query.put("epoch", Long.toString(epoch));
        query.put("after", Long.toString(after));
        query.put("limit", Integer.toString(limit));
        // The expected sync revision is sent only when the caller has one; without it the query
        // has no such parameter.
        if (expectedSyncRevision != null) query.put("expected_sync_revision", expectedSyncRevision.toString());
        JsonObject root = get(accessToken, "dav-sync.php", query);
        List<MorgaSyncRecordData> records = new ArrayList<>();
        for (JsonElement item : root.getAsJsonArray("records")) records.add(record(item.getAsJsonObject()));
        // relocation_tracking defaults to false when missing. next_after is the cursor the caller
        // passes as after for the next page.
        return new MorgaHostedDavRecordPageData(
                root.get("epoch").getAsLong(),
                root.get("dav_revision").getAsLong(),
                root.get("sync_revision").getAsLong(),
                records,
                root.get("has_more").getAsBoolean(),
                root.get("next_after").getAsLong(),
                root.has("relocation_tracking") && root.get("relocation_tracking").getAsBoolean()
        );
    }

    public MorgaVaultCipherData getHostedDavFile(String accessToken, Map<String, String> query) throws IOException {
        return cipher(get(accessToken, "dav-sync.php", query).getAsJsonObject("cipher"));
    }

    public void putHostedDavFile(String accessToken, Map<String, String> query, MorgaVaultCipherData cipher) throws IOException {
        // No action field: the operation is named by the query the caller passes.
        JsonObject body = new JsonObject();
        body.add("cipher", cipherJson(cipher));
        send(accessToken, "POST", "dav-sync.php", query, body);
    }

    // ---- team calendars ----

    public record TeamCalendar(String calendarId, String name, boolean shared, String kind) {
    }

    public record TeamCalendarMember(String accountId, String name, String email, String role, TeamCalendarCrypto.ShareBuffers buffers) {
    }

    public record TeamCalendarSharing(
            List<TeamCalendarMember> members,
            boolean rotationRequired,
            TeamCalendarCrypto.ShareBuffers sharedBuffers,
            long sharedBufferRevision
    ) {
    }

    public record TeamCalendarContact(String status, String replacementFingerprint) {
    }

    public record TeamCalendarRecord(String id, long revision, String plaintext, int formatVersion) {
    }

    public record TeamCalendarFeed(
            String id,
            String role,
            String name,
            boolean unverified,
            List<TeamCalendarRecord> records,
            String kind,
            String ownerId,
            TeamCalendarCrypto.ShareBuffers buffers,
            boolean separate,
            String ownerName,
            String sourceOrigin,
            String originalSource,
            boolean includesEvents,
            TeamOriginalMetadata protectedMetadata,
            long revision
    ) {
    }

    public record PublicationState(long revision, String digest) {
    }

    public record PublicationEvent(String id, String busy, String details) {
    }

    public record TeamCalendarMetadata(String name, boolean separate, String sourceOrigin) {
    }

    public record TeamOriginalMetadata(long revision, long keyEpoch, String busy, String details) {
    }

    public record TeamOriginalMetadataChange(long revision, String busy, String details) {
    }

    public record HostedDavTeamRecord(
            String id, long revision, long keyEpoch, int formatVersion, boolean deleted, String busy, String details
    ) {
    }

    public record HostedDavTeamPlainChange(
            String id, long revision, int formatVersion, boolean deleted, String busy, String details
    ) {
    }

    public record HostedDavTeamSnapshot(
            String collectionId,
            long davEpoch,
            String teamId,
            long revision,
            long keyEpoch,
            boolean rotationRequired,
            long bufferRevision,
            TeamCalendarCrypto.ShareBuffers busyBuffers,
            TeamCalendarCrypto.ShareBuffers detailsBuffers,
            List<HostedDavTeamRecord> records,
            TeamOriginalMetadata metadata
    ) {
    }

    public record TeamOriginalSnapshot(
            String teamId,
            String ownerId,
            String role,
            long revision,
            long keyEpoch,
            boolean rotationRequired,
            long bufferRevision,
            TeamCalendarCrypto.ShareBuffers busyBuffers,
            TeamCalendarCrypto.ShareBuffers detailsBuffers,
            List<HostedDavTeamRecord> records,
            TeamOriginalMetadata metadata
    ) {
    }

    /**
     * The name travels encrypted with the calendar key of epoch 0, which only the owner derives.
     * Member keys start at epoch 1, the first the team originals accept; the team's own source
     * record (its id is the calendar's) carries the metadata there, in format 1 until the first
     * write through the originals editor.
     */
    public TeamCalendar createTeamCalendar(String accessToken, String userId, String vaultKey, String id, String name)
            throws IOException {
        // The name is encrypted with the epoch-0 calendar key, and a first source record is sealed
        // with epoch 1's keys. The owner derives both locally, with no server round trip.
        JsonObject body = action("create");
        body.addProperty("calendar_id", id);
        body.addProperty("kind", "team");
        body.addProperty("name_cipher", TeamCalendarCrypto.encrypt(TeamCalendarCrypto.calendarKey(vaultKey, id, 0), id, name));
        // The metadata is a JSON object holding only the name, e.g. {"name":"Team"}; the same text
        // is sealed as both busy and details of the source record.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        body.addProperty("key_epoch", 1);
        // The source change uses the calendar id as record id, expected revision 0, format 1 and
        // deleted false. keyBundle for epoch 1 and role owner yields the busy and details keys
        // under "1".
        body.add("source", sealed(keyBundle(vaultKey, id, 1, "owner", name).getAsJsonObject("keys").getAsJsonObject("1"), id,
                new HostedDavTeamPlainChange(id, 0, 1, false, metadata.toString(), metadata.toString())));
        // The name_cipher in the answer is decrypted again with the epoch-0 key to build the
        // result.
        return teamCalendar(post(accessToken, "teams.php", body), vaultKey);
    }

    public List<TeamCalendar> getOwnTeamCalendars(String accessToken, String userId, String vaultKey) throws IOException {
        List<TeamCalendar> calendars = new ArrayList<>();
        for (JsonElement item : get(accessToken, "teams.php", Map.of("view", "owned")).getAsJsonArray("calendars")) {
            calendars.add(teamCalendar(item.getAsJsonObject(), vaultKey));
        }
        return calendars;
    }

    public TeamCalendarSharing getTeamCalendarSharing(String accessToken, String userId, String key, String id)
            throws IOException {
        return sharing(get(accessToken, "teams.php", Map.of("view", "sharing", "calendar_id", id)));
    }

    /**
     * Fails with 409 `role_conflict` when the member's role is no longer the expected one. A null
     * role removes the member, after which the cloud asks for a key rotation.
     */
    public TeamCalendarSharing setTeamCalendarMember(
            String accessToken,
            String userId,
            String masterKey,
            String collectionId,
            String memberId,
            String expectedRole,
            String role,
            TeamCalendarCrypto.ShareBuffers buffers
    ) throws IOException {
        JsonObject body = action("set_member");
        body.addProperty("calendar_id", collectionId);
        body.addProperty("account_id", memberId);
        body.addProperty("expected_role", expectedRole);
        body.addProperty("role", role);
        // Buffers are optional and travel as before_minutes and after_minutes.
        if (buffers != null) body.add("buffers", buffersJson(buffers));
        // Only a kept or new role gets a wrapped key bundle. It is built from the current sharing
        // view and from the public key of the member found by account id; a member missing from
        // that list leaves the body without wrapped_key.
        if (role != null) {
            JsonObject root = get(accessToken, "teams.php", Map.of("view", "sharing", "calendar_id", collectionId));
            for (JsonElement value : root.getAsJsonArray("members")) {
                JsonObject member = value.getAsJsonObject();
                if (text(member, "account_id").equals(memberId)) {
                    addWrap(body, root, userId, masterKey, collectionId, text(member, "public_key"), role);
                }
            }
        }
        return sharing(post(accessToken, "teams.php", body));
    }

    public TeamCalendarSharing shareTeamCalendarByAddress(
            String accessToken,
            String userId,
            String masterKey,
            String collectionId,
            String email,
            String expectedIdentityKey,
            String role,
            TeamCalendarCrypto.ShareBuffers buffers
    ) throws IOException {
        JsonObject body = action("share_by_address");
        body.addProperty("calendar_id", collectionId);
        body.addProperty("email", email);
        body.addProperty("expected_identity_key", expectedIdentityKey);
        body.addProperty("role", role);
        if (buffers != null) body.add("buffers", buffersJson(buffers));
        // The recipient's keys travel wrapped for its identity key; one it has not published
        // leaves the share to the cloud's refusal.
        String publicKey = optionalText(get(accessToken, "teams.php", Map.of("view", "contact", "email", email)), "public_key");
        if (publicKey != null) {
            // An empty expected identity key skips the comparison. Otherwise the fingerprint of
            // the published key must equal it, and a mismatch throws IllegalStateException before
            // anything is posted.
            if (!expectedIdentityKey.isEmpty() && !expectedIdentityKey.equals(TeamCalendarCrypto.fingerprint(publicKey))) {
                throw new IllegalStateException("Der Identitätsschlüssel des Empfängers hat sich geändert.");
            }
            // A second GET reads the sharing view, whose current epoch and name cipher addWrap
            // needs.
            addWrap(body, get(accessToken, "teams.php", Map.of("view", "sharing", "calendar_id", collectionId)),
                    userId, masterKey, collectionId, publicKey, role);
        }
        return sharing(post(accessToken, "teams.php", body));
    }

    public TeamCalendarSharing rotateTeamCalendarKeys(String accessToken, String userId, String masterKey, String collectionId)
            throws IOException {
        JsonObject root = get(accessToken, "teams.php", Map.of("view", "sharing", "calendar_id", collectionId));
        // The next epoch is written back into the fetched view because addWrap reads its epoch
        // from there. Example: at epoch 3, every member gets a bundle with keys for epochs 1 to 4,
        // and the body says key_epoch 4.
        long epoch = root.get("key_epoch").getAsLong() + 1;
        root.addProperty("key_epoch", epoch);
        JsonObject body = action("rotate");
        body.addProperty("calendar_id", collectionId);
        body.addProperty("key_epoch", epoch);
        JsonObject wraps = new JsonObject();
        for (JsonElement value : root.getAsJsonArray("members")) {
            JsonObject member = value.getAsJsonObject();
            JsonObject wrap = new JsonObject();
            // Each wrap is built in a scratch object, and only its wrapped_key is kept, keyed by
            // account id. The member's own role decides whether the details key goes in.
            addWrap(wrap, root, userId, masterKey, collectionId, text(member, "public_key"), text(member, "role"));
            wraps.add(text(member, "account_id"), wrap.get("wrapped_key"));
        }
        body.add("wraps", wraps);
        return sharing(post(accessToken, "teams.php", body));
    }

    public TeamCalendarSharing setPublicationSharedBuffers(
            String accessToken,
            String userId,
            String masterKey,
            String collectionId,
            long expectedRevision,
            TeamCalendarCrypto.ShareBuffers buffers
    ) throws IOException {
        JsonObject body = action("shared_buffers");
        body.addProperty("calendar_id", collectionId);
        body.addProperty("expected_revision", expectedRevision);
        body.add("buffers", buffersJson(buffers));
        // The expected revision guards the buffer change; the answer is the full sharing view
        // after it.
        return sharing(post(accessToken, "teams.php", body));
    }

    public String teamCalendarContactStatus(String accessToken, String email) throws IOException {
        return text(get(accessToken, "teams.php", Map.of("view", "contact_status", "email", email)), "status");
    }

    public PublicationState getPublicationState(String accessToken, String userId, String id) throws IOException {
        JsonObject root = get(accessToken, "teams.php", Map.of("view", "publication", "calendar_id", id));
        // The revision and digest read here are what publishCalendar later sends as its expected
        // values.
        return new PublicationState(root.get("revision").getAsLong(), text(root, "digest"));
    }

    /**
     * Publishes a calendar source's events as a publication calendar: created at revision 0, then
     * replaced only while revision and digest are still the ones read before, so two devices never
     * overwrite each other unseen. Each event goes encrypted with the current epoch's keys.
     */
    public TeamCalendar publishCalendar(
            String accessToken, String userId, String vaultKey, String id, String name, long revision, String digest,
            List<PublicationEvent> events, boolean separate, String sourceOrigin
    ) throws IOException {
        // A first publication (revision 0) starts at epoch 1. An existing one is written in the
        // epoch the sharing view reports now, which costs one extra GET.
        long epoch = revision == 0 ? 1
                : get(accessToken, "teams.php", Map.of("view", "sharing", "calendar_id", id)).get("key_epoch").getAsLong();
        JsonObject body = action("publish");
        body.addProperty("calendar_id", id);
        body.addProperty("expected_revision", revision);
        body.addProperty("expected_digest", digest);
        body.addProperty("name_cipher", TeamCalendarCrypto.encrypt(TeamCalendarCrypto.calendarKey(vaultKey, id, 0), id, name));
        body.addProperty("separate", separate);
        body.addProperty("source_origin", sourceOrigin);
        body.addProperty("key_epoch", epoch);
        JsonArray records = new JsonArray();
        for (PublicationEvent event : events) {
            JsonObject record = new JsonObject();
            record.addProperty("id", event.id());
            // Busy text uses the busy key and details the calendar key of that epoch, so a reader
            // holding only the busy key opens the first but not the second.
            record.addProperty("busy", TeamCalendarCrypto.encrypt(TeamCalendarCrypto.busyKey(vaultKey, id, epoch), id, event.busy()));
            record.addProperty("details", TeamCalendarCrypto.encrypt(TeamCalendarCrypto.calendarKey(vaultKey, id, epoch), id, event.details()));
            records.add(record);
        }
        body.add("records", records);
        return teamCalendar(post(accessToken, "teams.php", body), vaultKey);
    }

    public List<String> listDeviceIds(String accessToken) throws IOException {
        List<String> ids = new ArrayList<>();
        for (JsonElement value : get(accessToken, "account.php", Map.of("view", "devices")).getAsJsonArray("device_ids")) {
            ids.add(value.getAsString());
        }
        return ids;
    }

    public void putTeamCalendarAttachment(String accessToken, String calendarId, MorgaVaultCipherData cipher) throws IOException {
        JsonObject body = action("put_team");
        body.addProperty("calendar_id", calendarId);
        // The attachment id is taken from the cipher's vault id, so the id and the cipher cannot
        // disagree.
        body.addProperty("id", cipher.getVaultId());
        body.add("cipher", cipherJson(cipher));
        post(accessToken, "attachments.php", body);
    }

    public MorgaVaultCipherData getTeamCalendarAttachment(String accessToken, String calendarId, String id) throws IOException {
        return cipher(get(accessToken, "attachments.php", Map.of("view", "team_file", "calendar_id", calendarId, "id", id))
                .getAsJsonObject("cipher"));
    }

    /** The metadata a team calendar carries: a small JSON text (name, separate, source origin). */
    public static TeamCalendarMetadata decodeTeamCalendarMetadata(String value) {
        JsonObject json = JsonParser.parseString(value).getAsJsonObject();
        // name is required and throws IllegalStateException when missing; separate defaults to
        // false and source_origin to "". Example: {"name":"Team"} gives ("Team", false, "").
        return new TeamCalendarMetadata(
                text(json, "name"),
                json.has("separate") && json.get("separate").getAsBoolean(),
                json.has("source_origin") ? text(json, "source_origin") : ""
        );
    }

    public static String renameTeamCalendarMetadata(String value, String name) {
        JsonObject json = JsonParser.parseString(value).getAsJsonObject();
        // Only name changes; other members such as separate keep their values, and the object is
        // serialized again with Gson.
        json.addProperty("name", name);
        return json.toString();
    }

    /*
     * Not joined yet: peer confirmation and sharing with a verified contact. They fail plainly
     * until their calls are written.
     */

    /** Publishes this account's identity key; the answer is its fingerprint for comparing. */
    public String enableTeamCalendarIdentity(String accessToken, String userId, String vaultKey) throws IOException {
        // The public key comes from TeamCalendarCrypto using the vault key and user id. The answer
        // body is ignored, and the fingerprint is computed locally.
        String publicKey = TeamCalendarCrypto.identityPublicKey(vaultKey, userId);
        JsonObject body = action("identity");
        body.addProperty("public_key", publicKey);
        post(accessToken, "teams.php", body);
        return TeamCalendarCrypto.fingerprint(publicKey);
    }

    public void confirmTeamCalendarPeer(String accessToken, String userId, String vaultKey, String code, String calendarId) {
        throw notJoined();
    }

    /** "available" with the fingerprint to compare, or "unavailable" while the account has no identity key. */
    public TeamCalendarContact teamCalendarContact(String accessToken, String userId, String key, String email) throws IOException {
        String publicKey = optionalText(get(accessToken, "teams.php", Map.of("view", "contact", "email", email)), "public_key");
        // Without a published key the fingerprint is "", since there is nothing to compare.
        return publicKey == null
                ? new TeamCalendarContact("unavailable", "")
                : new TeamCalendarContact("available", TeamCalendarCrypto.fingerprint(publicKey));
    }

    public boolean isVerifiedTeamCalendarContact(String accessToken, String userId, String key, String email) {
        throw notJoined();
    }

    public TeamCalendarSharing shareTeamCalendarWithContact(
            String accessToken, String userId, String masterKey, String collectionId, String contactId,
            String expectedContactPublicKey, String role, TeamCalendarCrypto.ShareBuffers buffers
    ) {
        throw notJoined();
    }

    /**
     * The calendars this account owns or was given (all of them for empty ids), with the events of
     * the selected ones. An owner derives the keys; a member opens the owner's wrapped keys with
     * its identity and reads the details only when its role came with the details key.
     */
    public List<TeamCalendarFeed> readTeamCalendars(
            String accessToken, String userId, String key, List<String> ids, List<String> selected
    ) throws IOException {
        // Both lists travel comma-joined, ["a","b"] as "a,b". Records are read only for calendars
        // whose entry has a records array.
        JsonObject root = get(accessToken, "teams.php", Map.of(
                "view", "feeds", "ids", String.join(",", ids), "selected", String.join(",", selected)));
        List<TeamCalendarFeed> feeds = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("calendars")) {
            JsonObject item = value.getAsJsonObject();
            String id = text(item, "calendar_id");
            String role = text(item, "role");
            String ownerId = text(item, "owner_id");
            // teamKeys yields the keys of every epoch this account can open, so records written
            // before a rotation still decrypt.
            JsonObject keys = teamKeys(item, userId, key);
            List<TeamCalendarRecord> records = new ArrayList<>();
            if (item.has("records")) {
                for (JsonElement recordValue : item.getAsJsonArray("records")) {
                    JsonObject record = recordValue.getAsJsonObject();
                    // The team's own source record is no event: it comes apart as the original source.
                    if (record.get("deleted").getAsBoolean() || text(record, "id").equals(id)) continue;
                    // Details are tried first. A busy-only member holds no details key, open
                    // returns null, and the busy text is used instead.
                    String details = open(keys, id, record, "details");
                    records.add(new TeamCalendarRecord(
                            text(record, "id"),
                            record.get("revision").getAsLong(),
                            details != null ? details : open(keys, id, record, "busy"),
                            formatVersion(record)
                    ));
                }
            }
            JsonElement buffers = item.get("buffers");
            // A calendar kept as originals has its name and flags in the protected metadata and its
            // index in the source record (format 2 and later); a busy-role member reads neither.
            JsonObject source = item.has("source") ? item.getAsJsonObject("source") : null;
            TeamOriginalMetadata metadata = item.has("metadata") ? originalMetadata(keys, id, item.getAsJsonObject("metadata")) : null;
            TeamCalendarMetadata described = metadata == null ? null
                    : decodeTeamCalendarMetadata(metadata.details() != null ? metadata.details() : metadata.busy());
            feeds.add(new TeamCalendarFeed(
                    id, role, described != null ? described.name() : text(keys, "name"), false, records, text(item, "kind"), ownerId,
                    buffers == null || buffers.isJsonNull() ? null : buffers(buffers.getAsJsonObject()),
                    described != null ? described.separate() : item.has("separate") && item.get("separate").getAsBoolean(),
                    text(item, "owner_name"),
                    described != null ? described.sourceOrigin() : item.has("source_origin") ? text(item, "source_origin") : "",
                    source != null && formatVersion(source) >= 2 ? open(keys, id, source, "details") : null,
                    item.has("records"), metadata, item.get("revision").getAsLong()
            ));
        }
        return feeds;
    }

    public long writeTeamCalendarEvent(
            String accessToken, String userId, String key, String calendarId, String recordId, long revision,
            String busy, String details
    ) throws IOException {
        return writeTeamCalendarEvent(accessToken, userId, key, calendarId, recordId, revision, busy, details, false);
    }

    /**
     * Writes one event in the calendar's current key epoch; null texts delete it. The cloud
     * refuses a role without write access and a revision that is no longer the expected one.
     */
    public long writeTeamCalendarEvent(
            String accessToken, String userId, String key, String calendarId, String recordId, long revision,
            String busy, String details, boolean publication
    ) throws IOException {
        // Reads the feed entry of this calendar alone to learn its current epoch and keys; the
        // event is always written in that epoch, whatever epoch it was last written in.
        JsonObject item = get(accessToken, "teams.php", Map.of("view", "feeds", "ids", calendarId, "selected", ""))
                .getAsJsonArray("calendars").get(0).getAsJsonObject();
        String epoch = Long.toString(item.get("key_epoch").getAsLong());
        JsonObject epochKeys = teamKeys(item, userId, key).getAsJsonObject("keys").getAsJsonObject(epoch);
        JsonObject body = action("write_event");
        body.addProperty("calendar_id", calendarId);
        body.addProperty("record_id", recordId);
        body.addProperty("expected_revision", revision);
        body.addProperty("key_epoch", Long.parseLong(epoch));
        // A null busy marks a deletion and sends no texts; otherwise both texts are sealed. A
        // member whose bundle has no details key fails with IllegalStateException from text,
        // before anything is posted.
        body.addProperty("deleted", busy == null);
        if (busy != null) {
            body.addProperty("busy", TeamCalendarCrypto.encrypt(Base64.getDecoder().decode(text(epochKeys, "busy")), calendarId, busy));
            body.addProperty("details", TeamCalendarCrypto.encrypt(Base64.getDecoder().decode(text(epochKeys, "details")), calendarId, details));
        }
        // The new revision is the expected revision for the next write of this record.
        return post(accessToken, "teams.php", body).get("revision").getAsLong();
    }

    /**
     * A team calendar served over hosted DAV as its owner reads it: the team's records and
     * protected metadata, named with the DAV collection and key epoch they are served under.
     */
    public HostedDavTeamSnapshot readHostedDavTeam(
            String accessToken, String userId, String key, String collectionId, long epoch, String teamId, int limit
    ) throws IOException {
        // All team data comes from readTeamOriginals; collectionId and epoch only label the
        // result.
        TeamOriginalSnapshot team = readTeamOriginals(accessToken, userId, key, teamId, limit);
        return new HostedDavTeamSnapshot(
                collectionId, epoch, teamId, team.revision(), team.keyEpoch(), team.rotationRequired(),
                team.bufferRevision(), team.busyBuffers(), team.detailsBuffers(), team.records(), team.metadata()
        );
    }

    /** One original file of the served team calendar, or null while none is stored under [id]. */
    public MorgaVaultCipherData getHostedDavTeamFile(String accessToken, String collectionId, long epoch, String teamId, String id)
            throws IOException {
        JsonElement cipher = get(accessToken, "dav-sync.php", Map.of(
                "view", "team_file", "collection_id", collectionId, "epoch", Long.toString(epoch),
                "team_calendar_id", teamId, "id", id)).get("cipher");
        // An answer without cipher, or with a JSON null cipher, means no file is stored.
        return cipher == null || cipher.isJsonNull() ? null : cipher(cipher.getAsJsonObject());
    }

    public void putHostedDavTeamFile(
            String accessToken, String collectionId, long epoch, String teamId, long teamEpoch, MorgaVaultCipherData cipher
    ) throws IOException {
        JsonObject body = action("put_team_file");
        body.addProperty("collection_id", collectionId);
        body.addProperty("epoch", epoch);
        body.addProperty("team_calendar_id", teamId);
        // epoch travels as the collection epoch and teamEpoch as team_key_epoch; the id again
        // comes from the cipher's vault id.
        body.addProperty("team_key_epoch", teamEpoch);
        body.addProperty("id", cipher.getVaultId());
        body.add("cipher", cipherJson(cipher));
        post(accessToken, "dav-sync.php", body);
    }

    /**
     * The `team` object of one hosted-DAV team operation: the changes and the source record
     * against the revisions they were read at, the metadata change, all sealed with the key
     * epoch [keyEpoch], with the team, buffer and metadata revisions the snapshot had. Nothing is
     * sent here; the operation carries it.
     */
    public String encryptHostedDavTeamChanges(
            String accessToken, String userId, String key, String collectionId, long davEpoch, String teamId,
            long revision, long keyEpoch, long bufferRevision, List<HostedDavTeamPlainChange> changes,
            HostedDavTeamPlainChange source, long metadataRevision, TeamOriginalMetadataChange metadata
    ) throws IOException {
        // The keys of the requested epoch come from one feed GET. The text built here is not sent,
        // so it can be placed into a hosted-DAV operation and repeated unchanged.
        JsonObject epochKeys = epochKeys(accessToken, userId, key, teamId, keyEpoch);
        JsonObject body = new JsonObject();
        body.addProperty("calendar_id", teamId);
        body.addProperty("expected_revision", revision);
        body.addProperty("key_epoch", keyEpoch);
        body.addProperty("expected_buffer_revision", bufferRevision);
        body.addProperty("expected_metadata_revision", metadataRevision);
        JsonArray sealed = new JsonArray();
        for (HostedDavTeamPlainChange change : changes) {
            // Every sealed change, the source and the metadata carry the same key_epoch, since all
            // are sealed with that epoch's keys.
            JsonObject json = sealed(epochKeys, teamId, change);
            json.addProperty("key_epoch", keyEpoch);
            sealed.add(json);
        }
        body.add("changes", sealed);
        if (source != null) {
            JsonObject json = sealed(epochKeys, teamId, source);
            json.addProperty("key_epoch", keyEpoch);
            body.add("source", json);
        }
        if (metadata != null) {
            JsonObject json = sealedMetadata(epochKeys, key, teamId, metadata);
            json.addProperty("key_epoch", keyEpoch);
            body.add("metadata", json);
        }
        return body.toString();
    }

    /**
     * Every record of a team calendar (its source record, events and deletions) opened with the
     * keys this account holds, and the protected metadata. The cloud answers the calendar whole,
     * so no page size goes along.
     */
    public TeamOriginalSnapshot readTeamOriginals(String accessToken, String userId, String key, String teamId, int limit)
            throws IOException {
        // Selecting the team itself makes the answer include its records. All of them are kept,
        // deleted ones and the source record too, unlike readTeamCalendars.
        JsonObject item = get(accessToken, "teams.php", Map.of("view", "feeds", "ids", teamId, "selected", teamId))
                .getAsJsonArray("calendars").get(0).getAsJsonObject();
        JsonObject keys = teamKeys(item, userId, key);
        List<HostedDavTeamRecord> records = new ArrayList<>();
        for (JsonElement value : item.getAsJsonArray("records")) {
            JsonObject record = value.getAsJsonObject();
            records.add(new HostedDavTeamRecord(
                    text(record, "id"), record.get("revision").getAsLong(), record.get("key_epoch").getAsLong(),
                    formatVersion(record), record.get("deleted").getAsBoolean(),
                    open(keys, teamId, record, "busy"), open(keys, teamId, record, "details")
            ));
        }
        JsonElement buffers = item.get("buffers");
        // The single shared buffer setting fills both the busy and the details buffers.
        TeamCalendarCrypto.ShareBuffers shared = buffers == null || buffers.isJsonNull() ? null : buffers(buffers.getAsJsonObject());
        return new TeamOriginalSnapshot(
                teamId, text(item, "owner_id"), text(item, "role"), item.get("revision").getAsLong(),
                item.get("key_epoch").getAsLong(), item.get("rotation_required").getAsBoolean(),
                item.get("shared_buffer_revision").getAsLong(), shared, shared, records,
                item.has("metadata") ? originalMetadata(keys, teamId, item.getAsJsonObject("metadata")) : null
        );
    }

    /**
     * The body of one originals commit: each change and the source record against the revision
     * it was read at, and a metadata change, encrypted with the snapshot's key epoch. Nothing is
     * sent here, so a failed send can go again with the same body.
     */
    public String encryptTeamOriginalChanges(
            String accessToken, String userId, String key, TeamOriginalSnapshot snapshot,
            List<HostedDavTeamPlainChange> changes, HostedDavTeamPlainChange source, TeamOriginalMetadataChange metadata
    ) throws IOException {
        String id = snapshot.teamId();
        JsonObject epochKeys = epochKeys(accessToken, userId, key, id, snapshot.keyEpoch());
        JsonObject body = action("write_originals");
        body.addProperty("calendar_id", id);
        body.addProperty("key_epoch", snapshot.keyEpoch());
        JsonArray sealed = new JsonArray();
        // The source record is appended after the changes and must not be null, since sealed reads
        // its id.
        for (HostedDavTeamPlainChange change : changes) sealed.add(sealed(epochKeys, id, change));
        sealed.add(sealed(epochKeys, id, source));
        body.add("changes", sealed);
        // The metadata change is optional; without it the body has no metadata member.
        if (metadata != null) body.add("metadata", sealedMetadata(epochKeys, key, id, metadata));
        return body.toString();
    }

    /** Sends a body encryptTeamOriginalChanges made; the answer lists the applied revisions. */
    public String writeTeamOriginalChanges(String accessToken, String body) throws IOException {
        // The stored body is parsed back into a JsonObject and posted unchanged to teams.php with
        // no query; the raw answer text is returned.
        return send(accessToken, "POST", "teams.php", Map.of(), JsonParser.parseString(body).getAsJsonObject());
    }

    private static int formatVersion(JsonObject record) {
        // Records without format_version count as format 1.
        return record.has("format_version") ? record.get("format_version").getAsInt() : 1;
    }

    /** A record's text in its own key epoch, or null where this account holds no key for the field. */
    private static String open(JsonObject keys, String calendarId, JsonObject record, String field) {
        // Example: a record with key_epoch 2 is opened with keys["2"]. A missing epoch, a missing
        // key for the field, or a missing or null field gives null, not an exception.
        JsonObject epochKeys = keys.getAsJsonObject("keys").getAsJsonObject(Long.toString(record.get("key_epoch").getAsLong()));
        if (epochKeys == null || !epochKeys.has(field) || !record.has(field) || record.get(field).isJsonNull()) return null;
        return TeamCalendarCrypto.decrypt(Base64.getDecoder().decode(text(epochKeys, field)), calendarId, text(record, field));
    }

    /** The keys of [keyEpoch] of the team calendar [teamId], opened with this account's vault key. */
    private JsonObject epochKeys(String accessToken, String userId, String key, String teamId, long keyEpoch) throws IOException {
        // Costs one feed GET per call; the result is null when the bundle has no entry for
        // keyEpoch.
        JsonObject item = get(accessToken, "teams.php", Map.of("view", "feeds", "ids", teamId, "selected", ""))
                .getAsJsonArray("calendars").get(0).getAsJsonObject();
        return teamKeys(item, userId, key).getAsJsonObject("keys").getAsJsonObject(Long.toString(keyEpoch));
    }

    /** A metadata change against the revision it was read at, sealed with [epochKeys], with its name cipher. */
    private static JsonObject sealedMetadata(JsonObject epochKeys, String vaultKey, String calendarId, TeamOriginalMetadataChange metadata) {
        JsonObject json = new JsonObject();
        json.addProperty("expected_revision", metadata.revision());
        json.addProperty("busy", seal(epochKeys, calendarId, "busy", metadata.busy()));
        json.addProperty("details", seal(epochKeys, calendarId, "details", metadata.details()));
        // A fresh name_cipher under the epoch-0 key goes along, so the owner's calendar list shows
        // the name from this change.
        json.addProperty("name_cipher", nameCipher(vaultKey, calendarId, metadata));
        return json;
    }

    /** [plain] encrypted with the epoch key for [field] (busy or details): open's counterpart. */
    private static String seal(JsonObject epochKeys, String calendarId, String field, String plain) {
        // The epoch key is stored Base64 in the bundle and decoded before use; a bundle without
        // the field makes text throw IllegalStateException.
        return TeamCalendarCrypto.encrypt(Base64.getDecoder().decode(text(epochKeys, field)), calendarId, plain);
    }

    private static TeamOriginalMetadata originalMetadata(JsonObject keys, String calendarId, JsonObject json) {
        return new TeamOriginalMetadata(json.get("revision").getAsLong(), json.get("key_epoch").getAsLong(),
                open(keys, calendarId, json, "busy"), open(keys, calendarId, json, "details"));
    }

    /**
     * The name of a metadata change encrypted with epoch 0's calendar key, as the calendar was
     * created with: a metadata change is the owner's, and the owner's own list reads the name
     * from there.
     */
    private static String nameCipher(String vaultKey, String calendarId, TeamOriginalMetadataChange metadata) {
        // Details are preferred and busy is the fallback, as in readTeamCalendars.
        String name = decodeTeamCalendarMetadata(metadata.details() != null ? metadata.details() : metadata.busy()).name();
        return TeamCalendarCrypto.encrypt(TeamCalendarCrypto.calendarKey(vaultKey, calendarId, 0), calendarId, name);
    }

    private static JsonObject sealed(JsonObject epochKeys, String calendarId, HostedDavTeamPlainChange change) {
        JsonObject json = new JsonObject();
        json.addProperty("id", change.id());
        json.addProperty("expected_revision", change.revision());
        json.addProperty("format_version", change.formatVersion());
        json.addProperty("deleted", change.deleted());
        // A deletion carries id, expected revision, format and flag, but no sealed texts.
        if (!change.deleted()) {
            json.addProperty("busy", seal(epochKeys, calendarId, "busy", change.busy()));
            json.addProperty("details", seal(epochKeys, calendarId, "details", change.details()));
        }
        return json;
    }

    private static UnsupportedOperationException notJoined() {
        return new UnsupportedOperationException("Dieser Teamkalender-Aufruf ist noch nicht angebunden.");
    }

    /**
     * The name and the keys of every epoch up to the current one, as the owner derives them: the
     * busy key always, the details key for roles that read details (from epoch 1: epoch 0's
     * calendar key encrypts the name, which only the owner derives). Older epochs stay readable
     * after a rotation; what is written next is not, for whoever was removed.
     */
    private static JsonObject keyBundle(String vaultKey, String calendarId, long epoch, String role, String name) {
        JsonObject keys = new JsonObject();
        // Epochs run from 1 up to and including epoch, and epoch 0 is never included. Example:
        // epoch 2 for role owner gives {"1":{busy,details},"2":{busy,details}}, role "busy" gives
        // busy keys only, and epoch 0 gives an empty keys object.
        for (long current = 1; current <= epoch; current++) {
            JsonObject epochKeys = new JsonObject();
            epochKeys.addProperty("busy", Base64.getEncoder().encodeToString(TeamCalendarCrypto.busyKey(vaultKey, calendarId, current)));
            if (!role.equals("busy")) {
                epochKeys.addProperty("details", Base64.getEncoder().encodeToString(TeamCalendarCrypto.calendarKey(vaultKey, calendarId, current)));
            }
            keys.add(Long.toString(current), epochKeys);
        }
        JsonObject bundle = new JsonObject();
        bundle.addProperty("name", name);
        bundle.add("keys", keys);
        return bundle;
    }

    /** The owner wraps a member's keys of the sharing's current epoch for the member's identity. */
    private static void addWrap(
            JsonObject body, JsonObject sharing, String userId, String vaultKey, String calendarId, String publicKey, String role
    ) {
        long epoch = sharing.get("key_epoch").getAsLong();
        // Decrypting the name needs the epoch-0 calendar key derived from the vault key, which the
        // owner derives. key_epoch and wrapped_key are both set on body, replacing any earlier
        // values.
        String name = TeamCalendarCrypto.decrypt(TeamCalendarCrypto.calendarKey(vaultKey, calendarId, 0), calendarId, text(sharing, "name_cipher"));
        String bundle = keyBundle(vaultKey, calendarId, epoch, role, name).toString();
        body.addProperty("key_epoch", epoch);
        body.addProperty("wrapped_key", TeamCalendarCrypto.wrapFor(vaultKey, userId, publicKey, calendarId, epoch, bundle));
    }

    /** The keys this account holds for one calendar of a feed answer. */
    private static JsonObject teamKeys(JsonObject item, String userId, String vaultKey) {
        String id = text(item, "calendar_id");
        // The account's own calendars are recognized by owner_id, and their keys are derived
        // locally. Any other calendar needs owner_public_key and wrapped_key, whose unwrapped text
        // is parsed as a bundle with name and keys.
        if (text(item, "owner_id").equals(userId)) {
            String name = TeamCalendarCrypto.decrypt(TeamCalendarCrypto.calendarKey(vaultKey, id, 0), id, text(item, "name_cipher"));
            return keyBundle(vaultKey, id, item.get("key_epoch").getAsLong(), "owner", name);
        }
        String bundle = TeamCalendarCrypto.unwrapFrom(vaultKey, userId, text(item, "owner_public_key"), id,
                item.get("key_epoch").getAsLong(), text(item, "wrapped_key"));
        return JsonParser.parseString(bundle).getAsJsonObject();
    }

    private static TeamCalendar teamCalendar(JsonObject json, String vaultKey) {
        String id = text(json, "calendar_id");
        return new TeamCalendar(
                id,
                TeamCalendarCrypto.decrypt(TeamCalendarCrypto.calendarKey(vaultKey, id, 0), id, text(json, "name_cipher")),
                json.get("shared").getAsBoolean(),
                text(json, "kind")
        );
    }

    private static TeamCalendarSharing sharing(JsonObject root) {
        List<TeamCalendarMember> members = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("members")) {
            JsonObject item = value.getAsJsonObject();
            members.add(new TeamCalendarMember(
                    text(item, "account_id"),
                    text(item, "name"),
                    text(item, "email"),
                    text(item, "role"),
                    buffers(item.getAsJsonObject("buffers"))
            ));
        }
        // A missing or null shared_buffers gives null; each member entry must carry its own
        // buffers object.
        JsonElement shared = root.get("shared_buffers");
        return new TeamCalendarSharing(
                members,
                root.get("rotation_required").getAsBoolean(),
                shared == null || shared.isJsonNull() ? null : buffers(shared.getAsJsonObject()),
                root.get("shared_buffer_revision").getAsLong()
        );
    }

    private static JsonObject buffersJson(TeamCalendarCrypto.ShareBuffers buffers) {
        JsonObject json = new JsonObject();
        json.addProperty("before_minutes", buffers.beforeMinutes());
        json.addProperty("after_minutes", buffers.afterMinutes());
        return json;
    }

    private static TeamCalendarCrypto.ShareBuffers buffers(JsonObject json) {
        // Both minute values are required ints; this is the inverse of buffersJson.
        return new TeamCalendarCrypto.ShareBuffers(json.get("before_minutes").getAsInt(), json.get("after_minutes").getAsInt());
    }

    // ---- wire ----

    private static JsonObject action(String name) {
        // Every action POST starts from this object; the action name picks the operation within
        // the endpoint.
        JsonObject body = new JsonObject();
        body.addProperty("action", name);
        return body;
    }

    private JsonObject get(String accessToken, String endpoint, Map<String, String> query) throws IOException {
        // The answer must be a JSON object; an array or a scalar makes getAsJsonObject throw
        // IllegalStateException.
        return JsonParser.parseString(send(accessToken, "GET", endpoint, query, null)).getAsJsonObject();
    }

    private JsonObject post(String accessToken, String endpoint, JsonObject body) throws IOException {
        return JsonParser.parseString(send(accessToken, "POST", endpoint, Map.of(), body)).getAsJsonObject();
    }

    private String send(
            String accessToken,
            String method,
            String endpoint,
            Map<String, String> query,
            JsonObject body
    ) throws IOException {
        // The endpoint is added as one path segment, so a slash in it would be percent-encoded and
        // not nest a path. Query values are percent-encoded by addQueryParameter.
        HttpUrl.Builder url = baseUrl.newBuilder().addPathSegment(endpoint);
        if (query != null) query.forEach(url::addQueryParameter);
        Request.Builder request = new Request.Builder()
                .url(url.build())
                .header("Accept", "application/json")
                .method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
        // Without a token no Authorization header is sent, as for login, refresh and public
        // translations.
        if (accessToken != null) request.header("Authorization", "Bearer " + accessToken);
        try (Response response = http.newCall(request.build()).execute()) {
            // The whole body is read as text before the status check, so error bodies can be
            // inspected; the try block closes the response.
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                String code = "";
                try {
                    JsonObject error = JsonParser.parseString(text).getAsJsonObject();
                    // A body that is not a JSON object, or an error member that is not a
                    // primitive, throws a RuntimeException that is caught, so code stays "".
                    if (error.has("error") && !error.get("error").isJsonNull()) code = error.get("error").getAsString();
                } catch (RuntimeException ignored) {
                    // A body that is not JSON keeps the status alone.
                }
                throw new HttpException(response.code(), code);
            }
            // An empty success body becomes "{}", so get and post can still parse an object.
            return text.isEmpty() ? "{}" : text;
        }
    }

    private static MorgaCloudSessionData session(JsonObject root) {
        // Every field is required; the two expiries are read as longs.
        return new MorgaCloudSessionData(
                text(root, "user_id"),
                text(root, "email"),
                text(root, "display_name"),
                text(root, "device_id"),
                text(root, "access_token"),
                text(root, "refresh_token"),
                root.get("access_expires_at").getAsLong(),
                root.get("refresh_expires_at").getAsLong(),
                text(root, "account_plan")
        );
    }

    /**
     * Package-private and usable from the rest of the package; the field names match what cipher()
     * reads back.
     */
    static JsonObject cipherJson(MorgaVaultCipherData cipher) {
        JsonObject json = new JsonObject();
        json.addProperty("vault_id", cipher.getVaultId());
        json.addProperty("format_version", cipher.getFormatVersion());
        json.addProperty("algorithm", cipher.getCipherAlgorithm());
        json.addProperty("nonce", cipher.getCipherNonce());
        json.addProperty("ciphertext", cipher.getCipherText());
        json.addProperty("tag", cipher.getCipherTag());
        json.addProperty("content_hash", cipher.getContentHash());
        return json;
    }

    static MorgaVaultCipherData cipher(JsonObject json) {
        return new MorgaVaultCipherData(
                text(json, "vault_id"),
                json.get("format_version").getAsInt(),
                text(json, "algorithm"),
                text(json, "nonce"),
                text(json, "ciphertext"),
                text(json, "tag"),
                text(json, "content_hash")
        );
    }

    private static JsonObject wrappingJson(MorgaVaultKeyWrappingData wrapping) {
        JsonObject json = new JsonObject();
        json.addProperty("id", wrapping.getId());
        json.addProperty("type", wrapping.getType());
        json.addProperty("device_id", wrapping.getDeviceId());
        json.addProperty("kdf_algorithm", wrapping.getKdfAlgorithm());
        json.addProperty("kdf_salt", wrapping.getKdfSalt());
        JsonObject parameters = new JsonObject();
        // The KDF iterations and key length go nested under kdf_parameters.
        parameters.addProperty("iterations", wrapping.getKdfIterations());
        parameters.addProperty("key_length", wrapping.getKdfKeyLength());
        json.add("kdf_parameters", parameters);
        json.addProperty("wrap_algorithm", wrapping.getWrapAlgorithm());
        json.addProperty("wrap_nonce", wrapping.getWrapNonce());
        json.addProperty("wrapped_key", wrapping.getWrappedKey());
        return json;
    }

    private static MorgaVaultKeyWrappingData wrapping(JsonObject json) {
        JsonObject parameters = json.getAsJsonObject("kdf_parameters");
        return new MorgaVaultKeyWrappingData(
                text(json, "id"),
                text(json, "type"),
                optionalText(json, "device_id"),
                text(json, "kdf_algorithm"),
                text(json, "kdf_salt"),
                parameters.get("iterations").getAsInt(),
                parameters.get("key_length").getAsInt(),
                text(json, "wrap_algorithm"),
                text(json, "wrap_nonce"),
                text(json, "wrapped_key")
        );
    }

    private static JsonArray changesJson(List<MorgaSyncChangeData> changes) {
        JsonArray array = new JsonArray();
        for (MorgaSyncChangeData change : changes) {
            JsonObject json = new JsonObject();
            json.addProperty("type", change.getType());
            json.addProperty("id", change.getId());
            json.addProperty("expected_revision", change.getExpectedRevision());
            json.addProperty("deleted", change.isDeleted());
            // cipher is left out when the change has none, and file_ids only when a list is given;
            // the remaining fields are always written.
            if (change.getCipher() != null) json.add("cipher", cipherJson(change.getCipher()));
            json.addProperty("format_version", change.getFormatVersion());
            json.addProperty("collection_id", change.getCollectionId());
            if (change.getFileIds() != null) {
                JsonArray files = new JsonArray();
                change.getFileIds().forEach(files::add);
                json.add("file_ids", files);
            }
            array.add(json);
        }
        return array;
    }

    private static MorgaSyncRecordData record(JsonObject json) {
        JsonElement cipher = json.get("cipher");
        return new MorgaSyncRecordData(
                text(json, "type"),
                text(json, "id"),
                json.get("revision").getAsLong(),
                json.get("deleted").getAsBoolean(),
                cipher == null || cipher.isJsonNull() ? null : cipher(cipher.getAsJsonObject()),
                json.get("format_version").getAsInt(),
                optionalText(json, "collection_id")
        );
    }

    private static SyncApplyData applied(JsonObject root) {
        List<AppliedRecord> applied = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("applied")) {
            JsonObject item = value.getAsJsonObject();
            applied.add(new AppliedRecord(text(item, "type"), text(item, "id"), item.get("revision").getAsLong()));
        }
        // Each applied entry needs type, id and revision; current_revision is required.
        return new SyncApplyData(applied, root.get("current_revision").getAsLong());
    }

    private static TranslationSnapshot translations(JsonObject root) {
        List<LanguagePack> languages = new ArrayList<>();
        if (root.has("languages")) {
            for (JsonElement value : root.getAsJsonArray("languages")) {
                JsonObject item = value.getAsJsonObject();
                languages.add(new LanguagePack(
                        text(item, "code"),
                        text(item, "label"),
                        item.has("flag") ? text(item, "flag") : "",
                        item.has("direction") ? text(item, "direction") : "ltr"
                ));
            }
        }
        return new TranslationSnapshot(
                root.get("revision").getAsLong(),
                nested(root, "overrides"),
                nested(root, "catalogs"),
                languages,
                nested(root, "packs")
        );
    }

    private static Map<String, Map<String, String>> nested(JsonObject root, String name) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        // A missing member gives an empty map; each inner value is read with getAsString.
        if (!root.has(name)) return result;
        for (Map.Entry<String, JsonElement> outer : root.getAsJsonObject(name).entrySet()) {
            Map<String, String> inner = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : outer.getValue().getAsJsonObject().entrySet()) {
                inner.put(entry.getKey(), entry.getValue().getAsString());
            }
            result.put(outer.getKey(), inner);
        }
        return result;
    }

    private static AdminAccount adminAccount(JsonObject json) {
        return new AdminAccount(
                text(json, "id"),
                text(json, "email"),
                text(json, "display_name"),
                text(json, "role"),
                text(json, "plan"),
                json.get("verified_active").getAsBoolean()
        );
    }

    private static JsonObject submission(String name, MorgaOwnedInventoryData.Submission submission) {
        JsonObject body = action(name);
        // Inventory bodies carry the expected record revision, generation and operation id, then
        // each collection definition and each membership.
        body.addProperty("expected_record_revision", submission.expectedRecordRevision());
        body.addProperty("expected_generation", submission.expectedGeneration());
        body.addProperty("operation_id", submission.operationId());
        JsonArray collections = new JsonArray();
        for (MorgaOwnedInventoryData.Definition definition : submission.collections()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", definition.id());
            item.addProperty("kind", definition.kind());
            item.addProperty("origin", definition.origin());
            item.addProperty("team_calendar_id", definition.teamCalendarId());
            item.addProperty("deleted", definition.deleted());
            collections.add(item);
        }
        body.add("collections", collections);
        JsonArray memberships = new JsonArray();
        for (MorgaOwnedInventoryData.Membership membership : submission.memberships()) {
            JsonObject item = new JsonObject();
            item.addProperty("type", membership.type());
            item.addProperty("id", membership.id());
            item.addProperty("collection_id", membership.collectionId());
            memberships.add(item);
        }
        body.add("memberships", memberships);
        return body;
    }

    private static MorgaOwnedInventoryData.Receipt receipt(JsonObject root) {
        return new MorgaOwnedInventoryData.Receipt(
                root.get("inventory_revision").getAsLong(),
                root.get("generation").getAsLong(),
                root.get("collection_count").getAsInt(),
                root.get("membership_count").getAsInt(),
                root.get("replayed").getAsBoolean()
        );
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // A missing or JSON null field throws IllegalStateException naming the field; a number
        // comes back as its text.
        if (value == null || value.isJsonNull()) throw new IllegalStateException("Feld fehlt: " + name);
        return value.getAsString();
    }

    private static String optionalText(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // Same lookup as text, but a missing or JSON null field gives null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
