/*
 * Works out a device binding's address-book setup and uses it to answer which binding owns a
 * contact source or book, and whether a CardDAV collection matches a binding. contactSetup starts
 * from the payload of the single CREATE_CONTAINER operation. It then applies each confirmed
 * contact connection in list order, and each one replaces the current setup. Related checks decide
 * whether a book allows a sync direction, and a digest function hashes a card's PHOTO properties.
 */
package de.teltedex.caldavmail.domain

fun DavDeviceBinding.contactSetup(): DavDeviceContactSetup? {
    // This is a precondition, so a binding of any other kind throws IllegalArgumentException.
    require(source.kind == DavDeviceKind.ADDRESS_BOOK)
    val created = operations.filter { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
    // No create operation means no setup exists yet, and more than one create throws.
    if (created.isEmpty()) return null
    require(created.size == 1)
    // An empty payload reference leaves the starting setup null instead of decoding.
    var setup = created.single().payloadReference.takeIf { it.isNotEmpty() }?.let(DavDeviceContactSetup::decode)
    operations
        .filter { it.isContactConnection && it.state == DavDeviceOperationState.CONFIRMED }
        .forEach { operation ->
            val switch = DavDeviceContactConnection.decode(operation.payloadReference)
            // Each confirmed switch must continue from the current setup. For example, create A,
            // then A→B, then B→C gives C, while a switch from A after B throws.
            require(switch.previous == setup)
            setup = switch.target
        }
    return setup
}

/**
 * A pending connection keeps ownership even after detaching; otherwise the binding owns the source
 * until it is detached or released.
 */
fun DavDeviceBinding.ownsContactSource(): Boolean =
    source.kind == DavDeviceKind.ADDRESS_BOOK &&
        (
            pendingContactConnection() != null ||
            phase != DavDevicePhase.DETACHED && !contactSourceReleased
        )

fun DavDeviceBinding.matchesContactCollection(book: AddressBook): Boolean {
    if (source.kind != DavDeviceKind.ADDRESS_BOOK) return false
    val account = book.source ?: return false
    // The usernames and the normalised collection identities of the account URL and the binding's
    // collection must both agree.
    return account.username == contactOwnedSetup()?.username &&
        cardDavCollectionIdentity(account.url) == cardDavCollectionIdentity(source.collectionId)
}

/**
 * Books with no source, already synchronized, or published read-only are refused, and directions
 * other than DAV_TO_DEVICE also need a writable book.
 */
fun AddressBook.permitsDeviceContactDirection(direction: DavDeviceDirection): Boolean =
    source != null &&
        !synchronized &&
        !readOnlyPublication &&
        (direction == DavDeviceDirection.DAV_TO_DEVICE || writable)

/** The plain form the activation and settings call. */
@JvmName("permitsDeviceContactDirectionOf")
fun permitsDeviceContactDirection(book: AddressBook, direction: DavDeviceDirection): Boolean =
    book.permitsDeviceContactDirection(direction)

/** The plain form of [contactSetup]. */
@JvmName("contactSetupOf")
fun contactSetup(binding: DavDeviceBinding): DavDeviceContactSetup? = binding.contactSetup()

fun davDeviceContactBookOwners(
    bindings: List<DavDeviceBinding>,
    scope: String,
    bookId: String
): List<DavDeviceBinding> = bindings
    .filter(DavDeviceBinding::ownsContactSource)
    .filter { binding ->
        val setup = binding.contactOwnedSetup()
        // Only owning bindings whose setup names both this scope and this book id are returned.
        setup != null && setup.repositoryScope == scope && setup.bookId == bookId
    }

/**
 * The kind check runs first, so contactSetup's precondition cannot throw here.
 */
fun DavDeviceBinding.requiresContactController(operation: DavDeviceOperation): Boolean =
    source.kind == DavDeviceKind.ADDRESS_BOOK &&
        contactSetup() != null &&
        operation.kind !in setOf(
            DavDeviceOperationKind.CREATE_CONTAINER,
            DavDeviceOperationKind.DELETE_CONTAINER
        )

fun davDeviceContactSourcePhotoDigest(card: VCardDocument): String {
    val photos = card.properties.filter { it.name == "PHOTO" }
    // A card without photos gets an empty digest rather than a hash.
    if (photos.isEmpty()) return ""
    // A single photo uses its decoded value; several are encoded together as raw header/value pairs.
    val projection = contactPhoto(card).takeIf { photos.size == 1 }
        ?: CollectionFields.encode(*photos.map { CollectionFields.encode(it.header, it.value) }.toTypedArray())
    // The digest covers the UTF-8 bytes of the projection.
    return calendarOriginalDigest(projection.encodeToByteArray())
}

/** The extension form the pull checks call. */
@JvmName("davDeviceContactSourcePhotoDigestForm")
fun VCardDocument.davDeviceContactSourcePhotoDigest(): String = davDeviceContactSourcePhotoDigest(this)
