/*
 * Copies the given device contacts to each selected address book and then to each selected device
 * source, one target at a time. transferTo runs each copy and turns its result or failure into a
 * labelled summary in a shared list. After all targets, the refresh counter is bumped so device
 * contacts reload, and the summaries are published as the status text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun transferAll(
  move: Boolean,
  bookTargets: List<BookSelection>,
  deviceTargets: List<DeviceContactSource>,
  bookLabels: Map<String, String>,
  device: DeviceAddressBook,
  entries: List<DeviceAddressContact>,
  hasSubscription: Boolean,
  cloud: MorgaCloudController,
  i18n: MorgaI18n,
  deviceRefresh: MutableIntState,
  status: MutableState<String>
) {
  // A move is only allowed to a single target.
  check(!move || bookTargets.size + deviceTargets.size == 1)
  val outcomes = mutableListOf<String>()
  for (target in bookTargets) {
    // getValue throws if a selected book's key is missing from bookLabels, so every selection
    // needs a label.
    transferTo(entries, outcomes, i18n, bookLabels.getValue(target.key)) {
      transferBookTarget(device, target, entries, move, hasSubscription, cloud)
    }
  }
  for (target in deviceTargets) {
    transferTo(
        entries,
        outcomes,
        i18n,
        target.label.ifBlank { i18n.text("contacts.phone_storage") }) {
          transferDeviceTarget(device, entries, target, move)
        }
  }
  // The device contact list may have changed only after a move or a copy onto a device source.
  if (move || deviceTargets.isNotEmpty()) {
    deviceRefresh.intValue = deviceRefresh.intValue + 1
  }
  // Summaries are separated by a blank line, in order: books first, then devices.
  status.value = outcomes.joinToString("\n\n")
}

private suspend fun transferTo(
  entries: List<DeviceAddressContact>,
  outcomes: MutableList<String>,
  i18n: MorgaI18n,
  label: String,
  transfer: suspend () -> ContactTransferResult
) {
  val summary =
      try {
        transferStatus(i18n, transfer())
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (failure: Exception) {
        // A failure becomes a result of (0, entries.size, 0), e.g. (0, 5, 0) for 5 contacts, plus
        // the error text.
        transferStatus(i18n, ContactTransferResult(0, entries.size, 0)) +
            "\n" +
            failure.safeUiError()
      }
  outcomes += "$label\n$summary"
}
