/*
 * Deletes a source link from the target book's repository, with a sync before and after.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun removeSourceLink(
    target: BookSelection,
    link: ContactSourceLink,
    cloud: MorgaCloudController,
    i18n: MorgaI18n
) {
    sync(cloud, target, i18n)
    val removed = target.repository.removeContactSourceLink(link)
    // Throws IllegalStateException when nothing was removed, so the final sync is skipped.
    check(removed)
    sync(cloud, target, i18n)
}
