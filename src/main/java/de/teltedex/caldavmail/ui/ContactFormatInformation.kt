/*
 * Works out whether a contact field kind can be added to a book, and shows a book's vCard format
 * details. contactFieldUnavailableReason returns a translation key explaining why a field is
 * blocked, or null, and ContactFieldMenuLabel shows the translated reason under a label.
 * AddressBookFormatDialog runs discovery for the book's source and keeps loading, discovered and
 * error as state. ContactBookFormatInformation renders that state. A retry button bumps an attempt
 * counter, which relaunches discovery.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.isContactDate
import de.teltedex.caldavmail.domain.newContactVCardVersion
import java.util.concurrent.CancellationException

fun contactFieldUnavailableReason(
    kind: VCardContactFieldKind,
    fields: List<VCardContactField>,
    base: VCardDocument?,
    allowVCard: Boolean,
    canAddVCard4: Boolean,
): String? {
    // present checks only the edited fields. rawPresent also checks properties stored in the base
    // document, so N, GENDER and KIND count as present even if they are not in fields, while
    // dates, birth or death places and LANGUAGE count only edited fields.
    val present = fields.any { it.kind == kind }
    val rawPresent = base?.properties.orEmpty().any { it.name == kind.propertyName }
    val singleValueAlreadyPresent = when {
        kind == VCardContactFieldKind.N -> present || rawPresent
        kind.isContactDate || kind.isBirthOrDeathPlace || kind == VCardContactFieldKind.LANGUAGE -> present
        kind == VCardContactFieldKind.GENDER || kind == VCardContactFieldKind.KIND -> present || rawPresent
        // GEO and TZ never count as already present when vCard 4 can be added.
        kind == VCardContactFieldKind.GEO || kind == VCardContactFieldKind.TZ ->
            if (canAddVCard4) false else present || rawPresent
        else -> false
    }
    // This check runs first, so it wins over the other reasons: GEO already present with
    // canAddVCard4 false gives field_already_present, not field_requires_vcard4.
    if (singleValueAlreadyPresent) return "contacts.field_already_present"
    // RELATED is blocked without vCard 4 even if its kind does not set requiresVCard4.
    if ((kind.requiresVCard4 || kind == VCardContactFieldKind.RELATED) && !canAddVCard4)
        return "contacts.field_requires_vcard4"
    // With allowVCard false, the six listed kinds and every media reference kind give
    // field_source_limit.
    if (!allowVCard && kind in listOf(
            VCardContactFieldKind.GEO, VCardContactFieldKind.TZ, VCardContactFieldKind.CATEGORIES,
            VCardContactFieldKind.IMPP, VCardContactFieldKind.SOURCE, VCardContactFieldKind.KEY,
        ) || (!allowVCard && kind.isMediaReference)
    )
        return "contacts.field_source_limit"
    return null
}

@Composable
fun ContactFieldMenuLabel(label: String, reason: String?) {
    Column {
        Text(label)
        if (reason != null) Text(tr(reason), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ContactBookFormatInformation(
    source: AddressBookSource?,
    discovered: CardDavBook?,
    loading: Boolean,
    error: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Branches apply in order. If there is a source, no loading, no error and nothing
        // discovered, only the footer below shows.
        when {
            source == null -> Text(tr("contacts.format_local"))
            loading -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error != null -> Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
            discovered != null -> {
                val versions = discovered.supportedVCardVersions
                val unversioned = tr("contacts.format_server_unversioned")
                Text(
                    when {
                        // null means the server reported no version list, and an empty list means
                        // it listed none. Empty entries show as the unversioned label, so ["3.0",
                        // ""] becomes "3.0, " followed by that label.
                        versions == null -> tr("contacts.format_server_absent")
                        versions.isEmpty() -> tr("contacts.format_server_unsupported")
                        else -> tr(
                            "contacts.format_server_versions",
                            "versions" to versions.joinToString(", ") {
                                it.ifEmpty { unversioned }
                            },
                        )
                    },
                )
                discovered.preferredVCardVersion?.let {
                    Text(tr("contacts.format_preferred", "version" to it))
                }
                // source is non-null here because the first branch caught null.
                Text(tr("contacts.format_new", "version" to source.newContactVCardVersion()))
                // Shown when the server lists versions but names no preferred one.
                if (versions != null && versions.isNotEmpty() &&
                    discovered.preferredVCardVersion == null
                ) Text(tr("contacts.format_server_unsupported"))
            }
        }
        Text(
            tr("contacts.format_originals_unchanged"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun AddressBookFormatDialog(book: AddressBook, onDismiss: () -> Unit) {
    val i18n = LocalMorgaI18n.current
    // Keying on book resets all state when another book is shown. loading starts true for remote
    // books so the empty state does not flash before the effect runs.
    var attempt by remember(book) { mutableStateOf(0) }
    var loading by remember(book) { mutableStateOf(book.source != null) }
    var discovered by remember(book) { mutableStateOf<CardDavBook?>(null) }
    var error by remember(book) { mutableStateOf<String?>(null) }
    // Restarts, cancelling any earlier run, whenever book or attempt changes.
    LaunchedEffect(book, attempt) {
        val source = book.source ?: return@LaunchedEffect
        loading = true
        error = null
        discovered = null
        try {
            // singleOrNull yields null on zero or several matching collections, and both cases end
            // in the not-found error.
            discovered = defaultAddressBookGateway()
                .discover(source)
                .singleOrNull {
                    cardDavCollectionIdentity(it.url) ==
                        cardDavCollectionIdentity(source.url)
                }
            if (discovered == null) error = i18n.text("contacts.format_book_not_found")
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            error = safeUiError(failure)
        } finally {
            // Clears loading after success, failure or cancellation alike.
            loading = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${tr("contacts.format_information")}: ${book.name}") },
        text = { ContactBookFormatInformation(book.source, discovered, loading, error) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("contacts.close")) } },
        dismissButton = {
            if (book.source != null) TextButton(
                onClick = { attempt++ },
                enabled = !loading,
            ) { Text(tr("root.retry")) }
        },
    )
}
