/*
 * Callback that passes its zone to onSelect, and does nothing when zone is null.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice

internal class ZoneSelectAction(
    private val zone: ContactTimeZoneChoice?,
    private val onSelect: (ContactTimeZoneChoice) -> Unit,
) : () -> Unit {
    override fun invoke() {
        zone?.let(onSelect)
    }
}
