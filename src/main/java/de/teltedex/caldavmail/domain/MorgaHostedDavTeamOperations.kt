/*
 * Checks a pending team operation against the records it applies, builds a JSON body from it and
 * sends that body as a POST to dav-sync.php through the durability layer. The action string
 * decides the body's shape: "team_source" carries no records or resource, "team_publish" adds a
 * deleted flag or a base64 resource, and the other actions list the applied records. The server
 * reply is decoded into a receipt and checked against the pending operation before it is returned.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class MorgaHostedDavTeamOperations(
    private val http: MorgaHostedDavHttp
) {
    suspend fun apply(
        pending: MorgaDavPendingOperation,
        encryptedTeam: JsonObject,
        applied: List<MorgaDavTeamApplied>,
        rawBase64: String?,
        durability: MorgaHostedDavDurability,
        rebind: MorgaDavTeamRebind? = null
    ): MorgaDavTeamReceipt {
        pending.validate()
        val team = requireNotNull(pending.team)
        // Applied ids must be unique, must not name the team itself, must match the lowercase UUID
        // pattern, and must have revisions from 0 up to the team's revision; with team revision 5,
        // an applied revision of 5 passes and 6 fails.
        require(applied.map { it.id }.distinct().size == applied.size)
        require(applied.none { it.id == team.id })
        require(applied.all { it.id.matches(hostedTeamId) && it.revision in 0..team.revision })
        // Team records that are neither the team itself nor applied in this operation
        val deferred = team.records.filter { record ->
            record.id != team.id && applied.none { it.id == record.id }
        }
        // Outside team_source, leaving records deferred requires a "source" entry in the encrypted
        // team.
        require(pending.action == "team_source" || deferred.isEmpty() || encryptedTeam["source"] != null)
        // Outside team_source, at least one record must be applied; otherwise the team must carry
        // a source, and the action must be team_receive or there must be no resource.
        require(
            pending.action == "team_source" ||
                applied.isNotEmpty() ||
                encryptedTeam["source"] != null &&
                (pending.action == "team_receive" || rawBase64 == null)
        )
        // A team_source operation carries neither applied records nor a resource.
        require(
            pending.action != "team_source" ||
                applied.isEmpty() &&
                rawBase64 == null
        )
        require(pending.action != "team_receive" || rawBase64 == null)
        // A rebind is allowed only for team_receive with a source and at least one applied record,
        // and it is checked against the pending uri.
        rebind?.let {
            require(pending.action == "team_receive" && encryptedTeam["source"] != null)
            require(applied.isNotEmpty())
            rebind.validate(pending.uri)
        }
        val body = buildJsonObject {
            put("operation_id", pending.id)
            put("collection_id", pending.collectionId)
            put("epoch", pending.epoch)
            put("action", pending.action)
            put("uri", pending.uri)
            put("expected_dav_revision", pending.expectedDavRevision)
            put(
                "team",
                if (pending.action != "team_source" && deferred.isNotEmpty()) {
                    JsonObject(
                        encryptedTeam +
                            ("deferred_records" to buildJsonArray {
                                for (record in deferred) add(
                                    buildJsonObject {
                                        put("id", record.id)
                                        put("revision", record.revision)
                                    }
                                )
                            })
                    )
                } else {
                    encryptedTeam
                }
            )
            if (pending.action != "team_source") {
                put(
                    "records",
                    buildJsonArray {
                        for (record in applied) add(
                            buildJsonObject {
                                put("id", record.id)
                                put("revision", record.revision)
                            }
                        )
                    }
                )
            }
            if (pending.action == "team_publish") {
                // When no resource is given, deleted is true and resource_base64 is left out.
                put("deleted", rawBase64 == null)
                if (rawBase64 != null) put("resource_base64", rawBase64)
            }
            pending.resolution?.let { put("resolution", it.wireValue) }
            rebind?.let {
                putJsonObject("rebind_from") {
                    put("uri", it.uri)
                    put("revision", it.revision)
                }
            }
        }
        // The receipt is validated inside the response handler, so a receipt that does not match
        // the pending operation fails the dispatch call itself.
        return durability.dispatchTeam(
            MorgaDavRequest("POST", "dav-sync.php", body = body)
        ) { request ->
            http.request(request) { root ->
                decodeMorgaDavTeamReceipt(root, pending.action).also { receipt ->
                    receipt.validate(pending)
                }
            }
        }
    }
}
