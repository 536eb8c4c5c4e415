/*
 * Adds the recipients of a sent draft to a named address book, but only when the collect
 * preference is stored as "true". recipientsToCollect parses to, cc and bcc, then drops blank
 * addresses and the sender's own address, compared case-insensitively.
 */
package de.teltedex.caldavmail.domain

internal const val COLLECTED_MAIL_BOOK_ID = "collected-mail-addresses"
internal const val COLLECT_MAIL_ADDRESSES_PREFERENCE = "collect-mail-addresses"

internal fun recipientsToCollect(draft: MailDraft, ownAddress: String): List<MailRecipient> =
    listOf(draft.to, draft.cc, draft.bcc).flatMap(::parseOutgoingRecipients).filter { it.address.isNotBlank() && !it.address.equals(ownAddress, true) }

internal suspend fun collectSentMailAddresses(account: AccountDraft, draft: MailDraft) {
    if (defaultPreferencesStore().loadUiValue(COLLECT_MAIL_ADDRESSES_PREFERENCE) != "true") return
    // ifEmpty returns early, so no address book is touched when no recipient remains.
    val recipients = recipientsToCollect(draft, account.emailAddress).ifEmpty { return }
    val bookName = if (defaultLanguageStore().load() == MorgaLanguage.GERMAN) "Gesammelte Adressen" else "Collected Addresses"
    defaultAddressBookRepository().collectMailRecipients(bookName, recipients)
}
