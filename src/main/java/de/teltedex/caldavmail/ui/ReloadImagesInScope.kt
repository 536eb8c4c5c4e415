/*
 * Reloads a message with remote images allowed, optionally trusting the whole sender first. Base
 * content comes from the offline cache, falling back to what the reader already holds. If neither
 * exists or the HTML is blank, the full message is fetched with remote images; otherwise only the
 * images of the existing content are loaded. The result is always saved to the cache, but reader
 * state changes only while the scope is active and the reader identity is unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend inline fun reloadImagesInScope(
    trustSender: Boolean,
    offlineCache: OfflineCache,
    imageAccount: AccountDraft,
    imageSender: String,
    readerIdentity: Any,
    onImageSenderTrusted: (String) -> Unit,
    folderId: String,
    mail: PreviewMail,
    additionalDomain: String?,
    messageContentReader: AccountMessageContentReader,
    scope: CoroutineScope,
    onContentAvailable: (String, LoadedMessageContent) -> Unit,
    onImageAccessAvailable: (String, Boolean) -> Unit,
    desktop: Boolean,
    onImagesReloaded: (String) -> Unit,
    crossinline currentReaderIdentity: () -> Any?,
    crossinline writeImageSenderTrusted: (Boolean) -> Unit,
    crossinline readContent: () -> LoadedMessageContent?,
    crossinline readKnownImageProviders: () -> Set<String>,
    crossinline writeContent: (LoadedMessageContent) -> Unit,
    crossinline writeImageUpdateFinished: (Boolean) -> Unit,
    crossinline readImageUpdateVersion: () -> Int,
    crossinline writeImageUpdateVersion: (Int) -> Unit,
    crossinline writeLoadExternalImages: (Boolean) -> Unit,
    crossinline readImageReloadRevision: () -> Int,
    crossinline writeImageReloadRevision: (Int) -> Unit,
    noinline refreshedRemoteImages: suspend (LoadedMessageContent) -> Unit,
    noinline refreshedRemoteImagesFull: suspend (LoadedMessageContent) -> Unit,
) {
    // Sender trust is written to the cache even if the reader has moved on; only the UI flag
    // depends on the identity check.
    if (trustSender) {
        offlineCache.trustImageSender(imageAccount, imageSender)
        if (currentReaderIdentity() === readerIdentity) {
            writeImageSenderTrusted(true)
            onImageSenderTrusted(imageSender)
        }
    }
    val current = offlineCache.loadMessage(imageAccount, folderId, mail.id, mail.uidValidity) ?: readContent()
    // Null content or blank HTML cannot have its images filled in, so the message is fetched again
    // in full.
    val refreshed = if (current == null || current.html.isBlank()) {
        // Approved domains merge the domains already loaded explicitly in the HTML, the known
        // providers and the extra domain when it is not null.
        val approvedDomains = explicitlyLoadedImageDomains(current?.html ?: "") + readKnownImageProviders() + listOfNotNull(additionalDomain)
        messageContentReader.loadWithRemoteImages(
            imageAccount,
            folderId,
            mail.id,
            true,
            approvedDomains,
            mail.uidValidity,
        ) { refreshedRemoteImagesFull(it) }
    } else {
        val approvedDomains = explicitlyLoadedImageDomains(current.html) + readKnownImageProviders() + listOfNotNull(additionalDomain)
        messageContentReader.loadRemoteImages(
            current,
            true,
            approvedDomains,
            refreshedRemoteImages,
        )
    }
    offlineCache.saveMessage(imageAccount, folderId, mail.id, refreshed, mail.uidValidity)
    // A one-off load is recorded per message; a trusted sender already covers later messages.
    if (!trustSender) offlineCache.markMessageImagesLoaded(imageAccount, folderId, mail.id, mail.uidValidity)
    // Throws if the scope was cancelled, so the refreshed content stays cached but no reader state
    // is written.
    scope.ensureActive()
    // Only update the UI state while the reader still shows the same message.
    if (currentReaderIdentity() === readerIdentity) {
        writeContent(refreshed)
        writeImageUpdateFinished(true)
        writeImageUpdateVersion(readImageUpdateVersion() + 1)
        onContentAvailable(mail.id, refreshed)
        onImageAccessAvailable(mail.id, true)
        writeLoadExternalImages(true)
        // The reload revision is raised only on desktop or for mail carrying an invitation; other
        // cases rely on the content and version updates above.
        if (desktop || refreshed.invitation != null) {
            writeImageReloadRevision(readImageReloadRevision() + 1)
            onImagesReloaded(mail.id)
        }
    }
}
