/*
 * Immutable data for a message reader header: subject, sender, time, avatar and optional
 * recipient, plus optional image-action labels, provider and address lists, contact labels and
 * in-progress image action state, all defaulting to null or empty.
 */
package de.teltedex.caldavmail.ui

/**
 * Callers derive changed headers through copy, so existing labels survive unless replaced.
 */
data class PlatformHtmlMessageHeader(
    val subject: String,
    val sender: String,
    val time: String,
    val recipient: String?,
    val avatar: String,
    val externalImagesBlockedLabel: String? = null,
    val loadImagesLabel: String? = null,
    val trustSenderLabel: String? = null,
    val moreContentLabel: String? = null,
    val additionalImageProviders: List<RemoteImageProvider> = emptyList(),
    val rememberImageProviderActions: Map<String, String> = emptyMap(),
    val addressRows: List<ReaderAddressRow> = emptyList(),
    val senderMailbox: ReaderMailbox? = null,
    val composeAddressLabel: String? = null,
    val addContactLabel: String? = null,
    val imageActionProgress: ReaderImageActionProgress? = null
)
