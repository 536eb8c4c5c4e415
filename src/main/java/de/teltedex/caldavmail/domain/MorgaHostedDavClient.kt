/*
 * Talks to a hosted DAV service through one MorgaHostedDavHttp instance, using two endpoints:
 * dav-sync.php to fetch vault unlock headers, and dav-access.php to list, select, create and
 * revoke DAV credentials. Each public method builds a MorgaDavRequest and passes it to
 * http.request with a decode lambda that turns the reply JsonObject into a domain value. GET
 * requests carry a query, and POST requests carry a JSON body whose "action" field names the
 * operation. Arguments are checked with require before anything is sent, and replies are checked
 * again inside the decoder, so a reply that breaks these rules throws instead of producing a
 * value.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MorgaHostedDavClient(private val http: MorgaHostedDavHttp) {
    /**
     * Adapts a plain send function: only the request's method and its body, serialized with
     * toString or null when absent, are forwarded to send, so the endpoint and query never reach
     * it.
     */
    constructor(
        send: suspend (method: String, body: String?) -> String,
        requireCurrentAccount: suspend () -> Unit,
    ) : this(
        MorgaHostedDavHttp(
            { request ->
                send(request.method, request.body?.toString())
            },
            requireCurrentAccount,
        ),
    )

    constructor(
        service: MorgaCloudService,
        session: MorgaCloudSession,
        requireCurrentAccount: suspend () -> Unit,
    ) : this(MorgaHostedDavHttp(service, session, requireCurrentAccount))

    /**
     * Fetches the password-wrapped vault key records for one collection at one key epoch; team
     * switches the query view from "unlock" to "team_unlock".
     */
    suspend fun unlockHeader(
        collectionId: String,
        epoch: Long,
        team: Boolean = false,
    ): MorgaDavUnlockHeader {
        // A blank collection id or an epoch of zero or below is rejected before any request is
        // made.
        require(collectionId.isNotBlank() && epoch > 0L)
        return http.request(
            MorgaDavRequest(
                method = "GET",
                endpoint = "dav-sync.php",
                query = mapOf(
                    "view" to if (team) "team_unlock" else "unlock",
                    "collection_id" to collectionId,
                    "epoch" to epoch.toString(),
                ),
            ),
        ) { root ->
            require(root.davText("collection_id") == collectionId && root.davRevision("epoch") == epoch)
            // getValue throws if key_wrappings is absent, and jsonArray throws if it is not an
            // array.
            val keyWrappings = root.getValue("key_wrappings").jsonArray
            // An empty list is rejected as well as one with more than 100 entries.
            require(keyWrappings.size in 1..100)
            val wrappings = keyWrappings.map { value ->
                val item = value.jsonObject
                // The iterations and key_length values are read from this nested object, and
                // jsonPrimitive.int throws if either is not an integer.
                val parameters = item.getValue("kdf_parameters").jsonObject
                val wrapping = MorgaVaultKeyWrapping(
                    id = item.davText("id"),
                    type = item.davText("type"),
                    deviceId = item.davOptionalText("device_id"),
                    kdfAlgorithm = item.davText("kdf_algorithm"),
                    kdfSalt = item.davText("kdf_salt"),
                    kdfIterations = parameters.getValue("iterations").jsonPrimitive.int,
                    kdfKeyLength = parameters.getValue("key_length").jsonPrimitive.int,
                    wrapAlgorithm = item.davText("wrap_algorithm"),
                    wrapNonce = item.davText("wrap_nonce"),
                    wrappedKey = item.davText("wrapped_key"),
                )
                // Only password wrappings with the supported KDF and cipher parameters are accepted.
                require(
                    wrapping.type == "password" && wrapping.deviceId == null &&
                        wrapping.kdfAlgorithm == "PBKDF2-HMAC-SHA256" &&
                        wrapping.kdfIterations in 100_000..2_000_000 &&
                        wrapping.kdfKeyLength == 32 &&
                        wrapping.wrapAlgorithm == "AES-256-GCM",
                )
                // The salt's byte array from calendarOriginalBytes must have 16 to 128 entries;
                // requireNotNull rejects a missing salt.
                require(calendarOriginalBytes(requireNotNull(wrapping.kdfSalt)).size in 16..128)
                // A 12-byte nonce is the usual AES-GCM size, and 48 bytes matches the 32-byte key
                // length checked above plus a 16-byte GCM tag.
                require(
                    calendarOriginalBytes(requireNotNull(wrapping.wrapNonce)).size == 12 &&
                        calendarOriginalBytes(wrapping.wrappedKey).size == 48,
                )
                wrapping
            }
            // collectionId and epoch are the caller's own values, already checked above to equal
            // the ones in the reply.
            MorgaDavUnlockHeader(
                collectionId = collectionId,
                epoch = epoch,
                vaultId = root.davText("vault_id").also { require(it.isNotBlank()) },
                wrappings = wrappings,
            )
        }
    }

    /**
     * Reads the account plan and every credential with its scopes. revoked is true whenever
     * revoked_at holds anything other than JSON null, and a missing revoked_at key throws.
     */
    suspend fun access(): MorgaDavAccess = request(method = "GET") { root ->
        MorgaDavAccess(
            accountPlan = root.davText("account_plan"),
            credentials = root.getValue("credentials").jsonArray.map { value ->
                val item = value.jsonObject
                MorgaDavCredential(
                    id = item.davText("id"),
                    label = item.davText("label"),
                    revoked = item.getValue("revoked_at") != JsonNull,
                    scopes = item.getValue("scopes").jsonArray.map { scopeValue ->
                        val scope = scopeValue.jsonObject
                        MorgaDavAccessScope(
                            collectionId = scope.davText("collection_id"),
                            kind = scope.davText("kind"),
                            displayName = scope.davOptionalText("display_name"),
                            canWrite = scope.davFlag("can_write"),
                            available = scope.davFlag("available"),
                            url = scope.davOptionalText("url"),
                        )
                    },
                )
            },
        )
    }

    suspend fun select(
        collectionId: String,
        revision: Long,
        selected: Boolean,
        displayName: String,
    ): MorgaDavSelection {
        // Negative revisions are rejected, as are display names longer than 240 characters; an
        // empty name passes.
        require(revision >= 0L && displayName.length <= 240)
        val body = buildJsonObject {
            put("action", "selection")
            put("collection_id", collectionId)
            // The caller's revision is sent under the name expected_revision.
            put("expected_revision", revision)
            put("selected", selected)
            put("display_name", displayName)
        }
        return request(method = "POST", body = body) { root ->
            MorgaDavSelection(
                id = root.davText("id"),
                revision = root.davRevision("revision"),
                selected = root.davFlag("selected"),
                keyEpoch = root.davRevision("key_epoch"),
            )
        }
    }

    suspend fun createCredential(label: String, scopes: List<MorgaDavScope>): MorgaDavCreatedCredential {
        require(label.isNotBlank() && label.length <= 120)
        // Scopes must number 1 to 100 with no repeated collection id; for example, two scopes for
        // collection "a" give a distinct size of 1 against a size of 2, so the call is rejected.
        require(scopes.size in 1..100 && scopes.map { it.collectionId }.distinct().size == scopes.size)
        val body = buildJsonObject {
            put("action", "create_credential")
            put("label", label)
            put("scopes", buildJsonArray {
                scopes.forEach { scope ->
                    add(buildJsonObject {
                        put("collection_id", scope.collectionId)
                        put("can_write", scope.canWrite)
                    })
                }
            })
        }
        // The reply must contain both username and password, or decoding fails.
        return request(method = "POST", body = body) { root ->
            MorgaDavCreatedCredential(
                username = root.davText("username"),
                password = root.davText("password"),
            )
        }
    }

    /**
     * The id is not validated locally. check throws IllegalStateException when the reply's revoked
     * flag is false.
     */
    suspend fun revokeCredential(id: String) {
        val body = buildJsonObject {
            put("action", "revoke_credential")
            put("credential_id", id)
        }
        request(method = "POST", body = body) { root ->
            check(root.davFlag("revoked"))
        }
    }

    /**
     * All credential operations share this path: they go to dav-access.php with no query, and only
     * the method, the body and the decoder differ.
     */
    private suspend fun <T> request(
        method: String,
        body: JsonObject? = null,
        decode: (JsonObject) -> T,
    ): T = http.request(
        MorgaDavRequest(
            method = method,
            endpoint = "dav-access.php",
            body = body,
        ),
        decode,
    )
}
