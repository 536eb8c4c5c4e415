package de.teltedex.caldavmail.domain

// The binding is not consulted; the seed always comes from the freshly revalidated identity.
internal suspend fun DavDeviceCalendarIdentity.mailboxAddressesAfterRevalidation(
    binding: DavDeviceBinding,
): Set<String> {
    // If revalidate throws, the exception propagates and no addresses are returned.
    revalidate()
    return mailboxAddresses
}
