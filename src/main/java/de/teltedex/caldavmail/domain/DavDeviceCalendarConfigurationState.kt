/*
 * Compares a calendar row's stored configuration values, as plain strings, with the values a setup
 * derives for a binding.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarConfigurationState(
    val values: Map<String, String?>,
) {
    /**
     * All five fields must be equal, and allowedReminders must be exactly "1".
     */
    fun matches(binding: DavDeviceBinding, setup: DavDeviceCalendarSetup): Boolean =
        values["ownerAccount"] == setup.owner(binding) &&
            values["maxReminders"] == setup.maxReminders.toString() &&
            values["allowedReminders"] == "1" &&
            values["calendar_access_level"] == setup.access(binding).toString() &&
            values["cal_sync2"] == setup.token(binding)
}
