/*
 * Checks that a device calendar row and a projected CalDAV event set fit what the provider
 * calendar was configured with, and adapts event values to the owner's address.
 * davCalendarConfiguredSetup builds the setup from the row and rejects it unless the row's stored
 * configuration matches that setup. validateDavCalendarCapabilities starts from that setup and
 * then checks the participants, reminders and self status of each event. Every rejection is a
 * DavDeviceCalendarProjectionUnsupported carrying a reason key.
 */
package de.teltedex.caldavmail.domain

internal fun davCalendarConfiguredSetup(
    binding: DavDeviceBinding,
    calendar: DavDeviceCalendarRow,
): DavDeviceCalendarSetup {
    // A missing owner, or a maxReminders that is absent or not an integer (for example "two"), is
    // rejected as an unusable configuration rather than given a default.
    val owner = calendar["ownerAccount"]
        ?: throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    val maxReminders = calendar["maxReminders"]?.toIntOrNull()
        ?: throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    // When the row's owner equals the binding's native account name, the owner address is left
    // empty, meaning no own address is known. Any failure of validate() becomes the same
    // rejection.
    val setup = try {
        DavDeviceCalendarSetup(
            ownerAddress = owner.takeUnless { it == binding.nativeAccountName }.orEmpty(),
            maxReminders = maxReminders,
        ).also { it.validate() }
    } catch (_: IllegalArgumentException) {
        throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    }
    // The row must also hold exactly the configuration values this setup derives, so a row whose
    // stored values differ is refused.
    if (
        !DavDeviceCalendarConfigurationState(calendar.values).matches(binding = binding, setup = setup)
    ) {
        throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    }
    return setup
}

/**
 * Rewrites an attendee email that differs from the owner only in letter case to the owner's exact
 * spelling. Other attendees pass through unchanged.
 */
internal fun davCalendarNativeAttendees(
    event: DavDeviceProjectedCalendarEvent,
    owner: String,
): List<Map<String, String>> = event.attendees.map { attendee ->
    if (attendee["attendeeEmail"]?.equals(owner, ignoreCase = true) == true) {
        attendee + ("attendeeEmail" to owner)
    } else {
        attendee
    }
}

internal fun davCalendarNativeValues(
    event: DavDeviceProjectedCalendarEvent,
    owner: String,
): Map<String, String> = if (event.values["organizer"]?.equals(owner, ignoreCase = true) == true) {
    // The organizer gets the same case normalisation as attendee emails, and the owner organizes
    // it: for an unknown owner the native account name, which no own address lists.
    event.values + ("organizer" to owner) + ("isOrganizer" to "1")
} else {
    event.values
}

internal fun validateDavCalendarCapabilities(
    binding: DavDeviceBinding,
    calendar: DavDeviceCalendarRow,
    projection: DavDeviceCalendarProjection,
): DavDeviceCalendarSetup {
    // With an empty owner address, the projection may list no participant addresses at all.
    // Otherwise, one of them must equal the owner, ignoring case.
    val setup = davCalendarConfiguredSetup(binding, calendar)
    if (setup.ownerAddress.isEmpty()) {
        if (projection.participantAddresses.isNotEmpty()) {
            throw DavDeviceCalendarProjectionUnsupported("participant_owner")
        }
    } else if (projection.participantAddresses.none { it.equals(setup.ownerAddress, ignoreCase = true) }) {
        throw DavDeviceCalendarProjectionUnsupported("participant_owner")
    }
    // Each event may carry at most maxReminders reminders, and every one must have method "1".
    // With maxReminders 2, for example, three reminders reject the whole projection.
    projection.events.forEach { event ->
        if (
            event.reminders.size > setup.maxReminders ||
            event.reminders.any { it["method"] != "1" }
        ) {
            throw DavDeviceCalendarProjectionUnsupported("provider_reminders")
        }
        // A missing status counts as "0". Any other status needs an attendee whose email matches
        // the owner address ignoring case, so with an empty owner only an attendee with an empty
        // email satisfies it.
        val selfStatus = event.values["selfAttendeeStatus"] ?: "0"
        if (
            selfStatus != "0" &&
            event.attendees.none {
                it["attendeeEmail"]?.equals(setup.ownerAddress, ignoreCase = true) == true
            }
        ) {
            throw DavDeviceCalendarProjectionUnsupported("participant_owner")
        }
    }
    return setup
}
