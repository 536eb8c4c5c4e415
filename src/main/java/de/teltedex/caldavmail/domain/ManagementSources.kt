/*
 * Builds the list of contact sources to manage from a built-in phone source, the account sources
 * and, on Android 12 and newer, the SIM sources, with one entry per key.
 */
package de.teltedex.caldavmail.domain

import android.accounts.AccountManager
import android.os.Build

internal fun managementSourcesIo(): List<DeviceContactSource> {
    val context = AndroidStorageEnvironment.applicationContext()
    val resolver = context.contentResolver
    // A SecurityException yields no account sources instead of failing the whole list.
    val sources = try {
        readContactSources(resolver, AccountManager.get(context))
            .values
            .flatten()
            .map { it.value }
    } catch (_: SecurityException) {
        emptyList()
    }
    val simSources = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
            readSimSources(resolver)
        } catch (_: SecurityException) {
            emptyList()
        }
    } else {
        emptyList()
    }
    // For each key the first entry that can create wins, otherwise the first entry. For example,
    // [a cannot, b can] keeps b.
    return (listOf(DeviceContactSource("phone", "")) + sources + simSources)
        .groupBy { it.key }
        .map { (_, values) -> values.firstOrNull { it.canCreate } ?: values.first() }
}
