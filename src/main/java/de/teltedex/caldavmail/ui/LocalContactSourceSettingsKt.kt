/*
 * Builds a Compose settings screen where contact sources read from the device, and CardDAV-linked
 * books, get assigned to address books or migrated into one. Each dialog is driven by its own
 * remembered MutableState and shows while that value is non-null (or true for the warning). A
 * LaunchedEffect calls reload to fill the assignments and sources states, and the choice list is
 * derived from sources plus the directly linked books. Every user action goes through perform,
 * which shares the busy, error and status states and gets the same reload inputs. Some steps hand
 * the next dialog's state holder on: applySourceChoice gets migration and migrationOrigin, and
 * onTargetChosen gets checkingOrigin and warning.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CardDavContactLinkSource
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.canPublishToAndroid
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.hasExternalAccount
import kotlinx.coroutines.CancellationException

/**
 * Changing revision restarts the load effect even when the book list is unchanged;
 * morgaAddressBooks is a slot rendered between the two disclosures.
 */
@Composable
fun LocalContactSourceSettings(
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    revision: Long,
    morgaAddressBooks: @Composable () -> Unit
) {
    // Only publishable books may be assignment targets and go to reload, while allBooks is still
    // used for direct sources, migration targets and the action helpers.
    val books = allBooks.filter { selection -> canPublishToAndroid(selection.book) }
    // Computed once per composition lifetime, because remember has no keys.
    val device = remember { defaultDeviceAddressBook() }
    val files = rememberExchangeFiles()
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Stays null until reload succeeds, so device-based choices appear only after the first load.
    val sources = remember { mutableStateOf<DeviceContactSources?>(null) }
    val assignments = remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    val choosing = remember { mutableStateOf<ContactSourceChoice?>(null) }
    val warning = remember { mutableStateOf(false) }
    // The source picked in the migration section, which opens the migration target dialog.
    val migrating = remember { mutableStateOf<ContactSourceChoice?>(null) }
    val migration = remember { mutableStateOf<MigrationChoice?>(null) }
    // Holds a pending migration together with the CardDAV origins offered for it, which feeds the
    // origin dialog.
    val migrationOrigin = remember { mutableStateOf<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Built from allBooks on every recomposition and kept only for books that have a source. If
    // sources is null or has no deviceKey, choices consists of these entries alone.
    val directContactSources = allBooks.mapNotNull { selection ->
        if (selection.book.source == null) {
            null
        } else {
            val adapter = CardDavContactLinkSource(selection.repository, selection.book)
            ContactSourceChoice(adapter.source, adapter.deviceKey, selection)
        }
    }
    // Sources read from the device come first, followed by the directly linked CardDAV books.
    val choices = sources.value?.let { current ->
        current.deviceKey?.let { key ->
            current.sources.map { source -> ContactSourceChoice(source, key) }
        }
    }.orEmpty() + directContactSources
    val checkingOrigin = remember { mutableStateOf<LocalSourceOriginChoice?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keys are compared with equals, so the freshly filtered list restarts the effect only when
    // its contents differ.
    LaunchedEffect(books, revision) {
        try {
            reload(device, books, assignments, sources)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (loadFailure: Exception) {
            error.value = contactSyncError(loadFailure, i18n)
        }
    }
    // Rendered in this order: the assignment section, then the caller's slot, then the migration
    // section.
    SettingsDisclosure(
        titleRes = "contacts.local_sources_heading",
        titleText = tr("contacts.local_source_assignments")
    ) {
        sourceSettingsContent(
            device,
            scope,
            books,
            i18n,
            choices,
            sources,
            busy,
            error,
            status,
            assignments,
            choosing
        )
    }
    morgaAddressBooks()
    SettingsDisclosure(titleRes = "contacts.migration") {
        ContactSourceRows(
            device,
            scope,
            books,
            i18n,
            choices,
            sources,
            busy,
            error,
            status,
            assignments,
            allBooks,
            migrating
        )
    }
    // Status and error from any perform call appear below both sections.
    status.value?.let { Text(it) }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    choosing.value?.let { choice ->
        val previous = displayedAssignment(books, assignments, choice)
        ContactBookChoiceDialog(
            title = tr("contacts.local_source_target"),
            books = books,
            labels = contactBookLabels(books, i18n),
            onDismiss = { choosing.value = null },
            dismissButton = previous?.let { assignment ->
                @Composable {
                    // The dialog is closed before the async work starts, so it cannot be tapped
                    // twice while perform runs.
                    TextButton(onClick = {
                        choosing.value = null
                        perform(scope, busy, error, status, i18n, device, books, assignments, sources) {
                            checkSourceAssignment(choice, assignment, allBooks, cloud)
                        }
                    }) {
                        Text(tr("contacts.local_source_remove"))
                    }
                }
            },
            onChosen = { target ->
                onTargetChosen(previous, choosing, device, cloud, directContactSources, checkingOrigin, allBooks, i18n, warning, scope, busy, error, status, books, assignments, sources, choice, target)
            }
        )
    }
    // Plain acknowledgement dialog. The flag is handed to onTargetChosen, chooseOrigin and
    // chooseOriginCollection.
    if (warning.value) {
        AlertDialog(
            onDismissRequest = { warning.value = false },
            confirmButton = { WarningDismissButton(warning) },
            title = { Text(tr("contacts.local_source_warning_title")) },
            text = { Text(tr("contacts.local_source_warning")) }
        )
    }
    migrating.value?.let { source ->
        val targets = migrationTargets(allBooks, source)
        ContactBookChoiceDialog(
            title = tr("contacts.migration_target"),
            books = targets,
            labels = contactBookLabels(targets, i18n, true),
            onDismiss = { migrating.value = null },
            onChosen = { target ->
                migrating.value = null
                perform(scope, busy, error, status, i18n, device, books, assignments, sources) {
                    applySourceChoice(source, target, cloud, directContactSources, allBooks, device, migration, migrationOrigin)
                }
            }
        )
    }
    // The Pair is destructured into the pending migration and its candidate origins.
    migrationOrigin.value?.let { (pending, origins) ->
        CardDavOriginDialog(
            sourceLabel = pending.source.source.label,
            origins = origins,
            onDismiss = { migrationOrigin.value = null },
            onUnknown = { chooseMigration(pending, migration, migrationOrigin) },
            onAssign = { collection ->
                migrationOrigin.value = null
                perform(scope, busy, error, status, i18n, device, books, assignments, sources) {
                    runMigration(pending, cloud, collection, allBooks, device, migration)
                }
            },
            unknownLabel = "contacts.migration_origin_continue"
        )
    }
    migration.value?.let { migrationState ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) migration.value = null },
            confirmButton = {
                MigrationButton(scope, device, books, i18n, files, cloud, allBooks, migrationState, busy, migration, status, error, assignments, sources)
            },
            dismissButton = {
                TextButton(onClick = { migration.value = null }, enabled = !busy.value) {
                    Text(tr("common.cancel"))
                }
            },
            title = { Text(tr("contacts.migration_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(
                            when {
                                migrationState.source.direct != null -> "contacts.migration_carddav"
                                migrationState.source.source.hasExternalAccount -> "contacts.migration_external"
                                else -> "contacts.migration_local"
                            },
                            "book" to migrationState.target.book.name
                        )
                    )
                    // Shown only when the source already has an assignment.
                    migrationState.previous?.let { previous ->
                        val message = when {
                            // The copy case is checked before comparing targets, so an
                            // external-account device source gets it even when the previous target
                            // key equals the new one.
                            migrationState.source.direct == null && migrationState.source.source.hasExternalAccount ->
                                "contacts.migration_link_copy"
                            previous.target.key == migrationState.target.key -> "contacts.migration_link_same"
                            else -> "contacts.migration_link_other"
                        }
                        Text(tr(message, "book" to previous.target.book.name))
                    }
                    // The error is repeated inside the dialog because the dialog sits over the
                    // screen-level error text.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
    // Set through onTargetChosen, which receives this holder. onUnknown and onAssign both resume
    // through helpers that get the same shared state.
    checkingOrigin.value?.let { pending ->
        CardDavOriginDialog(
            sourceLabel = pending.source.label,
            origins = pending.origins,
            onDismiss = { checkingOrigin.value = null },
            onUnknown = {
                chooseOrigin(pending, device, cloud, directContactSources, checkingOrigin, allBooks, i18n, warning, scope, busy, error, status, books, assignments, sources)
            },
            onAssign = { originId ->
                chooseOriginCollection(pending, originId, device, cloud, directContactSources, checkingOrigin, allBooks, i18n, warning, scope, busy, error, status, books, assignments, sources)
            }
        )
    }
}
