/*
 * Marks one image domain as a trusted provider for a sender in the offline cache, then reads the
 * sender's full trusted set back. The new set and a reload are pushed to reader state only if the
 * reader still holds the same identity object. Errors become command feedback, and the pending
 * image action is cleared on every outcome.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.OfflineCache
import java.util.concurrent.CancellationException

private suspend inline fun applyImageProviderTrust(
    offlineCache: OfflineCache,
    imageAccount: AccountDraft,
    imageSender: String,
    domain: String,
    readerIdentity: Any,
    onKnownImageProviders: (String, Set<String>) -> Unit,
    onImagesReloaded: (String) -> Unit,
    mail: PreviewMail,
    crossinline currentReaderIdentity: () -> Any?,
    crossinline writeKnownImageProviders: (Set<String>) -> Unit,
    crossinline readImageReloadRevision: () -> Int,
    crossinline writeImageReloadRevision: (Int) -> Unit,
    crossinline writeImageAction: (ReaderImageAction?) -> Unit,
    crossinline writeCommandFeedback: (String?) -> Unit,
) {
    try {
        offlineCache.trustImageProvider(imageAccount, imageSender, domain)
        val updated = offlineCache.trustedImageProviders(imageAccount, imageSender)
        // Reference equality against the captured identity, so a reader that switched messages
        // while the cache calls ran keeps its own state.
        if (currentReaderIdentity() === readerIdentity) {
            writeKnownImageProviders(updated)
            onKnownImageProviders(imageSender, updated)
            // Raising the revision by one, for example from 3 to 4, is what makes images render
            // again with the new providers.
            writeImageReloadRevision(readImageReloadRevision() + 1)
            onImagesReloaded(mail.id)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of being shown to the user as
        // an error.
        throw cancellation
    } catch (error: Exception) {
        writeCommandFeedback(safeUiError(error))
    } finally {
        // Runs after success, error and cancellation alike, so the image action never stays
        // pending.
        writeImageAction(null)
    }
}
