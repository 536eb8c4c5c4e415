/*
 * Represents a pending push of one contact card change into a DAV address book, and serialises it
 * as a tagged field list through CollectionFields. validate enforces which combinations of flags
 * and digests may coexist. encode relies on those rules to pick one of nine format tags, each with
 * a fixed field count. decode maps a tag and its field count back to the flags, then re-validates,
 * so any reference that decodes also encodes. matches ties a reference to a specific AddressBook.
 */
package de.teltedex.caldavmail.domain

/**
 * expectedCardDigest is empty when no card exists yet, and proposedCardDigest holds the literal
 * "deleted" when the push removes the card; most rules below hinge on these two values.
 */
data class DavDeviceContactPushReference(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val contactId: String,
    val username: String,
    val expectedCardDigest: String,
    val proposedCardDigest: String,
    val nativeContext: DavDeviceContactPushContext? = null,
    val nativeDerivationPhotoDigest: String? = null,
    val sourceEditor: Boolean = false,
    val previousSourcePhotoDigest: String = "",
    val reviewMappingDigest: String = "",
    val reviewSourceAbsent: Boolean = false,
    val recovery: Boolean = false,
    val recoveryHref: String = "",
    val missingNative: DavDeviceContactMissingNative? = null,
) {
    /**
     * True for a source-editor push that carries no native context at all.
     */
    val sourceOnly: Boolean
        get() = sourceEditor && nativeContext == null

    /**
     * Example: sourceEditor true, nativeContext null, expectedCardDigest "" and proposedCardDigest
     * a fresh digest give true; with proposedCardDigest "deleted" it is false.
     */
    val sourceCreate: Boolean
        get() = sourceOnly && expectedCardDigest.isEmpty() && proposedCardDigest != "deleted"

    /**
     * Each require throws IllegalArgumentException at the first broken rule, so callers get no
     * partial checks.
     */
    fun validate() {
        source.validate()
        require(source.kind == DavDeviceKind.ADDRESS_BOOK)
        require(repositoryScope.isNotBlank() && bookId.isNotBlank() && contactId.isNotBlank())
        // Expected may be empty, but the proposal must exist and must differ from it, so a no-op
        // push is rejected.
        require(proposedCardDigest.isNotBlank() && proposedCardDigest != expectedCardDigest)
        nativeContext?.validate()
        // Recovery references follow their own rule set and return early, so none of the
        // non-recovery rules below apply to them.
        if (recovery) {
            require(sourceEditor && nativeDerivationPhotoDigest == null && recoveryHref.isNotBlank())
            // Here reviewSourceAbsent must mirror exactly whether an existing card digest is
            // recorded.
            require(reviewSourceAbsent == expectedCardDigest.isEmpty())
            require(reviewMappingDigest.isEmpty() || reviewMappingDigest.matches(Regex("[0-9a-f]{64}")))
            require(
                previousSourcePhotoDigest.isEmpty() ||
                    previousSourcePhotoDigest.matches(Regex("[0-9a-f]{64}")),
            )
            // The encoded value is discarded; the call only matters for anything it throws. A
            // missing native entry also excludes any native context and needs a review mapping
            // digest.
            missingNative?.let {
                it.encode()
                require(
                    nativeContext == null &&
                        reviewMappingDigest.isNotEmpty(),
                )
            }
            return
        }
        // Outside recovery there is never a missing-native entry, so the v9 format is reachable
        // only through recovery.
        require(missingNative == null)
        // An absent review source is allowed only for a new card proposed against a live native
        // contact with a review mapping.
        if (reviewSourceAbsent) {
            require(
                reviewMappingDigest.isNotEmpty() &&
                    nativeContext != null && !nativeContext.deleted &&
                    expectedCardDigest.isEmpty() &&
                    proposedCardDigest != "deleted",
            )
        }
        // A review mapping digest belongs only to source-editor updates, never to creates, and
        // must be 64 lowercase hex characters.
        if (reviewMappingDigest.isNotEmpty()) {
            require(
                sourceEditor &&
                    !sourceCreate &&
                    reviewMappingDigest.matches(Regex("[0-9a-f]{64}")),
            )
        }
        // Null means no derivation digest. An empty string is still a valid present value and
        // needs a live native context.
        if (nativeDerivationPhotoDigest != null) {
            require(
                nativeContext != null && !nativeContext.deleted &&
                    (
                        nativeDerivationPhotoDigest.isEmpty() ||
                            nativeDerivationPhotoDigest.matches(Regex("[0-9a-f]{64}"))
                        ),
            )
        }
        // Source editors take one of three paths: create, reviewed update, or plain update.
        if (sourceEditor) {
            require(nativeDerivationPhotoDigest == null)
            if (sourceCreate) {
                require(
                    expectedCardDigest.isEmpty() &&
                        proposedCardDigest != "deleted" &&
                        previousSourcePhotoDigest.isEmpty(),
                )
            } else if (reviewMappingDigest.isNotEmpty()) {
                // A deleted native context is accepted only when the proposal is itself a
                // deletion.
                require(
                    nativeContext != null && (
                        !nativeContext.deleted ||
                            proposedCardDigest == "deleted"
                        ),
                )
                require(
                    if (reviewSourceAbsent) expectedCardDigest.isEmpty()
                    else expectedCardDigest.isNotEmpty(),
                )
            } else {
                // Example: sourceEditor with nativeContext null, expectedCardDigest "x" and no
                // review digest is not a create, so this require fails.
                require(
                    nativeContext != null && !nativeContext.deleted &&
                        expectedCardDigest.isNotEmpty(),
                )
            }
            require(
                previousSourcePhotoDigest.isEmpty() ||
                    previousSourcePhotoDigest.matches(Regex("[0-9a-f]{64}")),
            )
        } else {
            // Without a source editor, a native context's deleted flag must agree with whether the
            // proposal is "deleted".
            require(nativeContext == null || nativeContext.deleted == (
                proposedCardDigest == "deleted"
                ))
        }
    }

    /**
     * Branch order matters. missingNative implies recovery, so it is tested first. Every
     * sourceCreate is also a sourceEditor, so sourceCreate is tested before it.
     */
    fun encode(): String {
        validate()
        // Field 8 is written empty because validate forbids a native context alongside
        // missingNative; this gives 14 fields.
        return if (missingNative != null) {
            CollectionFields.encode(
                "dav-device-contact-push-v9",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
                "",
                previousSourcePhotoDigest,
                reviewMappingDigest,
                reviewSourceAbsent.toString(),
                recoveryHref,
                missingNative.encode(),
            )
        } else if (recovery) {
            // The recovery payload has 13 fields, with an empty slot when there is no native
            // context.
            CollectionFields.encode(
                "dav-device-contact-push-v8",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
                nativeContext?.encode().orEmpty(),
                previousSourcePhotoDigest,
                reviewMappingDigest,
                reviewSourceAbsent.toString(),
                recoveryHref,
            )
        } else {
            // At this point recovery is false, so only the v1 to v7 layouts remain.
            when {
            // A create has no native context, so it needs only the 8 base fields.
            sourceCreate -> CollectionFields.encode(
                "dav-device-contact-push-v5",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
            )
            sourceEditor -> {
                // Example: a reviewed update with a live native context and reviewSourceAbsent
                // false gets v6. The same push without a review digest gets v4.
                val version = when {
                    reviewSourceAbsent -> "dav-device-contact-push-v7"
                    nativeContext != null && nativeContext.deleted -> "dav-device-contact-push-v7"
                    reviewMappingDigest.isEmpty() -> "dav-device-contact-push-v4"
                    else -> "dav-device-contact-push-v6"
                }
                // validate guarantees a native context for every non-create source editor, so
                // requireNotNull cannot fail after it. v4 has 10 fields, v6 has 11 and v7 has 12.
                CollectionFields.encode(
                    version,
                    source.encode(),
                    repositoryScope,
                    bookId,
                    contactId,
                    username,
                    expectedCardDigest,
                    proposedCardDigest,
                    requireNotNull(nativeContext).encode(),
                    previousSourcePhotoDigest,
                    *(
                        when (version) {
                            "dav-device-contact-push-v7" -> arrayOf(
                                reviewMappingDigest,
                                reviewSourceAbsent.toString(),
                            )
                            else -> if (reviewMappingDigest.isEmpty()) {
                                // v4 stops after previousSourcePhotoDigest.
                                emptyArray()
                            } else {
                                arrayOf(reviewMappingDigest)
                            }
                        }
                        ),
                )
            }
            // A non-null derivation digest implies a live native context per validate, giving a
            // 10-field v3.
            nativeDerivationPhotoDigest != null -> CollectionFields.encode(
                "dav-device-contact-push-v3",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
                requireNotNull(nativeContext).encode(),
                nativeDerivationPhotoDigest,
            )
            // With no context the payload is an 8-field v1; otherwise it is a 9-field v2 with the
            // context appended.
            nativeContext == null -> CollectionFields.encode(
                "dav-device-contact-push-v1",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
            )
            else -> CollectionFields.encode(
                "dav-device-contact-push-v2",
                source.encode(),
                repositoryScope,
                bookId,
                contactId,
                username,
                expectedCardDigest,
                proposedCardDigest,
                nativeContext.encode(),
            )
            }
        }
    }

    /**
     * A book without a source fails, because its null username never equals the non-null username.
     * Collection URLs are compared through cardDavCollectionIdentity, not as raw strings.
     */
    fun matches(
        scope: String,
        book: AddressBook,
    ): Boolean =
        repositoryScope == scope &&
            bookId == book.id &&
            book.source?.username == username &&
            book.source?.url?.cardDavCollectionIdentity() ==
            source.collectionId.cardDavCollectionIdentity()

    companion object {
        // v9 is checked first because its constructor fixes sourceEditor and recovery rather than
        // deriving them from the tag.
        fun decode(raw: String): DavDeviceContactPushReference {
            val fields = CollectionFields.decode(raw.contactOperationPayload())
            // Recovery references with a missing native contact must round-trip to the same payload.
            if (fields.size == 14 && fields[0] == "dav-device-contact-push-v9") {
                return DavDeviceContactPushReference(
                    source = DavDeviceSource.decode(fields[1]),
                    repositoryScope = fields[2],
                    bookId = fields[3],
                    contactId = fields[4],
                    username = fields[5],
                    expectedCardDigest = fields[6],
                    proposedCardDigest = fields[7],
                    nativeContext = fields[8].takeIf { it.isNotEmpty() }
                        ?.let { DavDeviceContactPushContext.decode(it) },
                    sourceEditor = true,
                    previousSourcePhotoDigest = fields[9],
                    reviewMappingDigest = fields[10],
                    reviewSourceAbsent = fields[11].toBooleanStrict(),
                    recovery = true,
                    recoveryHref = fields[12],
                    missingNative = DavDeviceContactMissingNative.decode(fields[13]),
                )
                    .also { require(it.encode() == raw.contactOperationPayload()) }
            }
            // Every tag must arrive with exactly its own field count; a known tag with extra or
            // missing fields is rejected.
            require(
                fields.size == 8 &&
                    fields[0] in setOf(
                        "dav-device-contact-push-v1",
                        "dav-device-contact-push-v5",
                    ) ||
                    fields.size == 9 &&
                    fields[0] == "dav-device-contact-push-v2" ||
                    fields.size == 10 &&
                    fields[0] in setOf(
                        "dav-device-contact-push-v3",
                        "dav-device-contact-push-v4",
                    ) ||
                    fields.size == 11 &&
                    fields[0] == "dav-device-contact-push-v6" ||
                    fields.size == 12 &&
                    fields[0] == "dav-device-contact-push-v7" ||
                    fields.size == 13 &&
                    fields[0] == "dav-device-contact-push-v8",
            )
            // Fields 0 to 7 share positions across all layouts, and the tag decides how later
            // positions are read.
            return DavDeviceContactPushReference(
                source = DavDeviceSource.decode(fields[1]),
                repositoryScope = fields[2],
                bookId = fields[3],
                contactId = fields[4],
                username = fields[5],
                expectedCardDigest = fields[6],
                proposedCardDigest = fields[7],
                nativeContext = if (fields.size < 9) {
                    // v1 and v5 carry exactly 8 fields, so they have no context slot.
                    null
                } else {
                    // An empty slot, as v8 writes when there is no context, decodes back to null.
                    fields[8].takeIf { it.isNotEmpty() }
                        ?.let { DavDeviceContactPushContext.decode(it) }
                },
                nativeDerivationPhotoDigest = fields.getOrNull(9)
                    ?.takeIf {
                        // Position 9 is the derivation digest only in v3. Example: a v3 with an
                        // empty field 9 yields "", not null, which validate accepts.
                        fields[0] !in setOf(
                            "dav-device-contact-push-v4",
                            "dav-device-contact-push-v6",
                            "dav-device-contact-push-v7",
                            "dav-device-contact-push-v8",
                        )
                    },
                sourceEditor = fields[0] in setOf(
                    "dav-device-contact-push-v4",
                    "dav-device-contact-push-v5",
                    "dav-device-contact-push-v6",
                    "dav-device-contact-push-v7",
                    "dav-device-contact-push-v8",
                ),
                previousSourcePhotoDigest = if (
                    fields[0] in setOf(
                        "dav-device-contact-push-v4",
                        "dav-device-contact-push-v6",
                        "dav-device-contact-push-v7",
                        "dav-device-contact-push-v8",
                    )
                ) {
                    // Trailing positions 10 to 12 are read only when present, with defaults of "",
                    // false and "" for shorter layouts.
                    fields[9]
                } else {
                    ""
                },
                reviewMappingDigest = fields.getOrNull(10)
                    ?: "",
                reviewSourceAbsent = fields.getOrNull(11)
                    ?.toBooleanStrict()
                    ?: false,
                recovery = fields[0] == "dav-device-contact-push-v8",
                recoveryHref = fields.getOrNull(12).orEmpty(),
            )
                .also { it.validate() }
        }
    }
}
