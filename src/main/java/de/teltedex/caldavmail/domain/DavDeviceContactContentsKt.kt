/*
 * Checks stored binary contact values and reads contact inventories through the shared stable-read
 * routine.
 */
@file:JvmName("DavDeviceContactContentsKt")

package de.teltedex.caldavmail.domain

/**
 * Expects a value shaped "size:digest". The type check runs first, so values of other types are
 * never parsed.
 */
fun DavDeviceContactValue.matchesBinary(bytes: ByteArray): Boolean =
    type == DavDeviceContactValueType.BINARY_SHA256 && value.substringBefore(':').toLong() == bytes.size.toLong() &&
        value.substringAfter(':') == calendarOriginalDigest(bytes)

suspend fun readStableDavDeviceContactInventory(
    checkOwner: suspend () -> Unit,
    capture: suspend () -> DavDeviceContactInventory,
): DavDeviceContactInventory = readStableDavDeviceContents(
    checkOwner,
    capture,
    DavDeviceContactInventory::revision,
    ::DavDeviceContactInventoryChanged,
)
