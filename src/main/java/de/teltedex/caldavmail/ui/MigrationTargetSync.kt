/*
 * Passes the migration target and cloud controller to synchronizeMigrationTarget.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun migrationTargetSync(
    target: BookSelection,
    cloud: MorgaCloudController
) {
    synchronizeMigrationTarget(target, cloud)
}
