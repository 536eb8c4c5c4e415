/*
 * Device-side store of containers: inspect, create or delete the container for a binding, and
 * check or request permission for each kind.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceContainers {
	val supported: Boolean
	val deviceKey: String
	suspend fun inspect(binding: DavDeviceBinding): DavDeviceContainerState
	suspend fun create(binding: DavDeviceBinding, displayName: String, color: Int): DavDeviceProvider
	suspend fun delete(binding: DavDeviceBinding)
	/**
	 * Defaults to the supported flag for every kind unless an implementation overrides it.
	 */
	fun supports(kind: DavDeviceKind): Boolean = supported
	suspend fun hasPermission(kind: DavDeviceKind): Boolean
	suspend fun requestPermission(kind: DavDeviceKind): Boolean
}
