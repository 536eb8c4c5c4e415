/*
 * Holds what one address-book contact sync step records, and turns it into a tagged
 * CollectionFields list. encode checks every invariant before writing. decode parses the fields
 * and runs encode again, so bad input throws. mapping() stores the full encoding in
 * DavDeviceMapping, and fromMapping decodes it and requires the rebuilt mapping to match.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactSourceCheckpoint(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val contactId: String,
    val username: String,
    val href: String,
    val remoteVersion: String,
    val sourceDigest: String,
    val native: DavDeviceContactPushContext,
    val operationId: String,
    val sourceDeleted: Boolean = sourceDigest == "deleted"
) {
    /**
     * Throws IllegalArgumentException at the first broken rule; decode and mapping both call it,
     * so it also acts as the validator.
     */
    fun encode(): String {
        source.validate()
        native.validate()
        require(
            source.kind == DavDeviceKind.ADDRESS_BOOK &&
                repositoryScope.isNotBlank() &&
                bookId.isNotBlank() &&
                contactId.isNotBlank()
        )
        require(operationId.isNotBlank() && operationId.length <= 200)
        require(href.isNotBlank() && sourceDigest.isNotBlank() && sourceDeleted == (sourceDigest == "deleted"))
        // A deleted source must have an empty remoteVersion, and a live one a non-blank one.
        require(if (sourceDeleted) remoteVersion.isEmpty() else remoteVersion.isNotBlank())
        // v2/v3 append an explicit sourceDeleted flag when it differs from native.deleted
        return CollectionFields.encode(
            *buildList {
                add(
                    when {
                        // The tag follows the two delete flags: equal flags give v1 with 11
                        // fields; native deleted but source not gives v3, source deleted but
                        // native not gives v2, and each of those ends with the flag.
                        sourceDeleted == native.deleted -> "dav-contact-source-checkpoint-v1"
                        native.deleted -> "dav-contact-source-checkpoint-v3"
                        else -> "dav-contact-source-checkpoint-v2"
                    }
                )
                add(source.encode())
                add(repositoryScope)
                add(bookId)
                add(contactId)
                add(username)
                add(href)
                add(remoteVersion)
                add(sourceDigest)
                add(native.encode())
                add(operationId)
                if (sourceDeleted != native.deleted) add(sourceDeleted.toString())
            }.toTypedArray()
        )
    }

    fun mapping(): DavDeviceMapping =
        DavDeviceMapping(
            contactId,
            href,
            native.candidate.rawId.toString(),
            remoteVersion,
            native.candidate.nativeRevision,
            encode()
        )

    companion object {
        fun decode(raw: String): DavDeviceContactSourceCheckpoint {
            val fields = CollectionFields.decode(raw)
            // The field count must fit the tag: v1 has 11 fields, and v2 and v3 have 12 and are
            // read alike.
            require((fields.size == 11 && fields[0] == "dav-contact-source-checkpoint-v1") ||
                (fields.size == 12 && (fields[0] == "dav-contact-source-checkpoint-v2" || fields[0] == "dav-contact-source-checkpoint-v3")))
            // toBooleanStrict accepts only exactly true or false, and v1 takes the flag from the
            // digest; the trailing encode call reruns every check.
            return DavDeviceContactSourceCheckpoint(
                source = DavDeviceSource.decode(fields[1]),
                repositoryScope = fields[2],
                bookId = fields[3],
                contactId = fields[4],
                username = fields[5],
                href = fields[6],
                remoteVersion = fields[7],
                sourceDigest = fields[8],
                native = DavDeviceContactPushContext.decode(fields[9]),
                operationId = fields[10],
                sourceDeleted = if (fields.size == 12) fields[11].toBooleanStrict() else fields[8] == "deleted"
            ).also { it.encode() }
        }

        // Requires equality with mapping(), so the mapping's contactId, href, rawId, remoteVersion
        // and nativeRevision must agree with its baselineProjection.
        fun fromMapping(mapping: DavDeviceMapping): DavDeviceContactSourceCheckpoint =
            decode(mapping.baselineProjection).also { require(it.mapping() == mapping) }
    }
}
