/*
 * Runs contact, notes and hosted DAV synchronization in that order, and each step runs even if an
 * earlier one failed. A failure clears the returned result and sets the shared retry flag.
 * Cancellation is rethrown so that stopping the coroutine is not taken for a failure.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun syncCollections(
  retryNeeded: Ref.BooleanRef,
): Boolean {
  var succeeded = true
  try {
    synchronizeContactAddressBooks()
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    succeeded = false
    // This function only ever sets the flag to true and never clears it.
    retryNeeded.element = true
  }
  try {
    synchronizeNotes()
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    succeeded = false
    retryNeeded.element = true
  }
  try {
    val status = defaultMorgaCloudController().synchronizeHostedDavSelected()
    // A null status counts as success. Only listed failed collections mark the run as failed.
    if (status?.failedCollections.orEmpty().isNotEmpty()) {
      succeeded = false
      retryNeeded.element = true
    }
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    succeeded = false
    retryNeeded.element = true
  }
  return succeeded
}
