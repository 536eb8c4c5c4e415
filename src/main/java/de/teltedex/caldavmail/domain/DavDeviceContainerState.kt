/*
 * Snapshot of a device container's account, provider and configuration.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContainerState(val accountPresent: Boolean, val provider: DavDeviceProvider?, val configured: Boolean) {
	val ready: Boolean get() = accountPresent && provider != null && configured
	/**
	 * Ignores configured, so an account with no provider is neither ready nor absent.
	 */
	val absent: Boolean get() = !accountPresent && provider == null
}
