/*
 * Works out how a device-side contact is reconciled with a DAV source card. One function rebuilds
 * the device projection from the source card and merges it with the current projection. A second
 * reports whether a birthday or anniversary is in the source, is missing from its import
 * projection, and is still held by the current card. A third walks chains of confirmed binding
 * operations to decide whether a photo digest is proven as the original.
 */
package de.teltedex.caldavmail.domain

fun davDeviceContactChosenDeviceCard(
    source: VCardDocument,
    current: DavDeviceContactProjection,
    provenOriginalPhoto: VCardDocument? = null
): VCardDocument? {
    // Any failure while projecting the import gives null instead of an exception.
    val projectedImport = runCatching { davDeviceContactImportProjection(source) }.getOrNull() ?: return null
    val projection = projectedImport.card.withUid(current.card.uid).withPhoto(null)
    // New postal row ids follow the highest current one; rows 3 and 7 give a first id of 8, and no
    // rows give 1.
    val firstRow = (current.postals.maxOfOrNull { it.rowId } ?: 0L) + 1L
    // Expects one postal label per ADR value, matched by index.
    val postals = projection.values("ADR").indices.map { index ->
        DavDeviceContactPostal(firstRow + index, index, projectedImport.postalLabels[index])
    }
    val projected = current.copy(
        card = projection, photo = contactPhoto(source), postals = postals
    )
    // Without a proven original photo, the current projection is used unchanged.
    val chosen = provenOriginalPhoto?.let { current.copy(photo = contactPhoto(it)) } ?: current
    return mergeDavDeviceContactProjection(
        source, projected, chosen,
        projected.photo != chosen.photo, true
    )
}

fun davDeviceContactDateNeedsChoice(source: VCardDocument, current: VCardDocument): Boolean {
    val sourceFields = source.contactFields()
    val target = davDeviceContactImportProjection(source).card.contactFields()
    val targetFields = current.contactFields()
    return listOf(VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY).any { kind ->
        sourceFields.any { it.kind == kind } &&
            target.none { it.kind == kind } &&
            targetFields.any { it.kind == kind }
    }
}

fun davDeviceContactOriginalPhotoProven(
    binding: DavDeviceBinding,
    operationId: String,
    sourcePhotoDigest: String
): Boolean {
    fun proven(id: String, visited: MutableSet<String>): Boolean {
        // An id seen twice returns false, so cyclic operation chains end.
        if (!visited.add(id)) return false
        // A missing or duplicated confirmed operation fails the proof.
        val operation = binding.operations.singleOrNull {
            it.id == id && it.state == DavDeviceOperationState.CONFIRMED
        } ?: return false
        return when {
            operation.isContactConnection -> DavDeviceContactConnection.decode(operation.payloadReference).rows.any {
                it.pending == null && it.originalPhotoDigest == sourcePhotoDigest &&
                    proven(it.previousOperationId, visited)
            }
            operation.isContactPull() -> true
            operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
                operation.origin == DavDeviceOperationOrigin.ADMINISTRATION -> {
                val ack = DavDeviceContactAckPayload.decode(operation.payloadReference)
                // An ECHO ack proves directly; otherwise proof follows the parent operation.
                ack.mode == DavDeviceContactAckMode.ECHO ||
                    proven(ack.parentId, visited)
            }
            operation.kind in setOf(
                DavDeviceOperationKind.PUSH_UPSERT,
                DavDeviceOperationKind.PUSH_DELETE
            ) -> {
                val reference = DavDeviceContactPushReference.decode(
                    operation.payloadReference
                )
                if (reference.sourceEditor) {
                    // A null native context fails the check.
                    reference.nativeContext?.deleted == false &&
                        reference.previousSourcePhotoDigest == sourcePhotoDigest
                } else {
                    reference.nativeDerivationPhotoDigest == sourcePhotoDigest
                }
            }
            else -> false
        }
    }
    return proven(operationId, mutableSetOf())
}
