/*
 * Holds sidebar options for the mail and calendar workspaces and round-trips them through a
 * four-field string via CollectionFields.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields

/** Agenda sidebar visibility, stored separately for the mail and calendar workspaces. */
data class AgendaSidebarSettings(
    val mail: AgendaSidebarOptions = AgendaSidebarOptions(),
    val calendar: AgendaSidebarOptions = AgendaSidebarOptions(),
) {
    fun forWorkspace(mailWorkspace: Boolean): AgendaSidebarOptions =
        if (mailWorkspace) mail else calendar

    /**
     * Field order is mail enabled, mail reminders, calendar enabled, calendar reminders; decode
     * reads these offsets, so both must change together.
     */
    fun encode(): String = CollectionFields.encode(
        mail.enabled.toString(),
        mail.showReminders.toString(),
        calendar.enabled.toString(),
        calendar.showReminders.toString(),
    )

    companion object {
        fun decode(encoded: String?): AgendaSidebarSettings {
            val fields = encoded?.let(CollectionFields::decode).orEmpty()
            // A missing field or one that is not exactly "true" or "false" (such as "TRUE") falls
            // back to the default, so null gives default settings.
            fun options(offset: Int) = AgendaSidebarOptions(
                enabled = fields.getOrNull(offset)?.toBooleanStrictOrNull() ?: true,
                showReminders = fields.getOrNull(offset + 1)?.toBooleanStrictOrNull() ?: false,
            )
            return AgendaSidebarSettings(options(0), options(2))
        }
    }
}
