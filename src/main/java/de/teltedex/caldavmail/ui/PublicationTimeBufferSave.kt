/*
 * Saves the edited time-buffer draft and closes the dialog, turning failures into a UI error
 * message. The saving flag is cleared on every exit path, including cancellation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import java.util.concurrent.CancellationException

internal class PublicationTimeBufferSave(
    private val onSave: suspend (CalendarEventTimeBuffers?) -> Unit,
    private val onDismiss: () -> Unit,
    private val draftState: MutableState<CalendarEventTimeBuffers>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val draft = draftState.value
            // Default buffers are saved as null.
            val bufferToSave = draft.takeUnless { it == CalendarEventTimeBuffers() }
            onSave(bufferToSave)
            // Reached only after onSave returns normally, so a failed save leaves the dialog open
            // with errorState set.
            onDismiss()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            errorState.value = exception.safeUiError()
        } finally {
            savingState.value = false
        }
    }
}
