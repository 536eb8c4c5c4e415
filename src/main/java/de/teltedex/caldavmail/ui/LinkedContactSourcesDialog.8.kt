/*
 * Renders the dialog body that lists each linked contact source with its notes, a direction toggle
 * and per-link actions, followed by buttons that read the device's contact sources and a list of
 * sources to link or assign. All state arrives as caller-owned MutableState holders, and the
 * composable reads them to decide what to show. Most actions run through perform with the same
 * scope, busy, error, status, target, links, blockedLinks and cardDavChoices, so they share one
 * busy flag and one status and error slot. The choosing and assigning flags decide whether a list
 * of device sources appears and which of them are offered; picking one hands everything to
 * pickContactSource.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkKey
import de.teltedex.caldavmail.domain.withDisplayLabels
import kotlinx.coroutines.CoroutineScope

// Body of the dialog's main content column: the linked sources, their device
// choices and the action buttons.
@Composable
internal fun LinkedContactSourcesContent(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    i18n: MorgaI18n,
    links: MutableState<List<ContactSourceLink>>,
    target: BookSelection,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?,
    deviceSources: MutableState<DeviceContactSources?>,
    bidirectional: MutableState<Boolean>,
    assigning: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
) {
    // The height is capped at 480dp and the column scrolls, so a long list of links and choices
    // stays inside the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("contacts.linked_source_help"))
        // The same busy flag that shows this bar disables most buttons below, so a second action
        // cannot start while one is running.
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // source is null while deviceSources has not been loaded or when sourceFor finds nothing;
        // in that case this link's refresh button stays disabled.
        links.value.withDisplayLabels().forEach { (link, label) ->
            val source = deviceSources.value?.sourceFor(link)
            // blockedLinks is keyed by link id, and its value is passed as "book" into the paused
            // message. A blocked link cannot change direction or refresh, but it can still be
            // unlinked.
            val blockedSource = blockedLinks.value[link.id]
            Text(label, style = MaterialTheme.typography.titleSmall)
            if (blockedSource != null) {
                Text(
                    tr("contacts.carddav_origin_paused", "book" to blockedSource),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Comparing with true treats a null source the same as a non-SIM one.
            if (source?.isSim == true) {
                Text(
                    tr("contacts.transfer_sim_fields"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The availability note appears only when sources are loaded and the availability
            // yields a message key.
            deviceSources.value?.availability(link)?.messageKey()?.let {
                Text(
                    tr(it),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The toggle shows the link's stored direction; a change runs setBidirectionalLink for
            // this link through perform rather than editing local state.
            ContactSourceDirection(
                bidirectional = link.bidirectional,
                enabled = !busy.value && blockedSource == null,
                onChange = { enabled ->
                    perform(
                        scope,
                        busy,
                        error,
                        status,
                        i18n,
                        target,
                        links,
                        blockedLinks,
                        cardDavChoices,
                    ) { setBidirectionalLink(target, link, enabled, cloud, i18n) }
                },
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Refresh needs a resolved source, no running action and no block.
                TextButton(
                    onClick = {
                        perform(
                            scope,
                            busy,
                            error,
                            status,
                            i18n,
                            target,
                            links,
                            blockedLinks,
                            cardDavChoices,
                        ) {
                            importLinkedSource(
                                link,
                                device,
                                deviceSources,
                                cloud,
                                target,
                                i18n,
                                status,
                            )
                        }
                    },
                    enabled = source != null && !busy.value && blockedSource == null,
                ) { Text(tr("contacts.refresh")) }
                TextButton(
                    onClick = {
                        perform(
                            scope,
                            busy,
                            error,
                            status,
                            i18n,
                            target,
                            links,
                            blockedLinks,
                            cardDavChoices,
                        ) {
                            // Unlink is gated only on busy, so a link can be removed even when it
                            // is blocked or its source is missing.
                            removeSourceLink(target, link, cloud, i18n)
                        }
                    },
                    enabled = !busy.value,
                ) { Text(tr("contacts.unlink")) }
                // Changing the origin is offered only for sources with an external account. It
                // bypasses perform and only records the chosen source in linkAfterQuestion and
                // originChoice through onAvailableSourceChosen.
                if (source?.hasExternalAccount == true) {
                    TextButton(
                        onClick = { onAvailableSourceChosen(source, linkAfterQuestion, originChoice) },
                        enabled = !busy.value,
                    ) { Text(tr("contacts.carddav_origin_change")) }
                }
            }
        }
        // deviceKey is null until deviceSources has been read, and it gates the choice list below.
        val deviceKey = deviceSources.value?.deviceKey
        if (device != null) {
            // Unloaded sources count as not missing permission. So with deviceSources null the
            // button says refresh, and only loaded sources without read permission switch it to
            // asking for access.
            val permissionMissing =
                deviceSources.value?.let { !it.hasReadPermission } == true
            TextButton(
                onClick = {
                    perform(
                        scope,
                        busy,
                        error,
                        status,
                        i18n,
                        target,
                        links,
                        blockedLinks,
                        cardDavChoices,
                    ) {
                        // permissionMissing is passed in so the read can take the permission path
                        // when access is lacking.
                        readContactSources(permissionMissing, device, deviceSources)
                    }
                },
                enabled = !busy.value,
            ) {
                Text(tr(if (permissionMissing) "contacts.linked_source_allow_access" else "contacts.refresh"))
            }
        }
        if (device != null) {
            TextButton(
                onClick = {
                    perform(
                        scope,
                        busy,
                        error,
                        status,
                        i18n,
                        target,
                        links,
                        blockedLinks,
                        cardDavChoices,
                    ) {
                        // This starts the direct-link flow, which reads sources and then shows the
                        // choice list using bidirectional, assigning and choosing.
                        readSourcesAndStartChoosing(device, deviceSources, bidirectional, assigning, choosing)
                    }
                },
                enabled = !busy.value,
            ) { Text("Direktverknüpfung") }
        }
        if (device != null) {
            TextButton(
                onClick = {
                    perform(
                        scope,
                        busy,
                        error,
                        status,
                        i18n,
                        target,
                        links,
                        blockedLinks,
                        cardDavChoices,
                    ) {
                        // This starts the assign flow, which also reads sources; the choice list
                        // below then filters for assigning.
                        readSourcesAndAssign(device, deviceSources, assigning, choosing)
                    }
                },
                enabled = !busy.value,
            ) { Text(tr("contacts.carddav_assign")) }
        }
        // Choices stay empty unless deviceKey is known and choosing is on. When assigning, only
        // sources with an external account remain; otherwise sources already covered by a link for
        // this device are dropped. Example: three loaded sources, one already linked, not
        // assigning, gives two buttons.
        val choices = deviceKey?.let { dk ->
            if (choosing.value) {
                deviceSources.value?.sources.orEmpty()
                    .filterNot { candidate ->
                        // While assigning, only sources with an external account are offered.
                        if (assigning.value) {
                            !candidate.hasExternalAccount
                        } else {
                            links.value.any { it.belongsTo(dk, candidate.linkKey(dk)) }
                        }
                    }
            } else {
                emptyList()
            }
        }.orEmpty()
        // Direction for the link about to be created.
        if (choices.isNotEmpty() && !assigning.value) {
            ContactSourceDirection(
                bidirectional = bidirectional.value,
                enabled = !busy.value,
                onChange = { value -> bidirectional.value = value },
            )
        }
        // choices is already empty without a key; this check also hands pickContactSource a
        // non-null deviceKey.
        if (deviceKey != null) {
            choices.forEach { source ->
                val label = source.label.ifBlank { tr("contacts.phone_storage") }
                TextButton(
                    onClick = {
                        perform(
                            scope,
                            busy,
                            error,
                            status,
                            i18n,
                            target,
                            links,
                            blockedLinks,
                            cardDavChoices,
                        ) {
                            // pickContactSource receives the whole flow state so it can create the
                            // link or start the origin question, and can end choosing.
                            pickContactSource(
                                target,
                                deviceKey,
                                cloud,
                                i18n,
                                device,
                                deviceSources,
                                source,
                                assigning,
                                linkAfterQuestion,
                                originChoice,
                                cardDavChoices,
                                bidirectional,
                                choosing,
                                status,
                            )
                        }
                    },
                    enabled = !busy.value,
                ) { Text(label) }
                if (source.isSim) {
                    Text(
                        tr("contacts.transfer_sim_fields"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Only the first matching message appears. Missing permission wins, then an unknown device
        // key; unloaded sources land on unavailable because the permission check is false for
        // null. The no-choices text waits until busy ends, so it does not flash during a read.
        if (choosing.value && deviceSources.value?.hasReadPermission == false) {
            Text(tr("contacts.linked_source_permission"))
        } else if (choosing.value && deviceKey == null) {
            Text(tr("contacts.linked_source_unavailable"))
        } else if (choosing.value && !busy.value && choices.isEmpty()) {
            Text(tr("contacts.linked_source_no_choices"))
        }
        // Status and error are written by the actions run through perform and show at the bottom,
        // with the error in the theme's error color.
        status.value?.let { Text(it) }
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
