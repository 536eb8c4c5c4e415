/*
 * Runs the given permission callback on the containers and returns its result unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceContainers

private suspend fun permissionCheckFirst(
    containers: DavDeviceContainers,
    permission: suspend (DavDeviceContainers) -> Boolean,
): Boolean {
    return permission(containers)
}
