/*
 * Saves when the window closes: first the open editor through the optional saveOpenEditor hook,
 * then flushNotes, which runs only if the editor save succeeded; any failure other than
 * cancellation yields false.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.flushNotes
import kotlinx.coroutines.CancellationException

class NotesWindowClose {
    internal var saveOpenEditor: (suspend () -> Boolean)? = null

    internal suspend fun saveActiveEditor(): Boolean {
        // No registered editor counts as success.
        val editor = saveOpenEditor ?: return true
        return try {
            editor()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    suspend fun save(): Boolean = try {
        saveActiveEditor() && flushNotes()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }
}
