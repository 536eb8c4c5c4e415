/*
 * Resumes a binding's direction change only after a suspend permission check, reporting either the
 * controller's result or a single permission problem through onProblems.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

internal suspend fun resumeIfPermitted(
    onPermission: suspend () -> Boolean,
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    onProblems: (List<String>) -> Unit,
) {
    if (onPermission()) {
        reportDirectionResult(controller.resume(binding.id, binding.generation), onProblems)
    } else {
        onProblems(listOf("dav_device.permission"))
    }
}
