/*
 * Loads a message's content for the reader, preferring the offline cache and fetching from the
 * server only when headers are missing or a thread view needs a Message-ID. A fetched result is
 * cached and published to the reader, except on the early image-related returns. A failed fetch
 * falls back to the cached content when that content has headers.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.hasRemoteImageAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun loadMessageContent(
    offlineCache: OfflineCache,
    account: AccountDraft,
    folderId: String,
    mail: PreviewMail,
    original: LoadedMessageContent,
    includeThread: Boolean,
    messageContentReader: AccountMessageContentReader,
    scope: CoroutineScope,
    readerIdentity: Any?,
    onContentAvailable: (String, LoadedMessageContent) -> Unit,
    knownImageProviders: MutableState<Set<String>>,
    currentReaderIdentity: State<Any?>,
    content: MutableState<LoadedMessageContent?>,
): LoadedMessageContent {
    // A cached copy for this id and UID validity takes precedence over original.
    val current = offlineCache.loadMessage(account, folderId, mail.id, mail.uidValidity) ?: original
    val headersMissing = current.headers == null
    // Example: includeThread true with headers present but messageId null still forces a fetch.
    val needsHeaders = headersMissing || (includeThread && current.headers?.messageId == null)
    if (!needsHeaders) return current
    return try {
        val refreshed = messageContentReader.load(
            account,
            folderId,
            mail.id,
            uidValidity = mail.uidValidity,
        )
        val senderTrusted = offlineCache.trustedImageSenders(account)
            .contains(normalizeEmailAddress(mail.senderAddress))
        // Here, and on the remote image access path below, the fetched content is returned without
        // being cached or published.
        if (knownImageProviders.value.isNotEmpty()) return refreshed
        if (offlineCache.hasRemoteImageAccess(account, folderId, mail.id, senderTrusted, mail.uidValidity)) {
            return refreshed
        }
        offlineCache.saveMessage(account, folderId, mail.id, refreshed, mail.uidValidity)
        // A cancellation during the fetch or save stops here, before any UI state is touched.
        scope.ensureActive()
        // Reference identity check: publish only if the reader still has the identity it had when
        // this load began.
        if (currentReaderIdentity.value === readerIdentity) {
            content.value = refreshed
            onContentAvailable(mail.id, refreshed)
        }
        refreshed
    } catch (cancelled: CancellationException) {
        // Rethrown first so the generic handler below does not swallow cancellation.
        throw cancelled
    } catch (failure: Exception) {
        // Without any headers there is nothing usable to fall back to.
        if (headersMissing) throw failure
        current
    }
}
