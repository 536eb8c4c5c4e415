/*
 * Binds target and cloud into a deferred suspend call that synchronizes that migration target.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

private fun retainedSynchronize(target: BookSelection, cloud: MorgaCloudController): suspend () -> Unit =
    { synchronizeMigrationTarget(target, cloud) }
