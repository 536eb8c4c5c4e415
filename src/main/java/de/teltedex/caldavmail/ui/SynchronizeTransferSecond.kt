/*
 * Wraps synchronizeTransfer as a suspend (repository, address book) function, binding the
 * subscription flag and cloud controller at construction so each call passes only the remaining
 * two arguments.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.MorgaCloudController

private class SynchronizeTransferSecond(
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController
) : suspend (AddressBookRepository, AddressBook) -> Unit {
  override suspend operator fun invoke(
    repository: AddressBookRepository,
    addressBook: AddressBook
  ) =
      synchronizeTransfer(hasSubscription, cloud, repository, addressBook)
}
