package de.teltedex.caldavmail.domain

import android.accounts.Account
import android.net.Uri

internal fun deviceBookPublishing(): DeviceBookPublishing = AndroidBookPublishing

suspend fun synchronizeAndroidAddressBooks() {
    AndroidBookPublishing.synchronize()
}

internal fun Uri.accountUri(account: Account): Uri =
    buildUpon()
        .appendQueryParameter("caller_is_syncadapter", "true")
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .build()
