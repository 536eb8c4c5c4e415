/*
 * A WorkManager coroutine worker that runs scheduled mail sync, one self-renewing unique work
 * chain per account. Without a per-account work name in its input it only enqueues a chain for
 * each account with scheduled mail sync. With one, it finds the matching account, refreshes its
 * inbox, appends the chain's next execution, then runs a scheduled-only calendar sync. The local
 * current() re-reads the account store, so later steps stop once the account is removed or its
 * work name changes.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailBackgroundSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        initializeSecureStorage(context)
        val workManager = WorkManager.getInstance(context)
        val diagnostics = defaultDiagnosticService()
        return try {
            val accounts = defaultAccountStore().list()
            val mailAccounts = accounts.filter(AccountDraft::hasScheduledMailSync)
            val workName = inputData.getString("mail-account-work-name")
            // A missing work name also lands here, because null compared with true is not equal.
            if (workName?.startsWith("morga-mail-account-sync:v2:") != true) {
                // Not a per-account run: make sure every mail account has its own work chain.
                mailAccounts.forEach { account ->
                    val name = account.mailSyncWorkName()
                    // KEEP leaves an existing chain alone, so repeated dispatcher runs never start
                    // a second chain for the same account.
                    workManager.enqueueUniqueWork(
                        name,
                        ExistingWorkPolicy.KEEP,
                        mailSyncRequest(name, account),
                    ).result.await()
                }
                return Result.success()
            }
            // If no eligible account matches, the run succeeds without appending, so this chain
            // ends.
            val account = mailAccounts.firstOrNull { it.mailSyncWorkName() == workName }
                ?: return Result.success()
            // Each call reloads the store and returns null when the account is gone or now maps to
            // another work name.
            suspend fun current(): AccountDraft? =
                currentAccountForInboxRefresh(account, defaultAccountStore().list())
                    ?.takeIf { it.mailSyncWorkName() == workName }

            val inboxFailed = try {
                refreshAndroidBackgroundInbox(account, ::current)
                diagnostics.info("mail.worker.inbox.complete", "attempt=$runAttemptCount")
                false
            } catch (error: CancellationException) {
                // Cancellation is rethrown rather than treated as an inbox failure, so a stopped
                // worker is not logged or retried here.
                throw error
            } catch (error: Exception) {
                diagnostics.warning(
                    "mail.worker.inbox.failed",
                    "attempt=$runAttemptCount type=${error::class.simpleName}",
                )
                true
            }
            // When the inbox fails but no retry is allowed for this attempt count, the run goes on
            // and the chain still continues.
            if (inboxFailed && shouldRetryMailBackgroundSync(runAttemptCount)) {
                return Result.retry()
            }
            // Append the next execution of this chain before the calendar
            // refresh when no other unfinished execution is pending.
            val chain = withContext(Dispatchers.IO) {
                // get() blocks on the future, hence the IO dispatcher.
                workManager.getWorkInfosForUniqueWork(workName).get()
            }
            val nextExecutionMissing = chain.none {
                // This run's own entry is excluded: if the chain holds only this running work,
                // none() is true and the next run is appended.
                it.id != id && !it.state.isFinished
            }
            if (nextExecutionMissing && current() != null) {
                // APPEND_OR_REPLACE queues behind this running work, or starts a fresh chain if
                // earlier entries failed or were cancelled.
                workManager.enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    mailSyncRequest(workName, account),
                ).result.await()
            }
            try {
                // Reload the stored accounts so the calendar sync uses the current state.
                val latestAccounts = defaultAccountStore().list()
                val latest = currentAccountForInboxRefresh(
                    account,
                    latestAccounts,
                )?.takeIf { it.mailSyncWorkName() == workName }
                if (latest != null) {
                    defaultCalendarMailMonitor().synchronize(
                        accounts = latestAccounts,
                        preferences = defaultPreferencesStore().load(),
                        mailAccountKey = latest.accountKey(),
                        scheduledOnly = true,
                    ) {
                        // The predicate stays true only while the stored account keeps the same
                        // email, compared ignoring case; a null current() gives false.
                        current()?.emailAddress.equals(latest.emailAddress, true)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A calendar failure is only logged, and the run still succeeds.
                diagnostics.warning(
                    "mail.worker.calendar.failed",
                    "type=${error::class.simpleName}",
                )
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.warning(
                "mail.worker.schedule.failed",
                "attempt=$runAttemptCount type=${error::class.simpleName}",
            )
            // Failures outside both inner blocks, such as reading accounts or enqueueing, retry
            // the whole run.
            Result.retry()
        }
    }
}
