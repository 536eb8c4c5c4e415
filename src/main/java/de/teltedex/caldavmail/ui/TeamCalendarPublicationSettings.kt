/*
 * Two suspend helpers run a calendar-sharing step and report the outcome through Compose
 * MutableState holders. Each rethrows CancellationException so coroutine cancellation still
 * propagates. Any other exception becomes the error text via safeUiError, and busy is reset in
 * finally whatever happens.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import java.util.concurrent.CancellationException

/**
 * The flag is mirrored into automatic only after the preference write succeeds, so a failed write
 * leaves the old value shown.
 */
suspend private fun setSharingEnabled(user: String, id: String, enabled: Boolean, automatic: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>) { try { calendarPublicationPreferences.set(user, id, enabled); automatic.value = enabled } catch (error2: CancellationException) { throw error2 } catch (exception: Exception) { error.value = exception.safeUiError() } finally { busy.value = false } }

// Publishes the source, then either stores the sharing preference and closes, or loads the target for managing it.
suspend private fun publishCalendarSource(prepareOnly: Boolean, id: String, onClose: () -> Unit, controller: MorgaCloudController, deviceScoped: Boolean, accounts: List<AccountDraft>, reader: AccountCalendarEventReader, store: CalendarEventStore, gateway: DeviceCalendarGateway, includeDevice: Boolean, name: String, publication: CalendarPublicationTarget?, onSharingChanged: () -> Unit, accountId: MutableState<String?>, hasPublication: MutableState<Boolean>, target: MutableState<CalendarPublicationTarget?>, manage: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>) { try {
    // If publish throws, neither branch below runs; only error and busy change.
    publish(accounts, reader, store, gateway, includeDevice, id, controller, name, deviceScoped, publication, onSharingChanged, accountId, hasPublication)
    // requireNotNull throws when accountId is still null, and the generic catch turns that into a
    // UI error, so onClose is skipped.
    if (prepareOnly) { calendarPublicationPreferences.set(requireNotNull(accountId.value), id, true); onClose() } else {
        // If fetching the target throws, manage stays false.
        target.value = controller.calendarPublicationTarget(id, deviceScoped)
        manage.value = true
    }
} catch (error2: CancellationException) { throw error2 } catch (exception: Exception) { error.value = exception.safeUiError() } finally { busy.value = false } }
