/*
 * Decodes the server's team receipt JSON into a MorgaDavTeamReceipt. The server revision is read
 * from "dav_revision" for team_receive and from "revision" for every other action. An explicit
 * replayed argument overrides the reply's own flag, and a missing team_metadata_revision becomes
 * 0.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Lowercase version 4 UUID
internal val hostedTeamId = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")

fun decodeMorgaDavTeamReceipt(
    root: JsonObject,
    action: String,
    replayed: Boolean? = null
): MorgaDavTeamReceipt = MorgaDavTeamReceipt(
    davRevision = root.davRevision(if (action == "team_receive") "dav_revision" else "revision"),
    teamId = root.davText("team_calendar_id"),
    revision = root.davRevision("team_revision"),
    keyEpoch = root.davRevision("team_key_epoch"),
    applied = root.getValue("applied").jsonArray.map { entry ->
        entry.jsonObject.let {
            // Each entry of the required "applied" array becomes one applied record; if the key is
            // missing, getValue throws.
            MorgaDavTeamApplied(
                id = it.davText("id"),
                revision = it.davRevision("revision")
            )
        }
    },
    replayed = replayed ?: root.davFlag("replayed"),
    metadataRevision = root["team_metadata_revision"]?.jsonPrimitive?.long ?: 0L
)
