package de.teltedex.caldavmail.domain

/**
 * Adds the recipients whose address the collected-addresses book does not hold yet, creating the
 * book under [bookName] on first use, so every sent-to address is suggested once and never twice.
 */
internal suspend fun AddressBookRepository.collectMailRecipients(bookName: String, recipients: List<MailRecipient>) {
    val book = books().firstOrNull { it.id == COLLECTED_MAIL_BOOK_ID } ?: run {
        store.edit("contact.addressbook", COLLECTED_MAIL_BOOK_ID, CollectionFields.encode("book-v1", bookName))
        books().single { it.id == COLLECTED_MAIL_BOOK_ID }
    }
    val known = contacts(book.id).flatMap { it.card.values("EMAIL") }.map { it.lowercase() }.toMutableSet()
    recipients.filter { known.add(it.address.lowercase()) }.forEach { recipient ->
        save(book, null, VCardDocument.create(recipient.name.ifBlank { recipient.address }, recipient.address), null)
    }
}
