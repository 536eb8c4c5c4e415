/*
 * Shows and edits the contact sources linked to one selected address book inside an alert dialog.
 * Every piece of dialog state is remembered under target.key, so picking another book starts from
 * fresh values. A one-time effect reads the device sources, runs a sync and then reads the links,
 * clearing the loading flag at the end. LinkedContactSourcesContent gets the shared state holders
 * and the coroutine scope. When a device source is waiting for a CardDAV origin, a second dialog
 * appears, and its callbacks run linkSource or linkSourceAndSync through perform.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import java.util.concurrent.CancellationException

@Composable
fun LinkedContactSourcesDialog(
    target: BookSelection,
    cloud: MorgaCloudController,
    onDismiss: () -> Unit,
) {
    // This has no key, so the same device address book is kept when target.key changes, unlike the
    // state below.
    val device = remember { defaultDeviceAddressBook() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Keying on target.key throws away the links, errors and pending choices of the previous book
    // as soon as another book is shown.
    val links = remember(target.key) {
        mutableStateOf<List<ContactSourceLink>>(emptyList())
    }
    val deviceSources = remember(target.key) {
        mutableStateOf<DeviceContactSources?>(null)
    }
    // Loading starts as true, so the dialog cannot be closed until the initial load's finally
    // block has run.
    val loading = remember(target.key) { mutableStateOf(true) }
    val assignMode = remember(target.key) { mutableStateOf(false) }
    val assigningDeviceSource = remember(target.key) { mutableStateOf(false) }
    val bidirectional = remember(target.key) { mutableStateOf(true) }
    val error = remember(target.key) { mutableStateOf<String?>(null) }
    val status = remember(target.key) { mutableStateOf<String?>(null) }
    val pendingCardDavOriginSource = remember(target.key) {
        mutableStateOf<DeviceContactSource?>(null)
    }
    val pendingCardDavOriginLinkAfterSelection = remember(target.key) {
        mutableStateOf(false)
    }
    val cardDavChoices = remember(target.key) {
        mutableStateOf<List<ContactCardDavOrigin>>(emptyList())
    }
    val blockedLinks = remember(target.key) {
        mutableStateOf<Map<String, String>>(emptyMap())
    }

    // Device sources and sync failures are collected into the error text; the links are
    // always reloaded and the busy flag cleared afterwards.
    LaunchedEffect(target.key) {
        try {
            try {
                readSources(device, deviceSources)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the effect stops when the key changes or the dialog
                // leaves composition; the general catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                error.value = message(i18n, e)
            }
            try {
                sync(cloud, target, i18n)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are appended to any earlier message: if both steps fail the text is
                // "A\nB", and if only sync fails, listOfNotNull drops the null and only its
                // message is kept.
                error.value = listOfNotNull(error.value, message(i18n, e))
                    .joinToString("\n")
            }
        } finally {
            try {
                // The links are read whether the two steps above succeeded or threw.
                readLinks(target, links, blockedLinks, cardDavChoices, error, i18n)
            } finally {
                // The nested finally clears loading even if readLinks throws, so the dialog never
                // stays stuck as not dismissable.
                loading.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!loading.value) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !loading.value) {
                Text(tr("common.close"))
            }
        },
        title = { Text(target.book.name) },
        text = {
            LinkedContactSourcesContent(
                loading,
                error,
                status,
                scope,
                i18n,
                links,
                target,
                blockedLinks,
                cardDavChoices,
                cloud,
                device,
                deviceSources,
                bidirectional,
                assigningDeviceSource,
                assignMode,
                pendingCardDavOriginLinkAfterSelection,
                pendingCardDavOriginSource,
            )
        },
    )

    // Copying the state into a local value gives a smart-cast non-null source that the lambdas
    // below keep, even after the state is set back to null.
    val pendingSourceForCardDav = pendingCardDavOriginSource.value
    if (pendingSourceForCardDav != null) {
        CardDavOriginDialog(
            pendingSourceForCardDav.label,
            cardDavChoices.value,
            { pendingCardDavOriginSource.value = null },
            if (pendingCardDavOriginLinkAfterSelection.value) {
                {
                    // The pending source is cleared before the action starts, so this dialog
                    // closes while perform runs.
                    pendingCardDavOriginSource.value = null
                    perform(
                        scope, loading, error, status, i18n, target, links, blockedLinks, cardDavChoices,
                    ) {
                        linkSource(
                            target,
                            cloud,
                            i18n,
                            deviceSources,
                            cardDavChoices,
                            bidirectional,
                            assignMode,
                            device,
                            status,
                            pendingSourceForCardDav,
                        )
                    }
                }
            } else {
                // When no link-after-selection was requested, CardDavOriginDialog gets null
                // instead of this action.
                null
            },
        ) { collection ->
            pendingCardDavOriginSource.value = null
            // Picking a collection links the source to that collection and syncs it, using the
            // same perform wrapper as the link-only action above.
            perform(
                scope, loading, error, status, i18n, target, links, blockedLinks, cardDavChoices,
            ) {
                linkSourceAndSync(
                    target,
                    pendingSourceForCardDav,
                    collection,
                    cloud,
                    i18n,
                    deviceSources,
                    assignMode,
                    pendingCardDavOriginLinkAfterSelection,
                    cardDavChoices,
                    bidirectional,
                    device,
                    status,
                )
            }
        }
    }
}
