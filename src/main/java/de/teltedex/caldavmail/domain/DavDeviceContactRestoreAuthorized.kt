package de.teltedex.caldavmail.domain

/**
 * A raw contact the device user deleted is written again only by a pull of a binding whose
 * device side sends nothing back (DAV_TO_DEVICE): there the server copy is the truth. In the other
 * directions the delete travels to the server instead.
 */
fun davDeviceContactRestoreAuthorized(binding: DavDeviceBinding, operation: DavDeviceOperation): Boolean =
    binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        binding.direction == DavDeviceDirection.DAV_TO_DEVICE
