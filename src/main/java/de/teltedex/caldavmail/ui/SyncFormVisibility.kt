package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCategory

// Hides the account form once its section is no longer the open one.
suspend fun syncFormVisibility(
    accountSections: SettingsDisclosureGroup,
    formCategory: MutableState<AccountCategory>,
    formVisible: MutableState<Boolean>,
) {
    // This only ever hides the form; it never shows it again when the sections match.
    if (accountSections.openSection != accountSettingsSection(formCategory.value)) {
        formVisible.value = false
    }
}
