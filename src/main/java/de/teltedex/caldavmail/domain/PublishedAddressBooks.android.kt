/*
 * Android side of address-book publishing: it exposes the Android publisher and its sync entry
 * point, plus a helper that scopes contact-provider URIs to an account.
 */
package de.teltedex.caldavmail.domain

import android.accounts.Account
import android.net.Uri

internal fun deviceBookPublishing(): DeviceBookPublishing = AndroidBookPublishing

suspend fun synchronizeAndroidAddressBooks() {
    AndroidBookPublishing.synchronize()
}

/**
 * Adds query parameters that mark the call as coming from a sync adapter and that give the
 * account's name and type.
 */
internal fun accountUri(uri: Uri, account: Account): Uri =
    uri.buildUpon()
        .appendQueryParameter("caller_is_syncadapter", "true")
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .build()
