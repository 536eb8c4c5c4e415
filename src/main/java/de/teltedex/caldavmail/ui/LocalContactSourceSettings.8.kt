/*
 * Builds rows and click handlers for the contact source settings screen. The composables read
 * shared MutableState holders (busy, error, status, assignments, sources) and either store a
 * pending choice for another part of the screen or pass every holder on to perform, link or
 * migrate. Each choice handler clears its own pending state before it acts. The three link paths
 * differ only in the boolean flag, the collection id, and where the source, target and previous
 * assignment come from.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ContactSourceRows(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: MutableState<DeviceContactSources?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String?>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    allBooks: List<BookSelection>,
    migratingState: MutableState<ContactSourceChoice?>,
) {
    Text(tr("contacts.migration_help"), style = MaterialTheme.typography.bodySmall)
    // Offer to request contacts access while it is missing.
    if (device != null && sourcesState.value?.hasReadPermission != true) TextButton(
        onClick = {
            perform(
                scope, busyState, errorState, statusState, i18n,
                device, books, assignmentsState, sourcesState,
            ) { device.requestLinkedReadPermission() }
        },
        enabled = !busyState.value,
    ) { Text(tr("contacts.request_permission")) }
    // One row per choice, with a divider before every row except the first, so three choices give
    // two dividers. A row only stores the choice in migratingState. It stays disabled while work
    // is running or when migrationTargets finds no book in allBooks for this choice.
    choices.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        TextButton(
            onClick = { migratingState.value = choice },
            enabled = !busyState.value && migrationTargets(allBooks, choice).isNotEmpty(),
        ) {
            // A source whose label is blank or only whitespace shows the translated phone storage
            // text instead.
            Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
        }
    }
}

/**
 * Handles a book picked for a contact source. It links the choice's source and device key to the
 * target with the flag false and no collection id, and hands over the previous assignment.
 */
internal fun onTargetChosen(
    previous: SourceAssignment?,
    choosingState: MutableState<ContactSourceChoice?>,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    checkingOriginState: MutableState<LocalSourceOriginChoice?>,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warningState: MutableState<Boolean>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String?>,
    books: List<BookSelection>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    sourcesState: MutableState<DeviceContactSources?>,
    choice: ContactSourceChoice,
    target: BookSelection,
) {
    // Runs first and unconditionally, so the pending choice is cleared even when nothing is linked
    // below.
    choosingState.value = null
    // Linking is skipped when the chosen book has the same key as the current assignment's target.
    // With no previous assignment, the key compared is null, so any target whose key is not null
    // gets linked.
    if (target.key != previous?.target?.key) link(
        device, cloud, directChoices, checkingOriginState, allBooks, i18n, warningState,
        scope, busyState, errorState, statusState, books, assignmentsState, sourcesState,
        choice.source, target, false, null, choice.deviceKey,
        previous = previous,
    )
}

/**
 * Only resets warningState to false when pressed.
 */
@Composable
internal fun WarningDismissButton(warningState: MutableState<Boolean>) {
    TextButton(onClick = { warningState.value = false }) {}
}

/**
 * Selects a migration choice and drops any pending origin list, so origins gathered for an earlier
 * choice do not stay paired with it.
 */
internal fun chooseMigration(
    choice: MigrationChoice,
    migrationState: MutableState<MigrationChoice?>,
    migrationOriginState: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>,
) {
    migrationOriginState.value = null
    migrationState.value = choice
}

/**
 * Starts migrate for this choice, passing all screen state through, and is disabled while
 * busyState is true.
 */
@Composable
internal fun MigrationButton(
    scope: CoroutineScope,
    device: DeviceAddressBook,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    files: ExchangeFiles,
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    choice: MigrationChoice,
    busyState: MutableState<Boolean>,
    migrationState: MutableState<MigrationChoice?>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    sourcesState: MutableState<DeviceContactSources?>,
) {
    TextButton(
        onClick = {
            migrate(
                device, i18n, allBooks, cloud, files, migrationState, statusState,
                scope, busyState, errorState, books, assignmentsState, sourcesState, choice,
            )
        },
        enabled = !busyState.value,
    ) { Text(tr("contacts.migrate_create_morga")) }
}

/**
 * Confirms a link after origin checking without picking a collection. It links the choice's
 * source, target, device key and previous assignment with the flag true and a null collection id.
 */
internal fun chooseOrigin(
    choice: LocalSourceOriginChoice,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    checkingOriginState: MutableState<LocalSourceOriginChoice?>,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warningState: MutableState<Boolean>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String?>,
    books: List<BookSelection>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    sourcesState: MutableState<DeviceContactSources?>,
) {
    // Cleared before calling link, which receives this same state holder and so starts with it
    // empty.
    checkingOriginState.value = null
    link(
        device, cloud, directChoices, checkingOriginState, allBooks, i18n, warningState,
        scope, busyState, errorState, statusState, books, assignmentsState, sourcesState,
        choice.source, choice.target, true, null, choice.deviceKey,
        previous = choice.previous,
    )
}

/**
 * Same as chooseOrigin, except that collectionId is passed to link in place of null.
 */
internal fun chooseOriginCollection(
    choice: LocalSourceOriginChoice,
    collectionId: String,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    checkingOriginState: MutableState<LocalSourceOriginChoice?>,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warningState: MutableState<Boolean>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusState: MutableState<String?>,
    books: List<BookSelection>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    sourcesState: MutableState<DeviceContactSources?>,
) {
    checkingOriginState.value = null
    link(
        device, cloud, directChoices, checkingOriginState, allBooks, i18n, warningState,
        scope, busyState, errorState, statusState, books, assignmentsState, sourcesState,
        choice.source, choice.target, true, collectionId, choice.deviceKey,
        previous = choice.previous,
    )
}
