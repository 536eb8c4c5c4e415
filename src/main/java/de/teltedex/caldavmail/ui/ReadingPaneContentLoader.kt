/*
 * Opens one message in the reader and decides whether the cached copy is enough or an online fetch
 * is needed. It reads the cached body, the sender's image trust and the known image providers,
 * then publishes them to the Compose states passed in. If the cache is incomplete, not renderable
 * or missing remote images, it fetches either the full message or only the images. Progress is
 * streamed to the UI context and the result is saved to the offline cache. Before each write to
 * reader state, it checks that the reader still shows the same message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.hasRemoteImageAccess
import de.teltedex.caldavmail.domain.needsCalendarReparse

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Most constructor states are read and written through the delegated properties below.
 * autoImageProgress and imageProgressClock are mutable holders shared with the caller, so writes
 * made here are visible outside this object.
 */
internal class ReadingPaneContentLoader(
    private val offlineCache: OfflineCache,
    private val account: AccountDraft,
    private val mail: PreviewMail,
    private val preloadedContent: LoadedMessageContent?,
    private val scope: CoroutineScope,
    private val readerIdentity: Any,
    private val onKnownImageProviders: (String, Set<String>) -> Unit,
    private val onImageAccessAvailable: (String, Boolean) -> Unit,
    private val onContentAvailable: (String, LoadedMessageContent) -> Unit,
    private val i18n: MorgaI18n,
    private val messageContentReader: AccountMessageContentReader,
    private val autoImageProgress: Ref.BooleanRef,
    private val desktop: Boolean,
    private val onImagesReloaded: (String) -> Unit,
    contentState: MutableState<LoadedMessageContent?>,
    currentReaderIdentityState: State<Any>,
    imageSenderTrustedState: MutableState<Boolean>,
    knownImageProvidersState: MutableState<Set<String>>,
    loadExternalImagesState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    contentErrorState: MutableState<String>,
    imageActionState: MutableState<ReaderImageAction?>,
    private val readerUiContext: CoroutineContext,
    private val imageProgressClock: Array<TimeMark?>,
    imageUpdateFinishedState: MutableState<Boolean>,
    imageUpdateVersionState: MutableState<Int>,
    cacheWarningState: MutableState<String?>,
    imageReloadRevisionState: MutableState<Int>,
) {
    private var content by contentState
    private val currentReaderIdentity by currentReaderIdentityState
    private var imageSenderTrusted by imageSenderTrustedState
    private var knownImageProviders by knownImageProvidersState
    private var loadExternalImages by loadExternalImagesState
    private var loading by loadingState
    private var contentError by contentErrorState
    private val imageAction by imageActionState
    private var imageUpdateFinished by imageUpdateFinishedState
    private var imageUpdateVersion by imageUpdateVersionState
    private var cacheWarning by cacheWarningState
    private var imageReloadRevision by imageReloadRevisionState

    suspend fun run() {
        // The offline cache takes priority; otherwise the content already in the reader is used,
        // then the preloaded content.
        val cachedContent = offlineCache.loadMessage(account, mail.mailboxId.orEmpty(), mail.id, mail.uidValidity)
            ?: (content ?: preloadedContent)
        val senderAddress = normalizeEmailAddress(mail.senderAddress)
        val trustedSender = offlineCache.trustedImageSenders(account).contains(senderAddress)
        val knownProviders = offlineCache.trustedImageProviders(account, senderAddress)
        val loadedDomains = explicitlyLoadedImageDomains(cachedContent?.html ?: "")
        // True when the cached HTML references a provider the sender already trusts whose domain
        // was not loaded. For example, a known provider missing from loadedDomains gives true.
        // With no cached content it is false.
        val missingKnownProviders = cachedContent?.let { cachedMessage ->
            remoteImageProviders(cachedMessage.html).any { provider ->
                provider.domain in knownProviders && provider.domain !in loadedDomains
            }
        } ?: false
        val imagesAllowed = offlineCache.hasRemoteImageAccess(
            account = account,
            mailboxId = mail.mailboxId.orEmpty(),
            messageUid = mail.id,
            senderTrusted = trustedSender,
            uidValidity = mail.uidValidity,
        )

        // After the suspending cache reads, a cancelled scope throws here, and a reader that has
        // moved on is left untouched.
        scope.ensureActive()
        // The reader may have switched to another message while this one was loading.
        if (currentReaderIdentity !== readerIdentity) return
        imageSenderTrusted = trustedSender
        knownImageProviders = knownProviders
        onKnownImageProviders(senderAddress, knownProviders)
        loadExternalImages = imagesAllowed
        onImageAccessAvailable(mail.id, imagesAllowed)

        var imageOnlyContent: LoadedMessageContent? = null
        if (cachedContent != null) {
            // Cached content is shown at once and the loading flag is cleared, even if a refresh
            // follows.
            content = cachedContent
            onContentAvailable(mail.id, cachedContent)
            loading = false
            // Renderable needs visible text or renderable HTML. Any non-blank HTML must itself
            // render, and its platform resources must be available. For example, a text-only cache
            // whose HTML is non-blank but not renderable fails and forces a full-source fetch.
            val renderableCached = (cachedContent.text.isNotBlank() || emailHtmlHasRenderableContent(cachedContent.html)) &&
                    (cachedContent.html.isBlank() || emailHtmlHasRenderableContent(cachedContent.html)) &&
                    platformHtmlResourcesAvailable(cachedContent.html)
            val needsStructuredInvitationAttachments = cachedContent.needsCalendarReparse() ||
                    cachedContent.headers == null
            val needsFullSource = needsStructuredInvitationAttachments || !renderableCached
            // Images are fetched when a known provider is missing, or when images are allowed and
            // the HTML has remote images but lacks senderRemoteImagePolicyMarker.
            val needsInitialImageFetch = missingKnownProviders ||
                    (imagesAllowed && containsRemoteImages(cachedContent.html) &&
                        !cachedContent.html.contains(senderRemoteImagePolicyMarker))
            val needsOnlineFetch = needsFullSource || needsInitialImageFetch
            // The cache is complete, so the reader keeps the cached content and no network work
            // happens.
            if (!needsOnlineFetch) return
            // Only the remote images are missing, so the cached body can be reused.
            if (!needsFullSource) imageOnlyContent = cachedContent
            // The loading flag is raised again for the fetch that follows.
            loading = true
        }
        // Without a positive uidValidity the message cannot be fetched online. An error is shown
        // only when nothing was cached to display.
        if (mail.uidValidity <= 0L) {
            if (cachedContent == null) {
                contentError = i18n.text("mail.refresh_folder_to_open")
            }
            return
        }
        // Publishes progressively loaded images to the reader on the UI context.
        val imageProgressCallback: suspend (LoadedMessageContent) -> Unit = { progress ->
            withContext(readerUiContext) {
                // Progress is applied only while the same message is open and images are allowed
                // or an image action is pending. It sets autoImageProgress so the final step knows
                // updates were streamed.
                if (currentReaderIdentity === readerIdentity &&
                    (imagesAllowed || imageAction != null)
                ) {
                    autoImageProgress.element = true
                    imageProgressClock[0] = TimeSource.Monotonic.markNow()
                    content = progress
                    loadExternalImages = true
                    loading = false
                    imageUpdateFinished = false
                    imageUpdateVersion += 1
                }
            }
        }
        // A full fetch when the body is incomplete; otherwise only the remote images of the cached
        // body are loaded.
        val updated = if (imageOnlyContent == null) {
            messageContentReader.loadWithRemoteImages(
                account = account,
                mailboxId = mail.mailboxId.orEmpty(),
                messageId = mail.id,
                allowRemoteImages = imagesAllowed,
                allowedImageDomains = loadedDomains + knownProviders,
                uidValidity = mail.uidValidity,
                fetchAttachmentContent = { partialContent ->
                    try {
                        // Partial content is cached as it arrives. Cancellation is rethrown so the
                        // coroutine still stops, and any other failure becomes a warning without
                        // ending the load.
                        offlineCache.saveMessage(account, mail.mailboxId.orEmpty(), mail.id, partialContent, mail.uidValidity)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        cacheWarning = safeUiError(failure)
                    }
                },
                onProgress = imageProgressCallback,
            )
        } else {
            messageContentReader.loadRemoteImages(
                content = imageOnlyContent,
                allowRemoteImages = imagesAllowed,
                allowedImageDomains = loadedDomains + knownProviders,
                onProgress = imageProgressCallback,
            )
        }
        try {
            // A failed save only sets cacheWarning; the fetched content is still shown below.
            offlineCache.saveMessage(account, mail.mailboxId.orEmpty(), mail.id, updated, mail.uidValidity)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            cacheWarning = safeUiError(failure)
        }
        scope.ensureActive()
        // The identity is checked again because the fetch and the save both suspend.
        if (currentReaderIdentity !== readerIdentity) return
        content = updated
        // imageUpdateFinished is raised and the version bumped only when progress was streamed, so
        // listeners see the end of that sequence.
        if (autoImageProgress.element) {
            imageUpdateFinished = true
            imageUpdateVersion += 1
        }
        onContentAvailable(mail.id, updated)
        // A reload is forced for missing known providers when no progress was streamed, on
        // desktop, or when the message has an invitation. For example, streamed progress on a
        // non-desktop message without an invitation skips it.
        if (missingKnownProviders &&
            (!autoImageProgress.element || desktop || updated.invitation != null)
        ) {
            imageReloadRevision += 1
            onImagesReloaded(mail.id)
        }
    }
}
