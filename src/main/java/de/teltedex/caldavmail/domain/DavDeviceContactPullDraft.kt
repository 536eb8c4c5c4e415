/*
 * Holds a pending device-contact pull and serializes it with CollectionFields under a version tag,
 * and decodeOrNull parses that text back. The v1 form has seven fields, and v2 adds the prepared
 * operation as an eighth. Decoding returns null only for a missing or unknown tag. A known tag
 * with the wrong shape, blank ids, an invalid vCard or a mismatched prepared operation throws
 * instead.
 */
package de.teltedex.caldavmail.domain

internal data class DavDeviceContactPullDraft(
    val bookId: String,
    val raw: String,
    val operationId: String,
    val targetDigest: String,
    val href: String,
    val remoteVersion: String,
    val preparedOperation: String = "",
) {
    /**
     * An empty preparedOperation selects the v1 tag, so drafts without one keep the seven-field
     * form.
     */
    fun encode(): String = if (preparedOperation.isEmpty()) {
        CollectionFields.encode(
            "card-device-pull-v1",
            bookId,
            raw,
            operationId,
            targetDigest,
            href,
            remoteVersion,
        )
    } else {
        CollectionFields.encode(
            "card-device-pull-v2",
            bookId,
            raw,
            operationId,
            targetDigest,
            href,
            remoteVersion,
            preparedOperation,
        )
    }

    companion object {
        fun decodeOrNull(raw: String): DavDeviceContactPullDraft? {
            val fields = CollectionFields.decode(raw)
            val version = fields.firstOrNull()
            // An empty field list gives a null tag, which is not in the set, so it also returns
            // null.
            if (version !in setOf("card-device-pull-v1", "card-device-pull-v2")) return null
            // The tag and the field count must agree, so a v1 tag with eight fields throws.
            // bookId, operationId, targetDigest and href must be non-blank, while remoteVersion
            // may be blank.
            require(
                (fields.size == 7 && fields[0] == "card-device-pull-v1" ||
                    fields.size == 8 && fields[0] == "card-device-pull-v2") &&
                    fields[1].isNotBlank() &&
                    fields[3].isNotBlank() &&
                    fields[4].isNotBlank() &&
                    fields[5].isNotBlank(),
            )
            VCardDocument(fields[2]).validate()
            return DavDeviceContactPullDraft(
                bookId = fields[1],
                raw = fields[2],
                operationId = fields[3],
                targetDigest = fields[4],
                href = fields[5],
                remoteVersion = fields[6],
                preparedOperation = fields.getOrNull(7).orEmpty(),
            ).also { draft ->
                if (draft.preparedOperation.isNotEmpty()) {
                    // The embedded operation must carry this draft's operationId, be in the
                    // PREPARED state and have a contact replacement.
                    val operation = DavDeviceOperation.decode(draft.preparedOperation)
                    require(
                        operation.id == draft.operationId &&
                            operation.state == DavDeviceOperationState.PREPARED &&
                            operation.contactReplacement() != null,
                    )
                }
            }
        }
    }
}
