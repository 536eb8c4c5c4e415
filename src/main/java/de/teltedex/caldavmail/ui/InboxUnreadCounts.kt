package de.teltedex.caldavmail.ui

/**
 * Unread counts shown beside an inbox: its own, plus those of accounts that show their unread mail
 * in other inboxes too (AccountDraft.showUnreadInOtherInboxes), so one glance covers them all.
 */
data class InboxUnreadCounts(
    val own: Int,
    val others: Int = 0,
)
