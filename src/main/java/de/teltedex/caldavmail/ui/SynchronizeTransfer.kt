package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Brings a transfer's target book to its server before the copies are confirmed there: a CardDAV
 * book reads its collection back, a cloud book is sent while its account is still signed in.
 * [hasSubscription] is the plan the transfer started under; the book itself decides what is
 * writable, so it is not checked again here.
 */
internal suspend fun synchronizeTransfer(
    @Suppress("UNUSED_PARAMETER") hasSubscription: Boolean,
    cloud: MorgaCloudController,
    repository: AddressBookRepository,
    book: AddressBook,
) {
    checkAccount(cloud, BookSelection(repository, book))
    if (book.source != null) repository.refresh(book)
    if (book.synchronized) cloud.synchronizeAddressBooks(repository)
}
