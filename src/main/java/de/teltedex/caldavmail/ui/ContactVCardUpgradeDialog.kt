/*
 * Previews and then applies an upgrade of an address book's contacts to vCard 4.0, guarded by a
 * check that nothing changed since the preview was prepared. When the dialog opens for a request,
 * it loads the book's contacts, plans the upgrade off the main thread and, if the plan can apply,
 * runs verifyUpgradeSnapshot before showing ContactUpgradePreview. Pressing apply passes the plan
 * and a ContactUpgradeActions object to executeContactVCardUpgrade, which writes step text into a
 * progress state the dialog displays. Failures whose message is a "contacts.upgrade_" key are
 * shown translated, and the result view lists each written contact with its outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.ContactUpgradeResult
import de.teltedex.caldavmail.domain.ContactUpgradeVerification
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.executeContactVCardUpgrade
import de.teltedex.caldavmail.domain.planContactVCardUpgrade

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Ensures the book, its contacts and the server collection still match the prepared plan.
suspend fun verifyUpgradeSnapshot(request: ContactUpgradeRequest, items: List<ContactUpgradeItem>, gateway: AddressBookGateway) {
    // The book captured in the selection is compared below against freshly loaded data, so any
    // edit made since the request fails a check.
    val (repository, selectedBook) = request.selection
    val currentBooks = repository.books()
    // The book must appear exactly once among the current books, equal its captured value and be
    // writable; a missing or duplicated id makes singleOrNull return null. Each failed check
    // throws IllegalStateException whose message is an i18n key the dialog translates.
    check(currentBooks.singleOrNull { book -> book.id == selectedBook.id } == selectedBook && selectedBook.writable) { "contacts.upgrade_changed" }
    val currentContacts = repository.contacts(selectedBook.id).associateBy { contact -> contact.id }
    // Every planned contact must still equal the stored contact with the same id and must not be
    // marked as a conflict; an empty item list passes.
    check(items.all { item -> currentContacts[item.contact.id] == item.contact && !item.contact.conflict }) { "contacts.upgrade_changed" }
    // A book without a server source is local only, so the server checks below are skipped.
    val source = selectedBook.source ?: return
    // Collections are matched by their collection identity rather than the raw URL string, and
    // exactly one discovered collection must match.
    val capability = gateway.discover(source).singleOrNull { candidate -> cardDavCollectionIdentity(candidate.url) == cardDavCollectionIdentity(source.url) }
    // The collection must be writable and list "4.0" among its vCard versions; a null version list
    // counts as unsupported.
    check(capability != null && capability.writable && capability.supportedVCardVersions?.contains("4.0") == true) { "contacts.upgrade_no_v4" }
    // The listing is read once and shared by all item checks below.
    val reported = gateway.read(source)
    // At most four per-contact fetches run at once; coroutineScope waits for all of them, and the
    // first failed check cancels the rest and is rethrown to the caller.
    val semaphore = Semaphore(4)
    coroutineScope {
        items.map { item ->
            async {
                semaphore.withPermit {
                    // Every item reaching this point must carry its server snapshot, since the
                    // book has a source.
                    // The book stores each card as its server last confirmed it.
                    val expected = item.contact.card
                    // The server record is found by the UID inside its vCard; no match or more
                    // than one match both count as a change.
                    val remote = reported.singleOrNull { record -> VCardDocument(record.vcard).uid == expected.uid } ?: error("contacts.upgrade_changed")
                    // Fetches the unmodified card at the listed href so its raw text can be
                    // compared with the stored one.
                    val fetched = gateway.readOriginal(source, remote.href)
                    // Both the listing's ETag and the raw vCard must match, so a content change
                    // with an unchanged ETag is still caught.
                    check(fetched.etag == remote.etag && fetched.vcard == expected.raw) { "contacts.upgrade_changed" }
                }
            }
        }.awaitAll()
    }
}

@Composable
fun ContactUpgradePreview(plan: ContactUpgradePlan) {
    // Caps the preview at 420dp and scrolls beyond that, with a header row first.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(tr("contacts.upgrade_preview"), fontWeight = FontWeight.SemiBold) }
        // An empty plan shows a single notice instead of entries.
        if (plan.items.isEmpty()) item { Text(tr("contacts.upgrade_none")) }
        // Contact ids serve as list keys, so they must be unique within plan.items, since
        // LazyColumn rejects duplicate keys.
        items(plan.items, key = { item -> item.contact.id }) { item ->
            HorizontalDivider()
            // Merging descendants lets accessibility services read each contact's name, count and
            // diff as one element.
            Column(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.contact.card.displayName, fontWeight = FontWeight.SemiBold)
                if (item.specializedDetailCount > 0) {
                    Text(tr("contacts.upgrade_specialized", "count" to item.specializedDetailCount), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Lines starting with "+" or "-" use the full surface colour and all others are
                // dimmed; the monospace font keeps diff columns aligned.
                item.diff.forEach { line ->
                    Text(line, color = if (line.startsWith("+") || line.startsWith("-")) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

@Composable
fun ContactVCardUpgradeDialog(request: ContactUpgradeRequest, onDismiss: () -> Unit, onChanged: (Boolean) -> Unit) {
    val i18n = LocalMorgaI18n.current
    val scaffoldScope = rememberCoroutineScope()
    val files = rememberExchangeFiles()
    val gateway = remember { defaultAddressBookGateway() }
    // All dialog state is keyed on the request, so a different request starts again with no plan,
    // error, result or busy flag.
    var plan by remember(request) { mutableStateOf<ContactUpgradePlan?>(null) }
    var error by remember(request) { mutableStateOf<String?>(null) }
    var busy by remember(request) { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegate because it is passed to
    // ContactUpgradeActions, which writes step text into it during the run.
    val progress = remember(request) { mutableStateOf<String?>("") }
    var result by remember(request) { mutableStateOf<ContactUpgradeResult?>(null) }

    // Known upgrade error keys are translated, anything else gets a safe generic text.
    fun message(failure: Exception): String {
        // For example a failed check with message "contacts.upgrade_changed" is shown translated,
        // while an exception with no message or any other text goes through safeUiError.
        val key = failure.message?.takeIf { candidate -> candidate.startsWith("contacts.upgrade_") }
        return key?.let(i18n::text) ?: safeUiError(failure)
    }

    // Runs once per request; until it finishes, plan and error stay null and the dialog shows an
    // indeterminate progress bar.
    LaunchedEffect(request) {
        try {
            val contacts = request.selection.repository.contacts(request.selection.book.id)
            // A null contactIds selects the whole book.
            val selectedContacts = contacts.filter { contact -> request.contactIds == null || contact.id in request.contactIds }
            if (request.contactIds != null) {
                // Requested ids must all still exist: asking for {a, b} after b was deleted yields
                // {a}, and the set comparison fails.
                check(selectedContacts.map { contact -> contact.id }.toSet() == request.contactIds) { "contacts.upgrade_changed" }
            }
            // Planning runs on the Default dispatcher so its CPU work stays off the main thread.
            val prepared = withContext(Dispatchers.Default) { planContactVCardUpgrade(selectedContacts) }
            // Only an applicable plan is checked against the server; a plan that cannot apply is
            // still previewed, with apply disabled.
            if (prepared.canApply) verifyUpgradeSnapshot(request, prepared.items, gateway)
            plan = prepared
        } catch (cancelled: CancellationException) {
            // Rethrown so that leaving the composition or changing the request ends the effect
            // instead of showing an error.
            throw cancelled
        } catch (failure: Exception) {
            error = message(failure)
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            if (result != null || error != null) TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.close")) }
            else TextButton(
                enabled = !busy && plan?.canApply == true,
                onClick = {
                    val currentPlan = plan ?: return@TextButton
                    busy = true
                    progress.value = i18n.text("contacts.upgrade_checking")
                    scaffoldScope.launch {
                        try {
                            // The actions object receives a fresh IntRef and an empty mutable map
                            // on each run, so no such state carries over from an earlier attempt.
                            val (repository, selectedBook) = request.selection
                            // The plan's contacts are checked again before and after the backup,
                            // saved one by one and read back from the server.
                            val actions = ContactVCardUpgradeActions(
                                request, gateway, i18n, files, progress, Ref.IntRef(), repository, selectedBook, mutableMapOf(), currentPlan,
                            )
                            val applied = executeContactVCardUpgrade(currentPlan, actions)
                            result = applied
                            progress.value = ""
                            // The caller hears of changes only when something was saved or failed;
                            // the flag is true only if at least one contact was confirmed on the
                            // server, so two saves both left PENDING pass false.
                            if (applied.saved.isNotEmpty() || applied.failures.isNotEmpty()) onChanged(applied.verified.values.any { state -> state == ContactUpgradeVerification.SERVER })
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            // Setting error swaps the apply button for Close and replaces the
                            // preview with the message.
                            error = message(failure)
                            progress.value = ""
                        }
                        // Cleared after either outcome, which re-enables Close.
                        busy = false
                    }
                },
            ) { Text(tr("contacts.upgrade_apply")) }
        },
        dismissButton = {
            if (result == null && error == null) {
                TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) }
            }
        },
        title = { Text(tr("contacts.upgrade_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(request.selection.book.name)
                when {
                    result != null -> {
                        val completed = requireNotNull(result)
                        // A cancelled backup shows only the cancellation notice, with no counts.
                        if (completed.backupCancelled) Text(tr("contacts.upgrade_cancelled"))
                        else {
                            Text(tr("contacts.upgrade_saved", "count" to completed.saved.size))
                            // The server-verified count appears only for books with a source,
                            // since local books have nothing to verify against.
                            if (request.selection.book.source != null) Text(tr("contacts.upgrade_verified", "count" to completed.verified.values.count { state -> state == ContactUpgradeVerification.SERVER }))
                            // Open items add failures to contacts left PENDING or normalized to
                            // vCard 3; two failures and one pending contact give 3, shown in the
                            // error colour.
                            val open = completed.failures.size + completed.verified.values.count { state -> state in setOf(ContactUpgradeVerification.PENDING, ContactUpgradeVerification.NORMALIZED_TO_V3) }
                            if (open > 0) Text(tr("contacts.upgrade_open", "count" to open), color = MaterialTheme.colorScheme.error)
                            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                                // plan is non-null here because apply is only enabled once a plan
                                // exists; only contacts that needed a write are listed.
                                items(requireNotNull(plan).items.filter { item -> item.needsWrite }, key = { item -> item.contact.id }) { item ->
                                    val failure = completed.failures[item.contact.id]
                                    val verification = completed.verified[item.contact.id]
                                    // The label prefers the failure key, then the verification's
                                    // message key, and falls back to "contacts.upgrade_adopted"
                                    // when neither is recorded.
                                    val label = failure ?: verification?.messageKey ?: "contacts.upgrade_adopted"
                                    // Anything but a failure-free SERVER verification, including a
                                    // missing verification entry, is drawn in the error colour.
                                    Text("${item.contact.card.displayName}: ${tr(label)}", color = if (failure != null || verification != ContactUpgradeVerification.SERVER) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                                }
                            }
                        }
                    }
                    error != null -> Text(requireNotNull(error), color = MaterialTheme.colorScheme.error)
                    // Shown while the LaunchedEffect is still preparing the plan.
                    plan == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    else -> ContactUpgradePreview(requireNotNull(plan))
                }
                // While busy, a second bar shows with the current step text, or empty text when
                // progress is null.
                if (busy) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Text(progress.value.orEmpty(), style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
