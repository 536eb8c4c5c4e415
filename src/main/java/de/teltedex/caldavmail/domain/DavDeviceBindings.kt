/*
 * Supplies one shared encrypted binding store, created lazily over platform secure text storage,
 * and decides whether initial seed operations have settled; a binding with no seeds counts as
 * settled.
 */
package de.teltedex.caldavmail.domain

private const val DavDeviceIndexKey = "dav-device-bridge-index-v1"
internal val bindingUuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun defaultDavDeviceBindings(): EncryptedDavDeviceBindings = defaultDavDeviceBindingsInstance

/** True only when every original seed has either confirmed or been explicitly superseded by a replacement. */
fun davDeviceInitialSeedOperationsSettled(binding: DavDeviceBinding): Boolean =
    binding.operations.filter { it.origin == DavDeviceOperationOrigin.INITIAL_SEED }.all { operation ->
        operation.state == DavDeviceOperationState.CONFIRMED ||
            (davDeviceContactSuperseded(binding, operation) && binding.operations.any {
                // Requires a replacement seed whose contactReplacement parent is this operation's
                // id, so supersession alone without a recorded replacement does not count.
                it.origin == DavDeviceOperationOrigin.INITIAL_SEED && it.contactReplacement()?.parentId == operation.id
            })
    }

private val defaultDavDeviceBindingsInstance: EncryptedDavDeviceBindings by lazy { EncryptedDavDeviceBindings(platformSecureTextStorage()) }
