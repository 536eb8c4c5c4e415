/*
 * Keeps one delayed WorkManager job for each account that has scheduled mail sync, and refreshes
 * an account's inbox in the background. scheduleMailBackgroundSync works out the wanted job names
 * with mailSyncWorkName, cancels unfinished tagged jobs that are no longer wanted, and enqueues
 * the rest. Each request built by mailSyncRequest stores its own name as input data and as a tag,
 * so a later scheduling pass can find it. refreshAndroidBackgroundInbox loads the inbox, then
 * shows a new-mail notice only if the account still exists and has notifications enabled.
 */
package de.teltedex.caldavmail.domain

import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import de.teltedex.caldavmail.ui.defaultMailConnectionIssueNotifier

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This prefix begins with MAIL_ACCOUNT_WORK_TAG plus a colon, so every work name passes the
 * stale-job tag filter in scheduleMailBackgroundSync.
 */
private const val MAIL_ACCOUNT_WORK_PREFIX = "morga-mail-account-sync:v2:"
private const val MAIL_ACCOUNT_WORK_TAG = "morga-mail-account-sync"
/**
 * Input data key under which each request stores its own unique work name.
 */
private const val MAIL_ACCOUNT_WORK_NAME = "mail-account-work-name"
private const val LEGACY_MAIL_SYNC_WORK = "morga-mail-sync"

suspend fun scheduleMailBackgroundSync(accounts: List<AccountDraft>) {
    val context = secureStorageApplicationContext() ?: return
    val workManager = WorkManager.getInstance(context)
    // Keyed by work name, so two accounts with the same key and interval become one entry, and the
    // last one wins.
    val schedules = accounts
        .filter(AccountDraft::hasScheduledMailSync)
        .associateBy(::mailSyncWorkName)

    // Cancel pending per-account work whose name no longer matches a current schedule.
    withContext(Dispatchers.IO) {
        // The blocking get runs on the IO dispatcher. The bare shared tag has no trailing colon,
        // so only per-account name tags can be cancelled.
        workManager
            .getWorkInfosByTag(MAIL_ACCOUNT_WORK_TAG)
            .get()
    }.filter { !it.state.isFinished }
        .flatMap { it.tags }
        .filter { it.startsWith("$MAIL_ACCOUNT_WORK_TAG:") && it !in schedules }
        .toSet()
        .forEach { workName ->
            workManager.cancelUniqueWork(workName).result.await()
        }

    // KEEP leaves a pending job with the same name untouched, so rescheduling does not restart its
    // delay.
    schedules.forEach { (workName, account) ->
        workManager
            .enqueueUniqueWork(
                workName,
                ExistingWorkPolicy.KEEP,
                mailSyncRequest(workName, account),
            ).result
            .await()
    }
    // Runs on every call, after the per-account jobs are enqueued.
    workManager.cancelUniqueWork(LEGACY_MAIL_SYNC_WORK).result.await()
}

// Unique work name: hashed account key plus the normalized sync interval.
internal fun mailSyncWorkName(account: AccountDraft): String {
    // The key is lowercased, so keys that differ only in case hash the same. The name is the
    // prefix, 64 hex characters, a colon, then the minutes, so an interval change gives a new
    // name.
    val digest = MessageDigest
        .getInstance("SHA-256")
        .digest(accountKey(account).lowercase().encodeToByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }
    return "$MAIL_ACCOUNT_WORK_PREFIX$digest:${normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes)}"
}

/** Extension form the worker calls. */
@JvmName("mailSyncWorkNameOf")
internal fun AccountDraft.mailSyncWorkName(): String = mailSyncWorkName(this)

internal fun mailSyncRequest(
    workName: String,
    account: AccountDraft,
): OneTimeWorkRequest {
    // The first run is delayed by one full interval. It needs a connected network and retries with
    // linear 30-second backoff.
    val intervalMinutes = normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes).toLong()
    return OneTimeWorkRequestBuilder<MailBackgroundSyncWorker>()
        .setInitialDelay(intervalMinutes, TimeUnit.MINUTES)
        .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
        .setInputData(
            Data.Builder()
                .putString(MAIL_ACCOUNT_WORK_NAME, workName)
                .build(),
        ).addTag(MAIL_ACCOUNT_WORK_TAG)
        .addTag(workName)
        .setConstraints(
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        ).build()
}

internal suspend fun refreshAndroidBackgroundInbox(
    account: AccountDraft,
    currentAccount: suspend () -> AccountDraft?,
) {
    // A null result ends the call with no notice. The fetch limit is the count of cached inbox
    // messages clamped to 75..500: 40 cached gives 75, 620 gives 500, and no cache gives 75.
    val refresh = refreshInboxWithCacheRetry(
        account = account,
        cache = defaultOfflineCache(),
        canSave = { currentAccount() != null },
        load = { baseline ->
            val fetchLimit = (
                baseline
                    ?.messages
                    ?.count { message ->
                        sameImapFolderPath(message.mailboxId, inboxFolderId(account))
                    }
                    ?.coerceIn(75, 500)
                    ?: 75
            )
            defaultMailboxReader().loadInbox(
                account = account,
                messageLimit = fetchLimit,
                cached = baseline,
            )
        },
    ) ?: return

    // The account is read again after loading, so a removal or a settings change made meanwhile
    // applies.
    val activeAccount = currentAccount() ?: return
    val notificationAccount = activeAccount.takeIf { it.notifyNewMail } ?: return
    // Cancellation is rethrown so the coroutine still stops. Any other failure falls back to
    // German.
    val language = try {
        defaultLanguageStore().load()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        MorgaLanguage.GERMAN
    }
    defaultMailConnectionIssueNotifier().showNewMail(
        account = notificationAccount,
        snapshot = refresh.snapshot,
        messages = refresh.newMessages,
        language = language,
    )
}
