/*
 * Exposes readDavDeviceContactProjection as a suspend function object that takes a binding and a
 * raw contact id.
 */
package de.teltedex.caldavmail.domain

internal object DavDeviceContactProjectionReader :
    suspend (DavDeviceBinding, Long) -> DavDeviceContactProjection {
    override suspend fun invoke(binding: DavDeviceBinding, rawId: Long): DavDeviceContactProjection =
        readDavDeviceContactProjection(binding, rawId)
}
