/*
 * Carries out the steps of upgrading contacts to vCard 4 in one address book: it rechecks the
 * snapshot, writes a backup file, saves each converted card, reads the server state back and rates
 * each item. save and flush report progress through the shared progress state, and save also
 * counts into the shared saved counter. flush fills remoteReadbacks, which verify reads for books
 * with a source, so verify gives a server result only after flush. Books without a source are
 * checked against the repository copy instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.ContactUpgradeActions
import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.ContactUpgradeVerification
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.davDeviceContactOwner
import de.teltedex.caldavmail.domain.equivalentVCard4
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

internal class ContactVCardUpgradeActions(
    private val request: ContactUpgradeRequest,
    private val gateway: AddressBookGateway,
    private val i18n: MorgaI18n,
    private val files: ExchangeFiles,
    private val progress: MutableState<String?>,
    private val saved: Ref.IntRef,
    private val repository: AddressBookRepository,
    private val book: AddressBook,
    private val remoteReadbacks: MutableMap<String, CardDavContact>,
    private val prepared: ContactUpgradePlan
) : ContactUpgradeActions {
    override suspend fun revalidate(items: List<ContactUpgradeItem>) {
        verifyUpgradeSnapshot(request, items, gateway)
    }

    override suspend fun backup(bytes: ByteArray): Boolean {
        progress.value = i18n.text("contacts.upgrade_backup")
        return files.writeVerified(
            ExchangeFileType.VCARD,
            "MOrga-Originale-${currentMorgaEpochMillis()}.vcf",
            bytes
        )
    }

    override suspend fun save(item: ContactUpgradeItem) {
        // Pre-increment, so the first save reports 1 and the counter ends at the number of saves.
        progress.value = i18n.text("contacts.upgrade_saving", mapOf("count" to (++saved.element).toString()))
        // requireNotNull throws when the preview has no converted card, before anything is stored.
        repository.save(book, item.contact.id, requireNotNull(item.preview.converted), item.contact.card)
    }

    override suspend fun flush() {
        progress.value = i18n.text("contacts.upgrade_readback")
        // A book without a source is local only, so nothing is refreshed or read back.
        if (book.source != null) {
            val refreshFailure = runCatching {
                val owner = repository.davDeviceContactOwner(book.id)
                if (owner == null) repository.refresh(book, gateway) else repository.refreshForUser(book)
            }.exceptionOrNull()
            // Read the server state back even when the refresh failed, then rethrow the failure.
            val reported = gateway.read(book.source)
            // Four permits, handed to flushObserved.
            val semaphore = Semaphore(4)
            // Pairs whose readback card is null are dropped, so verify rates those items as
            // PENDING.
            remoteReadbacks += coroutineScope {
                flushObserved(
                    prepared,
                    semaphore,
                    reported,
                    gateway,
                    book
                ).mapNotNull { (id, card) -> card?.let { id to it } }
            }
            refreshFailure?.let { throw it }
        }
    }

    override suspend fun verify(item: ContactUpgradeItem): ContactUpgradeVerification {
        // singleOrNull gives null for a missing or duplicated id, and a conflicted contact is
        // discarded, so each case is PENDING.
        val locals = repository.contacts(book.id).singleOrNull { it.id == item.contact.id }
            ?.takeIf { !it.conflict }
            ?: return ContactUpgradeVerification.PENDING
        val expected = requireNotNull(item.preview.converted)
        if (book.source == null) {
            return if (equivalentVCard4(expected, locals.card)) {
                ContactUpgradeVerification.LOCAL
            } else {
                ContactUpgradeVerification.PENDING
            }
        }
        val observed = remoteReadbacks[item.contact.id] ?: return ContactUpgradeVerification.PENDING
        val remoteCard = VCardDocument(observed.vcard)
        // A readback with a different UID does not count as this contact.
        if (remoteCard.uid != item.contact.card.uid) return ContactUpgradeVerification.PENDING
        return when {
            // Checked before equivalence, so a server that stores a single VERSION 3.0 is reported
            // as NORMALIZED_TO_V3, never SERVER.
            remoteCard.values("VERSION").singleOrNull() == "3.0" -> ContactUpgradeVerification.NORMALIZED_TO_V3
            equivalentVCard4(expected, remoteCard) -> ContactUpgradeVerification.SERVER
            else -> ContactUpgradeVerification.PENDING
        }
    }
}
