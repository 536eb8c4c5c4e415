/*
 * Retries the bound calendar's direction change only when permission is granted, then resumes the
 * queued work and passes its outcome to the shared result handler; a refusal reports one
 * permission problem and stops.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

internal class DavDeviceCalendarDirectionSettingsRetry(
    private val onPermission: suspend () -> Boolean,
    private val controller: DavDeviceCalendarDirectionController,
    private val binding: DavDeviceBinding,
    private val onProblems: (List<String>) -> Unit
) {
    suspend operator fun invoke() {
        if (!onPermission()) {
            onProblems(listOf("dav_device.permission")); return
        }
        // Resume uses the id and generation returned by retry, not those of the original binding.
        val queued = controller.retry(binding.id, binding.generation); davDeviceCalendarDirectionResult(
            onProblems,
            controller.resume(queued.id, queued.generation)
        )
    }
}
