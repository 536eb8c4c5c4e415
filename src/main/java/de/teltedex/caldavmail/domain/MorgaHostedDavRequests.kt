/*
 * Reads typed fields from hosted DAV JSON responses and checks resource bindings against
 * departures and other resources. The readers fail through getValue, require or primitive
 * conversion, and decodeDavResponse turns each such failure into MorgaDavInvalidResponse.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.NoSuchElementException

/**
 * getValue throws NoSuchElementException on a missing key, require and number parsing throw
 * IllegalArgumentException, and an invalid boolean throws IllegalStateException, so all three are
 * mapped.
 */
internal inline fun <T> decodeDavResponse(decode: () -> T): T =
    try {
        decode()
    } catch (_: IllegalArgumentException) {
        throw MorgaDavInvalidResponse()
    } catch (_: IllegalStateException) {
        throw MorgaDavInvalidResponse()
    } catch (_: NoSuchElementException) {
        throw MorgaDavInvalidResponse()
    }

internal fun JsonObject.davText(key: String): String = getValue(key).jsonPrimitive.run {
    require(isString)
    content
}

/**
 * A present JSON null yields null, but a missing key still throws.
 */
internal fun JsonObject.davOptionalText(key: String): String? {
    val value = getValue(key)
    return if (value == JsonNull) null else davText(key)
}

internal fun JsonObject.davFlag(key: String): Boolean = getValue(key).jsonPrimitive.boolean

internal fun JsonObject.davRevision(key: String): Long = getValue(key).jsonPrimitive.long.also { require(it >= 0) }

/**
 * True only for a positive revision with at least one record where every binding has a same-type
 * departure newer than its bound revision; bound at 4, departure 5 passes, departure 4 fails.
 */
internal fun MorgaDavResourceState.hasConfirmedDeparture(departures: Map<String, CollectionDeparture>): Boolean {
    if (revision <= 0 || records.isEmpty()) return false
    return records.all { binding ->
        departures[binding.id]?.let { departure ->
            departure.type == binding.type &&
                departure.revision > binding.boundRevision
        } == true
    }
}

internal fun hasOtherHostedDavBinding(
    states: List<MorgaDavResourceState>,
    uri: String,
    type: String,
    ids: Set<String>,
): Boolean = states.any { other ->
    other.uri != uri &&
        other.records.any { binding -> binding.type == type && binding.id in ids }
}

/** Called as plain functions by the team resources; the same reads as the extensions. */
@JvmName("davTextOf")
internal fun davText(root: JsonObject, key: String): String = root.davText(key)

@JvmName("davFlagOf")
internal fun davFlag(root: JsonObject, key: String): Boolean = root.davFlag(key)

@JvmName("davRevisionOf")
internal fun davRevision(root: JsonObject, key: String): Long = root.davRevision(key)
