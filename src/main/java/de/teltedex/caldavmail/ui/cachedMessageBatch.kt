/*
 * Loads the cached body of one preview mail and decides whether it may load remote content. It
 * returns null whenever a condition fails, so the caller can skip that candidate.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache

private suspend fun cachedMessageBatch(
    candidate: PreviewMail,
    offlineCache: OfflineCache,
    activeAccount: AccountDraft,
    trustedSenders: Set<String>,
    approvedUids: Map<Pair<String, Long>, Set<String>>,
    preloadedContents: MutableState<Map<String, LoadedMessageContent>>,
): Triple<String, LoadedMessageContent, Boolean>? {
    // A preview without a mailbox id cannot be looked up in the cache.
    val mailboxId = candidate.mailboxId ?: return null
    // Only header-only previews that are not preloaded yet are read from the cache.
    if (!candidate.headerOnly || preloadedContents.value.containsKey(candidate.id)) return null
    val cached = offlineCache.loadMessage(
        activeAccount,
        mailboxId,
        candidate.id,
        candidate.uidValidity,
    ) ?: return null
    // Remote content is allowed if the normalized sender is trusted, or if this id was approved
    // under the same mailbox and uidValidity key.
    val allowRemote = normalizeEmailAddress(candidate.senderAddress) in trustedSenders ||
        candidate.id in approvedUids[mailboxId to candidate.uidValidity].orEmpty()
    return Triple(candidate.id, cached, allowRemote)
}
