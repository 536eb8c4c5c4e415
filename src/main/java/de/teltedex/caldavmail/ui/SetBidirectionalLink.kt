/*
 * Turns the bidirectional flag of a source link on or off, with a sync before and after the
 * change.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun setBidirectionalLink(
    target: BookSelection,
    link: ContactSourceLink,
    enabled: Boolean,
    cloud: MorgaCloudController,
    i18n: MorgaI18n
) {
    sync(cloud, target, i18n)
    // A false result throws IllegalStateException with the localized text as its message, and no
    // second sync follows.
    check(target.repository.setContactSourceBidirectional(link, enabled)) {
        i18n.text("contacts.linked_location_changed")
    }
    sync(cloud, target, i18n)
}
