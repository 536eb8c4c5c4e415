package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCategory

/**
 * The settings section an account form of [category] opens in: its translation key, which the
 * disclosure group also keeps as the open section, so the form shows only while it is open.
 */
internal fun accountSettingsSection(category: AccountCategory): String = when (category) {
    AccountCategory.MAIL_AND_CALENDAR -> "account.mail_server_details"
    AccountCategory.CALENDAR_ONLY -> "account.calendar_section"
}
