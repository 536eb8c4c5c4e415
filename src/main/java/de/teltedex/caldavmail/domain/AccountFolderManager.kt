package de.teltedex.caldavmail.domain

/** Executes structural IMAP folder commands for one account. */
interface AccountFolderManager {
    suspend fun execute(account: AccountDraft, request: MailFolderRequest)
}
