package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

/**
 * Nothing reaches the controller without permission; a denial reports the single permission key
 * instead.
 */
internal suspend fun runPermissionGatedRequest(
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
    kind: String,
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
) {
    if (!onPermission()) {
        onProblems(listOf("dav_device.permission"))
        return
    }
    // "abort" drops a change that has not started; any other kind queues a rollback and runs it
    if (kind == "abort") {
        controller.abortUnstarted(binding.id, binding.generation)
        // An empty list reports the abort path as having no problems.
        onProblems(emptyList())
    } else {
        val request = controller.requestRollback(binding.id, binding.generation)
        // Resume uses the id and generation of the rollback request, not those of the binding.
        reportDirectionResult(controller.resume(request.id, request.generation), onProblems)
    }
}
