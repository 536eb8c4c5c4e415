/*
 * Runs a binding's operations: the receipt from inspect may be null, while the one from execute
 * may not.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceExecutor {
	suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt?
	suspend fun execute(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt
}
