/*
 * Runs a contact-source link operation inside perform, which is handed the shared busy, error,
 * status, assignment and source state. The block first checks the device address book, its link
 * device key and that the source is still available, then confirms the target account. Sources
 * with an external account also get their CardDAV origin matched across the origin, target and
 * default repositories, and a duplicate collection is rejected. The link is finally added through
 * localContactSourceSettingsAddLink. With no origin and no review yet, the block instead publishes
 * a LocalSourceOriginChoice and stops; reviewed and reviewedOrigin carry that answer into a later
 * call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.linkKey
import kotlinx.coroutines.CoroutineScope

// Links a local contact source to an address book: resolves the device key, checks the
// account, looks up existing origins and duplicates, and finally adds the link.
internal fun link(
    device: DeviceAddressBook?,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    checkingOrigin: MutableState<LocalSourceOriginChoice?>,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warning: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
    source: DeviceContactSource,
    target: BookSelection,
    reviewed: Boolean,
    reviewedOrigin: String?,
    expectedDeviceKey: String? = null,
    previous: SourceAssignment? = null
) {
    // Every throw below ends the block before any link is added; how the failure reaches the user
    // is left to perform.
    perform(
        scope, busy, error, status, i18n, device, books, assignments, sources
    ) {
        val repository = target.repository
        val addressBook = device ?: throw ContactSourceUnavailable()
        val deviceKey = addressBook.linkDeviceKey() ?: throw ContactSourceUnavailable()
        // A null expectedDeviceKey skips this check; a given key must equal the current one, or
        // the link is refused.
        if (expectedDeviceKey != null && expectedDeviceKey != deviceKey) {
            throw ContactSourceUnavailable()
        }
        if (!addressBook.isLinkedSourceAvailable(source)) throw ContactSourceUnavailable()
        // Origins are stored and read under the pair of deviceKey and this linkKey.
        val linkKey = source.linkKey(deviceKey)
        checkAccount(cloud, target)
        val targetSync = target.book.synchronized
        // Origins are synced before they are read below, and only for synchronized target books.
        if (targetSync) cloud.syncContactOriginsIfUnlocked(repository)
        if (source.hasExternalAccount) {
            // Local books keep their CardDAV origins in the account's origin repository.
            val originRepository = if (repository.scope == "local") {
                cloud.contactOriginsRepository()
            } else {
                repository
            }
            // A missing origin repository contributes no origins.
            val externalOrigins = originRepository?.directCardDavOrigins().orEmpty()
            // Books without a source have no collection to compare and are skipped.
            val systemOrigins = defaultAddressBookRepository().books().mapNotNull { book ->
                val bookSource = book.source ?: return@mapNotNull null
                ContactCardDavOrigin(cardDavCollectionIdentity(bookSource.url), book.name)
            }
            val directOrigins = directChoices
                .map {
                    // Each direct choice must carry a direct book with a source, or requireNotNull
                    // throws.
                    val direct = requireNotNull(it.direct)
                    val bookSource = requireNotNull(direct.book.source)
                    ContactCardDavOrigin(cardDavCollectionIdentity(bookSource.url), direct.book.name)
                }
            // This list may repeat a collection; the choice offered at 114 keeps one entry per
            // collection.
            val knownOrigins = externalOrigins + systemOrigins + directOrigins
            val blockedMirrors = hiddenDavMirrors(DavMirrorKind.CONTACTS)
            val visibleRepositories = listOfNotNull(
                originRepository,
                repository,
                defaultAddressBookRepository()
            ).distinct()
            val targetChoices = addressBook.contactMirrors(
                sources = listOf(source),
                repositories = visibleRepositories,
                hidden = blockedMirrors
            )
            // Only the first mirror found is checked against the hidden mirrors.
            val hiddenOccupant = targetChoices.firstOrNull()?.let { it.hiddenTarget(blockedMirrors) }
            if (hiddenOccupant != null) throw DuplicateContactSync(hiddenOccupant.name)
            // A collection picked in review is stored first, so the lookup at 99 finds it.
            reviewedOrigin?.let { collection ->
                val destination = originRepository ?: repository
                destination.assignContactCardDavOrigin(deviceKey, linkKey, source.label, collection)
                if (originRepository != null) cloud.syncContactOriginsIfUnlocked(originRepository)
            }
            // The target repository is read as a fallback only when origins live in a separate
            // repository and the target is local.
            val origin = (originRepository ?: repository).contactCardDavOrigin(deviceKey, linkKey)
                ?: if (originRepository != null && repository.scope == "local") {
                    repository.contactCardDavOrigin(deviceKey, linkKey)
                } else {
                    null
                }
            // A collection already held by a known book blocks the link, and that book's label is
            // reported.
            val occupant = knownOrigins.firstOrNull {
                it.collection == origin?.collection
            }
            if (occupant != null) throw DuplicateContactSync(occupant.label)
            // With reviewed true, linking continues even without an origin.
            if (origin == null && !reviewed) {
                checkingOrigin.value = LocalSourceOriginChoice(
                    source,
                    target,
                    deviceKey,
                    knownOrigins.distinctBy { it.collection },
                    previous
                )
                return@perform
            }
            // Identity comparison: the connection check and the copy into the target repository
            // run only when they are not the same repository object.
            if (origin != null && repository !== originRepository) {
                // existingId carries the previous link's id when one is being replaced.
                originRepository?.checkCardDavConnection(
                    AddressBookSource(origin.collection, "", ""),
                    existingId = previous?.link?.id
                )
                repository.assignContactCardDavOrigin(deviceKey, linkKey, origin.label, origin.collection)
            }
        }
        // Every source reaches this point, whether or not it has an external account.
        val upstream = ContactSourceChoice(source, deviceKey)
        if (targetSync) syncTarget(cloud, target)
        localContactSourceSettingsAddLink(
            cloud,
            allBooks,
            i18n,
            warning,
            upstream,
            target,
            addressBook,
            previous = previous
        )
    }
}
