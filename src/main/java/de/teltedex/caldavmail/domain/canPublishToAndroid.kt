package de.teltedex.caldavmail.domain

/** Books without a source that are not read-only publications and not the collected-addresses book. */
fun AddressBook.canPublishToAndroid(): Boolean =
    source == null && !readOnlyPublication && id != "collected-mail-addresses"

/** Plain-call form used by the publishing and the settings lists. */
@JvmName("canPublishBookToAndroid")
fun canPublishToAndroid(book: AddressBook): Boolean = book.canPublishToAndroid()
