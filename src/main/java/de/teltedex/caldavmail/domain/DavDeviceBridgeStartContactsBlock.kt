/*
 * Validates an address-book source and contact setup, then starts a configured bridge binding
 * carrying the encoded setup.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceBridgeStartContactsBlock(
    private val source: DavDeviceSource,
    private val bridge: DavDeviceBridge,
    private val setup: DavDeviceContactSetup,
    private val direction: DavDeviceDirection,
    private val nativeLabel: String,
) : suspend () -> DavDeviceBinding {
    override suspend fun invoke(): DavDeviceBinding {
        require(source.kind == DavDeviceKind.ADDRESS_BOOK && source.deviceKey == bridge.deviceKey)
        setup.validate()
        // At most one binding on this device may own the scope and book, and only this same
        // source.
        require(davDeviceContactBookOwners(bridge.bindings.list(bridge.deviceKey), setup.repositoryScope, setup.bookId).let {
            it.size <= 1 && it.all { owner -> owner.source == source }
        })
        return bridge.startConfigured(source, direction, nativeLabel, setup.encode())
    }
}
