/*
 * Copies a note page's content to the clipboard and reports the outcome through state: copied on
 * success, or a localized message in error on failure.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument

import java.util.concurrent.CancellationException

private class CopyPageTask(
    private val page: NoteDocument,
    private val imageLabel: String,
    private val i18n: MorgaI18n,
    private val clipboardSource: NotesClipboardSource,
    private val copied: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val copying: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // The HTML export is passed as a lambda, so copyNotesPageContent decides whether and
            // when it runs.
            copyNotesPageContent(page, imageLabel, { clipboardSource.tryExportHtml(imageLabel) })
            copied.value = true
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = i18n.text("notes.copy_failed") }
        finally { copying.value = false }
    }
}
