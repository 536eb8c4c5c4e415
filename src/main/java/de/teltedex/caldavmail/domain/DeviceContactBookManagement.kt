/*
 * Decides which device contact sources allow their whole book to be deleted, and lists the message
 * keys that the book operations raise on failure.
 */
package de.teltedex.caldavmail.domain

internal val deviceContactBookFailureKeys =
    setOf(
        "contacts.device_book_read_only",
        "contacts.device_book_changed",
        "contacts.device_book_incomplete",
        "contacts.linked_source_permission"
    )

internal fun DeviceContactSource.contactAccountParts(): List<String>? =
    when {
        // The phone source maps to three empty parts, so it goes through the same account checks
        // as other sources.
        key == "phone" -> listOf("", "", "")
        isSim -> null
        else -> runCatching {
            // Any other key must decode to exactly three parts, and a decode failure or a
            // different count gives null, which makes deletion unsupported.
            CollectionFields.decode(key).takeIf { it.size == 3 }
        }.getOrNull()
    }

internal val DeviceContactSource.supportsBookContactDeletion: Boolean
    get() = when {
        // SIM sources need a key such as sim:1 with a positive slot, so sim:0 and sim:x are
        // refused.
        isSim ->
            key.startsWith("sim:") &&
                key.removePrefix("sim:").toIntOrNull()?.let { slot -> slot > 0 } == true
        else -> contactAccountParts()?.let { parts ->
            !isMorgaDavContactType(parts[0]) &&
                !isMorgaPublishedContactType(parts[0]) &&
                proprietaryContactSource(
                    type = parts[0],
                    name = parts[1]
                ) == null &&
                androidSimMirrorSlot(parts[1]) == null
        } == true
    }
