/*
 * Provides an Android sync adapter whose every run, whatever the account, authority or extras,
 * synchronizes the address books through the domain layer. A failure is logged by exception class
 * only and counted as an I/O error in the sync result.
 */
package de.teltedex.caldavmail

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.synchronizeAndroidAddressBooks
import kotlinx.coroutines.runBlocking

class MorgaContactsSyncService : Service() {
    /**
     * Built on first bind, so secure storage is initialized before the adapter exists and before
     * any sync call reaches the domain layer.
     */
    private val adapter by lazy {
        initializeSecureStorage(applicationContext)
        object : AbstractThreadedSyncAdapter(applicationContext, true) {
            override fun onPerformSync(
                account: Account,
                extras: Bundle,
                authority: String,
                provider: ContentProviderClient,
                syncResult: SyncResult,
            ) {
                try {
                    // Blocks the adapter's sync thread until synchronization finishes.
                    runBlocking { synchronizeAndroidAddressBooks() }
                } catch (error: Exception) {
                    Log.w(
                        "MOrgaContacts",
                        "Contact synchronization deferred (${error.javaClass.simpleName})",
                    )
                    // Marks the run as an I/O failure, so the framework does not report it as a
                    // success.
                    syncResult.stats.numIoExceptions += 1
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = adapter.syncAdapterBinder
}
