/*
 * Sets the shared storage status text to the translated outbox storage error when called with
 * true; false leaves the status unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal class StorageErrorStatusUpdate(
    private val rootI18n: MorgaI18n,
    private val storageStatus: MutableState<String>,
) {
    suspend operator fun invoke(failed: Boolean) {
        if (failed) {
            storageStatus.value = rootI18n.text("outbox.storage_error")
        }
    }
}
