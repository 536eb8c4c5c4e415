/*
 * Reads the binding's container state while holding the shared container lock.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

suspend fun inspectDavDevice(binding: DavDeviceBinding): DavDeviceContainerState = AndroidDavDeviceContainers.lock.withLock { AndroidDavDeviceContainers.inspectLocked(binding) }
