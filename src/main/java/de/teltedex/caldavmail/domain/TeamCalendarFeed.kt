/*
 * Describes a shared calendar feed and derives visibility ids, write permission and publication
 * checks from its kind, role, owner and verification flag. The visibility ids are built from the
 * feed id and the owner id. isVisible matches them against a selection of ids supplied by the
 * caller.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarFeed(
    val id: String,
    val role: String,
    val name: String,
    val unverified: Boolean,
    val records: List<TeamCalendarPayload>,
    val kind: String = "team",
    val ownerId: String = "",
    val shareTimeBuffers: CalendarShareTimeBuffers = CalendarShareTimeBuffers(),
    val separate: Boolean = false,
    val ownerName: String = "",
    val sourceOrigin: String = "",
    val originalSource: String? = null,
    val includesEvents: Boolean = true,
    val protectedMetadata: TeamCalendarProtectedMetadata? = null,
    val revision: Long = 0
) {
    /**
     * Exposes only the record count and leaves every other field out of the string.
     */
    override fun toString(): String =
        "TeamCalendarFeed(records=${records.size}, [redacted])"

    internal val sourceId: String
        get() = "team-calendar:$id"

    internal val visibilityId: String
        get() = sourceId

    /**
     * Set only for non-owners of verified feeds with an owner; for example, role "editor" with
     * ownerId "u1" gives "team-calendar:owner:u1", and owners get null.
     */
    internal val ownerVisibilityId: String?
        get() = "team-calendar:owner:$ownerId".takeIf {
            role != "owner" && !unverified && ownerId.isNotBlank()
        }

    /**
     * Feeds marked separate drop the owner-wide id, so selecting the owner alone no longer shows
     * them.
     */
    internal val legacyVisibilityId: String?
        get() = ownerVisibilityId?.takeUnless { separate }

    internal fun isVisible(ids: Collection<String>): Boolean {
        val ownerId = ownerVisibilityId
        // An owner marked as "individual" only shows calendars that were selected one by one
        return if (ownerId != null && "$ownerId:individual" in ids) {
            sourceId in ids
        } else {
            sourceId in ids || legacyVisibilityId in ids
        }
    }

    /**
     * Only verified team feeds with the owner or editor role are writable, so publications never
     * are.
     */
    internal val canWrite: Boolean
        get() = kind == "team" &&
            !unverified &&
            (role == "owner" || role == "editor")

    internal val isDevicePublication: Boolean
        get() = kind == "publication" && sourceOrigin.startsWith("device:")

    internal val isOwnMorgaPublication: Boolean
        get() = kind == "publication" && role == "owner" && sourceOrigin == "morga"

    internal fun isDevicePublicationFromAnotherDevice(currentDevice: String): Boolean =
        isDevicePublication && (role != "owner" || sourceOrigin != "device:$currentDevice")

    /**
     * Hides owned publications unless they come from another device; for example, an owner feed
     * with sourceOrigin "device:B" checked on device "A" stays available.
     */
    internal fun isAvailableInCalendarWorkspace(currentDevice: String): Boolean =
        kind != "publication" ||
            role != "owner" ||
            isDevicePublicationFromAnotherDevice(currentDevice)
}
