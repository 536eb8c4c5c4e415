/*
 * Carries the set of live message UIDs together with loaded message contents keyed by string.
 */
package de.teltedex.caldavmail.domain

data class MessageCacheSyncResult(
    val liveMessageUids: Set<String>,
    val loadedMessages: Map<String, LoadedMessageContent>,
)
