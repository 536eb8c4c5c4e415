/*
 * Runs the caller's edit of the current version review. An ordinary failure becomes localized text
 * in error, and cancellation is rethrown untouched. The loading flag is cleared in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationVersionReview
import java.util.concurrent.CancellationException

internal suspend fun editCurrentVersionReview(
    onEditCurrent: suspend (CalendarMutationVersionReview) -> Unit,
    value: CalendarMutationVersionReview,
    i18n: MorgaI18n,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        onEditCurrent(value)
    } catch (cause: CancellationException) {
        throw cause
    } catch (failed: Exception) {
        error.value = calendarVersionFailureText(failed, i18n)
    } finally {
        loading.value = false
    }
}
