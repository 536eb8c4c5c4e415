/*
 * Compose UI for sharing a calendar as a team publication: a share icon button, a recipient list
 * loaded through a caller-supplied suspend function, and a dialog that publishes a calendar source
 * and then hands off to TeamCalendarSharingDialog. The dialog loads the saved session, the
 * publication target and the automatic-publish preference once per id. It stays on a prepare view
 * with publish and close buttons until manage is set, and from then on renders the management
 * dialog instead. Publishing rebuilds the calendar's source from the given accounts, reader, store
 * and gateway, then publishes it through the controller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import de.teltedex.caldavmail.domain.calendarPublicationSources
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.publishExistingCalendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CalendarPublicationShareButton(name: String, onClick: () -> Unit) {
    // The same translated title is used as the dialog title in CalendarSourceSharingDialog, so
    // screen readers announce the button with the calendar name.
    val accessibilityLabel = tr("team_calendar.sharing_title", "name" to name)
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = accessibilityLabel },
    ) {
        Text("👥", style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun CalendarShareMemberList(
    id: String,
    revision: Int,
    publication: Boolean = false,
    load: suspend () -> TeamCalendarSharing,
) {
    // State is keyed on id, so switching calendars drops the previous list and error; null means
    // not loaded yet, which is treated differently from an empty list below.
    val members = remember(id) { mutableStateOf<List<TeamCalendarMember>?>(null) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val controller = remember { defaultMorgaCloudController() }
    // Reruns when id or revision changes, so callers can bump revision after a sharing change to
    // refetch. Without a saved session or with a locked vault nothing is loaded and the list stays
    // null.
    LaunchedEffect(id, revision) {
        val session = controller.loadSavedSession()
        if (session == null || !controller.isVaultUnlocked(session)) return@LaunchedEffect
        try {
            members.value = load().members
            error.value = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failed load keeps any earlier members and only sets the message.
            error.value = cause.safeUiError()
        }
    }
    val loaded = members.value
    // The note reads private only when a load succeeded with zero members; while still loading
    // (null) or with members it reads read-only.
    if (publication) {
        Text(
            if (loaded != null && loaded.isEmpty()) tr("team_calendar.publication_private")
            else tr("team_calendar.publication_read_only"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    // Nothing below renders for a null or empty list.
    if (loaded.isNullOrEmpty()) return
    Text(tr("team_calendar.recipients"), style = MaterialTheme.typography.labelMedium)
    // With seven or more members the list is capped at 264 dp and scrolls; for example 6 members
    // render in full, 7 scroll.
    val listModifier = if (loaded.size > 6) {
        Modifier.heightIn(max = 264.dp).verticalScroll(rememberScrollState())
    } else Modifier
    Column(modifier = listModifier.fillMaxWidth()) {
        loaded.forEach { member ->
            Column(modifier = Modifier.heightIn(min = 44.dp)) {
                // Publications prefer the email and fall back to the name; other lists prefer the
                // name. Either falls back only when the preferred field is blank.
                val label = if (publication) member.email.ifBlank { member.name } else member.name.ifBlank { member.email }
                Text(label, style = MaterialTheme.typography.bodySmall)
                Text(teamCalendarRoleLabel(member.role), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
fun CalendarSourceSharingDialog(
    controller: MorgaCloudController,
    id: String,
    name: String,
    deviceScoped: Boolean,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    onInvite: ((String) -> Unit)?,
    onSharingChanged: () -> Unit,
    onClose: () -> Unit,
    prepareOnly: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // Ids with this prefix disable unpublishing, external sharing and publication options in the
    // management dialog below.
    val morgaCalendar = id.startsWith("@morga.local\u001f")
    val target = remember(id) { mutableStateOf<CalendarPublicationTarget?>(null) }
    val accountId = remember(id) { mutableStateOf<String?>(null) }
    val automatic = remember(id) { mutableStateOf(false) }
    val busy = remember(id) { mutableStateOf(false) }
    val manage = remember(id) { mutableStateOf(false) }
    val hasPublication = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    // Runs once per id. Without a saved session it returns early and leaves accountId null, which
    // the prompt text reads as not signed in. manage is turned on here only when prepareOnly is
    // false, so prepare mode always starts on the publish prompt.
    LaunchedEffect(id) {
        try {
            val session = controller.loadSavedSession() ?: return@LaunchedEffect
            accountId.value = session.userId
            target.value = controller.calendarPublicationTarget(id, deviceScoped)
            automatic.value = calendarPublicationPreferences.enabled(session.userId).contains(id)
            hasPublication.value = target.value?.isPublished == true
            manage.value = !prepareOnly
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = cause.safeUiError()
        }
    }

    // Rebuilds only this calendar's source through the setOf(id) filter and throws if it is
    // absent. check requires the published id to match the target loaded earlier, so a mismatch
    // throws into the caller's catch and shows as an error. Device-scoped calendars then get
    // automatic publishing stored for the user, which needs accountId set by the initial effect.
    suspend fun publish(publication: CalendarPublicationTarget?) {
        val sources = calendarPublicationSources(accounts, reader, store, gateway, includeDevice, setOf(id))
        val source = sources.firstOrNull { it.id == id } ?: error("Kalenderquelle nicht verfügbar.")
        val published = controller.publishExistingCalendar(id, name, deviceScoped, source.separate, source::loadSnapshot)
        check(published.id == publication?.id)
        if (deviceScoped) {
            val user = requireNotNull(accountId.value)
            calendarPublicationPreferences.set(user, id, true)
        }
        hasPublication.value = true
        onSharingChanged()
    }

    val currentTarget = target.value
    // Once managing, the management dialog replaces the prompt; the early return keeps the
    // AlertDialog below from composing as well.
    if (manage.value && currentTarget != null) {
        val calendar = TeamCalendarSummary(currentTarget.id, name, false, "publication")
        TeamCalendarSharingDialog(
            controller = controller,
            calendar = calendar,
            onSharingChanged = { onSharingChanged() },
            onInvite = onInvite,
            onDismiss = onClose,
            onUnpublish = if (hasPublication.value && !morgaCalendar) {{ manage.value = false }} else null,
            publicationExists = hasPublication.value,
            onPublish = { publish(currentTarget) },
            allowsExternal = !morgaCalendar,
            supportsPublicationOptions = !deviceScoped && !morgaCalendar,
        )
        return
    }
    // Close on the prompt switches to managing when a publication exists outside prepare mode;
    // otherwise it closes the dialog.
    val closeAfterPublication = {
        if (hasPublication.value && !prepareOnly) manage.value = true else onClose()
    }
    // Dismissing by back or outside tap is ignored while a publish or preference save is running.
    val closeSharing = remember(busy, onClose) { { if (!busy.value) onClose() } }
    // Does nothing before the session has loaded. Otherwise it saves the preference in the
    // background and flips the switch only after the save succeeds, leaving it unchanged on
    // failure.
    val changeAutomatic = remember(scope, id, accountId, error, busy, automatic) {
        { isEnabled: Boolean ->
            val user = accountId.value
            if (user != null) {
                busy.value = true
                scope.launch {
                    try {
                        calendarPublicationPreferences.set(user, id, isEnabled)
                        automatic.value = isEnabled
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        error.value = cause.safeUiError()
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    }
    // The confirm button exists only once a target is loaded. In prepare mode a successful publish
    // closes the dialog; otherwise the target is reloaded so it reflects the new publication
    // before management opens.
    AlertDialog(
        onDismissRequest = closeSharing,
        confirmButton = { if (currentTarget != null) TextButton(onClick = {
            busy.value = true
            error.value = null
            scope.launch {
                try {
                    publish(currentTarget)
                    if (prepareOnly) {
                        onClose()
                    } else {
                        target.value = controller.calendarPublicationTarget(id, deviceScoped)
                        manage.value = true
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    error.value = cause.safeUiError()
                } finally {
                    busy.value = false
                }
            }
        }, enabled = !busy.value) { Text(if (busy.value) tr("team_calendar.publishing") else if (prepareOnly) tr("team_calendar.provide") else tr("team_calendar.publish_now")) } },
        dismissButton = { TextButton(onClick = closeAfterPublication, enabled = !busy.value) { Text(tr("ui.close")) } },
        title = { Text(tr("team_calendar.sharing_title", "name" to name)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The sign-in text shows only when no session was found and no error occurred; after a
            // load error the publication text appears along with the error line.
            Text(
                if (accountId.value == null && error.value == null)
                    tr("team_calendar.sign_in") else tr("team_calendar.publication_window"),
            )
            if (currentTarget != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tr("team_calendar.publication_automatic"), modifier = Modifier.weight(1f))
                    Switch(
                        checked = automatic.value,
                        onCheckedChange = changeAutomatic,
                        enabled = !busy.value,
                    )
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
    )
}
