/*
 * Describes this device's contact sources and decides whether a stored source link resolves here.
 * availability checks device support and identity first, then permission, and only then looks for
 * a matching source through sourceFor.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactSources(
    val supportsDeviceContacts: Boolean,
    val deviceKey: String? = null,
    val hasReadPermission: Boolean = false,
    val sources: List<DeviceContactSource> = emptyList()
) {
    fun sourceFor(link: ContactSourceLink): DeviceContactSource? {
        // With no device key or no read permission, nothing is matched and the result is null.
        val key = deviceKey?.takeIf { hasReadPermission } ?: return null
        return sources.firstOrNull { candidate ->
            link.belongsTo(key, candidate.linkKey(key))
        }
    }

    fun availability(link: ContactSourceLink): ContactSourceAvailability =
        when {
            // A link from another device reports OTHER_DEVICE even without permission, because
            // this case is checked first.
            !supportsDeviceContacts || (deviceKey != null && link.deviceKey != deviceKey) ->
                ContactSourceAvailability.OTHER_DEVICE
            deviceKey == null -> ContactSourceAvailability.UNAVAILABLE
            !hasReadPermission -> ContactSourceAvailability.PERMISSION_REQUIRED
            sourceFor(link) == null -> ContactSourceAvailability.UNAVAILABLE
            else -> ContactSourceAvailability.AVAILABLE
        }
}
