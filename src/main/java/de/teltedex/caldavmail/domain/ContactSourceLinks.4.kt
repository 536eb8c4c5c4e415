package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.Ref

private suspend fun isSourceAvailable(
        device: DeviceAddressBook,
        source: DeviceContactSource
): Boolean = device.isLinkedSourceAvailable(source)

private fun MutableMap<SourceContactImport, Int>.addCount(
        result: SourceContactImport,
        count: Int = 1
) {
    // Skipping zero keeps results that were never counted out of the map.
    if (count == 0) return
    this[result] = (this[result] ?: 0) + count
}

// The prompt result is cached in consentChecked, so the user is asked at most once;
// the account check runs again after the device key has been confirmed.
private suspend fun canWriteToSource(
        allowPermissionPrompt: Boolean,
        consentChecked: Ref.ObjectRef<Boolean?>,
        matchesCurrentAccount: suspend () -> Boolean,
        device: DeviceAddressBook,
        settingKey: String,
        source: DeviceContactSource
): Boolean {
    val consentGranted = if (allowPermissionPrompt) {
        if (consentChecked.element == null) {
            val sourceIsCurrentAccount = matchesCurrentAccount()
            // If the source is not the current account, consentChecked stays null, so a later call
            // may still prompt.
            if (sourceIsCurrentAccount) {
                consentChecked.element = device.requestTransferWritePermission()
            }
        }
        consentChecked.element == true
    } else {
        // Without prompting, only a permission already granted counts.
        device.hasLinkedWritePermission()
    }
    if (!consentGranted) return false
    return isSourceAvailable(device, source) &&
            device.linkDeviceKey() == settingKey &&
            matchesCurrentAccount()
}
