/*
 * Runs kept-calendar recovery for one binding and, when it reports problems, shows the label for
 * the first problem's reason key through the shared failure state. With no problems, the failure
 * state keeps whatever value it had.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSync
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun showKeptDavDeviceProblem(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    failure: MutableState<String?>
) {
    val problems = DavDeviceCalendarSync(
        bindings,
        device,
        source,
        originals
    ).recoverKept(binding.id)
    if (problems.isNotEmpty()) {
        // Only the first reported problem is shown, and any further problems are not displayed.
        failure.value = davDeviceCalendarProblemLabel(problems.first().reasonKey)
    }
}
