package de.teltedex.caldavmail.domain

/**
 * Whether background work polls this account: mail accounts with a positive interval. The
 * foreground monitor polls such accounts too when the server offers no IDLE.
 */
fun AccountDraft.hasScheduledMailSync(): Boolean =
    supportsMail() && normalizeSyncIntervalMinutes(mailSyncIntervalMinutes) > 0

/** Plain-call form. */
@JvmName("hasScheduledMailSyncOf")
fun hasScheduledMailSync(account: AccountDraft): Boolean = account.hasScheduledMailSync()
