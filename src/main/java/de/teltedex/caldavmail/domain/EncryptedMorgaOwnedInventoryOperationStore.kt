/*
 * Stores at most one pending owned-inventory submission per user as a JSON text in a
 * SecureTextStorage, under a name built from a hash of the user id. save writes the whole
 * submission, load parses it back into the same types, and clear deletes it. The keys save writes
 * must stay the same as the keys load reads. load gives null when nothing is stored, and throws
 * when a read key is missing or has the wrong JSON type.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Keeps an owned-inventory submission in the device's secure storage from before it is sent until
 * its outcome is known, so a submission whose answer was lost is sent again unchanged (same
 * operation id) after a restart instead of being planned anew. Only the fields the cloud takes are
 * kept.
 */
class EncryptedMorgaOwnedInventoryOperationStore(
    private val storage: SecureTextStorage,
) : MorgaOwnedInventoryOperationStore {
    /**
     * Each user gets a separate entry, and the user id appears in the name only as its hash.
     */
    private fun name(userId: String) = "morga-owned-inventory-operation-v1-${secureStorageKeyHash(userId)}"

    /**
     * Every key is required; only team_calendar_id may be JSON null.
     */
    override suspend fun load(userId: String): MorgaOwnedInventorySubmission? =
        storage.read(name(userId))?.let { raw ->
            val root = Json.parseToJsonElement(raw).jsonObject
            // Reads a required string field; it is not used for team_calendar_id, whose JSON null
            // would come back as the text "null".
            fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
            MorgaOwnedInventorySubmission(
                expectedRecordRevision = root.getValue("expected_record_revision").jsonPrimitive.long,
                expectedGeneration = root.getValue("expected_generation").jsonPrimitive.long,
                operationId = root.text("operation_id"),
                collections = root.getValue("collections").jsonArray.map { it.jsonObject }.map {
                    // Collections are read back in stored order, so the list matches the one
                    // saved.
                    MorgaOwnedCollection(
                        id = it.text("id"),
                        kind = it.text("kind"),
                        origin = it.text("origin"),
                        deleted = it.getValue("deleted").jsonPrimitive.boolean,
                        teamCalendarId = it.getValue("team_calendar_id").jsonPrimitive.contentOrNull,
                    )
                },
                memberships = root.getValue("memberships").jsonArray.map { it.jsonObject }.map {
                    // These arguments are positional: type, id and collection id, in the order
                    // save writes them.
                    MorgaOwnedMembership(it.text("type"), it.text("id"), it.text("collection_id"))
                },
                kind = root.text("kind"),
            )
        }

    /**
     * Replaces any earlier submission for this user, because the name depends only on the user id.
     */
    override suspend fun save(userId: String, operation: MorgaOwnedInventorySubmission) {
        storage.write(
            name(userId),
            buildJsonObject {
                // Revisions are written as JSON numbers, which load reads back with long.
                put("expected_record_revision", operation.expectedRecordRevision)
                put("expected_generation", operation.expectedGeneration)
                put("operation_id", operation.operationId)
                put("collections", buildJsonArray {
                    operation.collections.forEach {
                        add(buildJsonObject {
                            put("id", it.id)
                            put("kind", it.kind)
                            put("origin", it.origin)
                            put("deleted", it.deleted)
                            // The JsonPrimitive wrapper writes a null team calendar id as JSON
                            // null, which contentOrNull in load turns back into null.
                            put("team_calendar_id", JsonPrimitive(it.teamCalendarId))
                        })
                    }
                })
                put("memberships", buildJsonArray {
                    operation.memberships.forEach {
                        add(buildJsonObject {
                            put("type", it.type)
                            put("id", it.id)
                            put("collection_id", it.collectionId)
                        })
                    }
                })
                put("kind", operation.kind)
            }.toString(),
        )
    }

    /**
     * Uses the same name as load and save, so only this user's entry is dropped.
     */
    override suspend fun clear(userId: String) {
        storage.delete(name(userId))
    }
}
