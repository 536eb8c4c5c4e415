package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs a contact-source action unless one is already running, then reloads the books.
// On failure the error is shown and a reload is still attempted.
internal fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    device: DeviceAddressBook?,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
    action: suspend () -> Unit,
) {
    if (busy.value) return
    // Set before launching, so a second tap returns at once.
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            action()
            reload(device, books, assignments, sources)
        } catch (ex: CancellationException) {
            // Rethrown so a cancelled scope ends the job instead of being shown as an error.
            throw ex
        } catch (ex: Exception) {
            // Messages starting with "contacts." are text keys, such as the one checkAccount
            // throws, so they are translated directly.
            error.value = ex.message?.takeIf { it.startsWith("contacts.") }?.let(i18n::text)
                ?: contactSyncError(ex, i18n)
            // A failing reload here is ignored; only cancellation is passed on.
            runCatching { reload(device, books, assignments, sources) }
                .exceptionOrNull()
                ?.let { if (it is CancellationException) throw it }
        } finally {
            // Cleared even on cancellation, so actions stay enabled.
            busy.value = false
        }
    }
}
