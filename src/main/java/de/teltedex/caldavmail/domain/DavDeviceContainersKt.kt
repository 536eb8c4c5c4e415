/*
 * Derives the device account name of a binding and the account type of each kind.
 */
package de.teltedex.caldavmail.domain

/**
 * Calls validate before reading the name.
 */
fun DavDeviceBinding.nativeAccountName(): String {
    validate()
    return nativeAccountName
}

val DavDeviceKind.nativeAccountType: String
    get() = when (this) {
        DavDeviceKind.CALENDAR -> DAV_DEVICE_CALENDAR_ACCOUNT_TYPE
        DavDeviceKind.ADDRESS_BOOK -> DAV_DEVICE_CONTACT_ACCOUNT_TYPE
    }
