/*
 * Hands the device-book sync callback, repository, binding and gateway unchanged to runOwned, and
 * returns runOwned's Boolean as its own result.
 */
package de.teltedex.caldavmail.domain

internal suspend fun synchronizeRefreshedSource(
    synchronizeDeviceBook: suspend (
        AddressBookRepository,
        DavDeviceBinding,
        AddressBookGateway
    ) -> Boolean,
    repository: AddressBookRepository,
    owner: DavDeviceBinding,
    gateway: AddressBookGateway
): Boolean = runOwned(synchronizeDeviceBook, repository, owner, gateway)
