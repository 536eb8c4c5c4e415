/*
 * Describes one call by method and endpoint, with optional query parameters, JSON body and sync
 * changes.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject

class MorgaDavRequest(
    val method: String,
    val endpoint: String,
    val query: Map<String, String> = emptyMap(),
    val body: JsonObject? = null,
    val changes: List<MorgaSyncChange>? = null,
) {
    /**
     * Shows only method and endpoint; query, body and changes stay hidden.
     */
    override fun toString(): String {
        return "MorgaDavRequest($method, $endpoint, [redacted])"
    }
}
