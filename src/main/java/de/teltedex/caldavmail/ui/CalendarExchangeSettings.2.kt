/*
 * Wraps the Compose state holders of the calendar exchange settings screen in small getter and
 * setter functions, so callers pass the holder itself instead of reading delegated properties.
 * runExchange is the entry point for any exchange action: it claims the shared busy flag, clears
 * old messages, launches the action in the given scope and turns failures into error text.
 * synchronizeImportedEvents is meant to run inside such an action and clears the pending sync flag
 * once the cloud sync returns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarMailImportChanged
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State read and write helpers for the calendar exchange settings screen.

private fun currentRevision(revisionDelegate: State<Long>): Long = revisionDelegate.value

private fun sources(sourcesDelegate: MutableState<List<CalendarFileSource>>): List<CalendarFileSource> =
    sourcesDelegate.value

private fun setSources(sourcesDelegate: MutableState<List<CalendarFileSource>>, value: List<CalendarFileSource>) {
    sourcesDelegate.value = value
}

private fun selectedId(selectedIdDelegate: MutableState<String?>): String? = selectedIdDelegate.value

private fun setSelectedId(selectedIdDelegate: MutableState<String?>, value: String?) {
    selectedIdDelegate.value = value
}

private fun choosing(chooseDelegate: MutableState<Boolean>): Boolean = chooseDelegate.value

private fun busy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun setBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun status(statusDelegate: MutableState<String?>): String? = statusDelegate.value

internal fun setStatus(statusDelegate: MutableState<String?>, value: String?) {
    statusDelegate.value = value
}

private fun error(errorDelegate: MutableState<String?>): String? = errorDelegate.value

internal fun setError(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

private fun sourceError(sourceErrorDelegate: MutableState<String?>): String? = sourceErrorDelegate.value

private fun setSourceError(sourceErrorDelegate: MutableState<String?>, value: String?) {
    sourceErrorDelegate.value = value
}

private fun loadingSources(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun setLoadingSources(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

/**
 * Uses intValue so the primitive int state is read without boxing.
 */
private fun reloadSources(reloadDelegate: MutableIntState): Int = reloadDelegate.intValue

private fun setReloadSources(reloadDelegate: MutableIntState, value: Int) {
    reloadDelegate.intValue = value
}

private fun syncPending(syncPendingDelegate: MutableState<Boolean>): Boolean = syncPendingDelegate.value

private fun setSyncPending(syncPendingDelegate: MutableState<Boolean>, value: Boolean) {
    syncPendingDelegate.value = value
}

private fun replacement(replacementDelegate: MutableState<CalendarFileReplacement?>): CalendarFileReplacement? =
    replacementDelegate.value

private fun setReplacement(
    replacementDelegate: MutableState<CalendarFileReplacement?>,
    value: CalendarFileReplacement?
) {
    replacementDelegate.value = value
}

// Runs the action unless another exchange is still busy; failures other than
// cancellation are shown as error text.
internal fun runExchange(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String?>,
    syncPendingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    i18n: MorgaI18n,
    retrySync: Boolean = false,
    action: suspend () -> Unit
) {
    // A call made while an earlier exchange is still running returns at once, and its action is
    // dropped rather than queued.
    if (busy(busyDelegate)) return
    setBusy(busyDelegate, true)
    // A retry keeps the previous status text and pending sync flag, so they stay visible while the
    // sync is tried again; a fresh exchange starts from a cleared status.
    if (!retrySync) {
        setStatus(statusDelegate, null)
        setSyncPending(syncPendingDelegate, false)
    }
    // The error is cleared in both cases, so an old message is not left showing beside the new
    // run.
    setError(errorDelegate, null)
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still ends the job instead of showing up as
            // an error message.
            throw e
        } catch (e: Exception) {
            // An import-changed failure gets a fixed translated message, and every other exception
            // goes through safeUiError.
            if (e is CalendarMailImportChanged) {
                setError(errorDelegate, i18n.text("invitation.import_changed"))
            } else {
                setError(errorDelegate, safeUiError(e))
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag is released and
            // later exchanges can start.
            setBusy(busyDelegate, false)
        }
    }
}

internal suspend fun synchronizeImportedEvents(
    store: CalendarEventStore,
    syncPendingDelegate: MutableState<Boolean>
) {
    defaultMorgaCloudController().synchronizeCalendarEvents(store, true)
    // Reached only when the sync call returns without throwing; on failure the pending flag keeps
    // its value, and inside runExchange the exception becomes error text.
    setSyncPending(syncPendingDelegate, false)
}
