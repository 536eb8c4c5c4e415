/*
 * Runs kept-calendar recovery for a binding and hands the problems it reports to the caller as
 * display labels.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSync
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun recoverDavDeviceCalendarKeptProblems(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    onProblems: (List<String>) -> Unit
) {
    val sync = DavDeviceCalendarSync(bindings, device, source, originals)
    // Each problem is turned into a label by its reasonKey, in the same order, and an empty list
    // is still passed to onProblems.
    val problems = sync.recoverKept(binding.id)
        .map { problem -> davDeviceCalendarProblemLabel(problem.reasonKey) }
    onProblems(problems)
}
