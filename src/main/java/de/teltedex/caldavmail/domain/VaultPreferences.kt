/*
 * Separates device-bound calendar entries from the rest of a MailPreferences and merges them back
 * in. withoutDeviceCalendarSelections removes every device calendar entry and clears the device
 * calendar fields. withDevicePreferences merges a second MailPreferences, local, into the
 * receiver. It takes each setting from local when its VaultPreference key is in policy.local, and
 * always takes the device calendar fields from local. Both functions use
 * isDeviceCalendarPreference to find device calendar keys, so the entries one strips are the ones
 * the other copies from local.
 */
package de.teltedex.caldavmail.domain

// Device calendar keys start with the local device account marker followed by a unit separator.
private fun isDeviceCalendarPreference(preference: String): Boolean =
    preference.startsWith("@device.local\u001f")

/**
 * Keeps only non-device entries in the two calendar id lists and the color map, and every field
 * not named here keeps the receiver's value. lastEventCalendarIdsByMailAccount is emptied whole
 * rather than filtered, so its non-device entries are lost too.
 */
fun MailPreferences.withoutDeviceCalendarSelections(): MailPreferences =
    copy(
        favoriteCalendarIds = favoriteCalendarIds.filterNot(::isDeviceCalendarPreference),
        selectedCalendarIds = selectedCalendarIds.filterNot(::isDeviceCalendarPreference),
        includeDeviceCalendars = false,
        selectedDeviceCalendarIds = emptyList(),
        syncedDeviceCalendarIds = emptyList(),
        calendarColors = calendarColors.filterKeys { !isDeviceCalendarPreference(it) },
        lastEventCalendarIdsByMailAccount = emptyMap(),
    )

/**
 * For each named field, local's value is used when policy.local contains the matching key, and the
 * receiver's value is kept otherwise. Fields not named in the copy always keep the receiver's
 * value.
 */
fun MailPreferences.withDevicePreferences(
    local: MailPreferences,
    policy: VaultPreferencePolicy,
): MailPreferences {
    return copy(
        processedInvitationDestination = if (policy.local.contains(VaultPreference.INVITATION)) {
            local.processedInvitationDestination
        } else processedInvitationDestination,
        processedInvitationFolder = if (policy.local.contains(VaultPreference.INVITATION)) {
            local.processedInvitationFolder
        } else processedInvitationFolder,
        invitationPreviewBeforeMinutes = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_BEFORE)) {
            local.invitationPreviewBeforeMinutes
        } else invitationPreviewBeforeMinutes,
        invitationPreviewAfterMinutes = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_AFTER)) {
            local.invitationPreviewAfterMinutes
        } else invitationPreviewAfterMinutes,
        invitationPreviewIncludeFree = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_FREE)) {
            local.invitationPreviewIncludeFree
        } else invitationPreviewIncludeFree,
        swipeLeftAction = if (policy.local.contains(VaultPreference.SWIPE_LEFT)) {
            local.swipeLeftAction
        } else swipeLeftAction,
        swipeRightAction = if (policy.local.contains(VaultPreference.SWIPE_RIGHT)) {
            local.swipeRightAction
        } else swipeRightAction,
        visibleCustomFolderCount = if (policy.local.contains(VaultPreference.FOLDER_COUNT)) {
            local.visibleCustomFolderCount
        } else visibleCustomFolderCount,
        selectedCustomFolderIds = if (policy.local.contains(VaultPreference.FOLDERS)) {
            local.selectedCustomFolderIds
        } else selectedCustomFolderIds,
        mailRowHeightDp = if (policy.local.contains(VaultPreference.MAIL_ROW_HEIGHT)) {
            local.mailRowHeightDp
        } else mailRowHeightDp,
        mailLineSpacingDp = if (policy.local.contains(VaultPreference.MAIL_LINE_SPACING)) {
            local.mailLineSpacingDp
        } else mailLineSpacingDp,
        readingTextScalePercent = if (policy.local.contains(VaultPreference.READING_TEXT_SCALE)) {
            local.readingTextScalePercent
        } else readingTextScalePercent,
        mailSyncIntervalMinutes = if (policy.local.contains(VaultPreference.MAIL_INTERVAL)) {
            local.mailSyncIntervalMinutes
        } else mailSyncIntervalMinutes,
        calendarSyncIntervalMinutes = if (policy.local.contains(VaultPreference.CALENDAR_INTERVAL)) {
            local.calendarSyncIntervalMinutes
        } else calendarSyncIntervalMinutes,
        favoriteCalendarIds = if (policy.local.contains(VaultPreference.FAVORITES)) {
            local.favoriteCalendarIds
        } else {
            // Without FAVORITES in policy.local, the receiver's non-device ids are kept and
            // local's device ids are appended after them. For example, receiver [a, marker+x] and
            // local [marker+y, b] give [a, marker+y], dropping local's b and the receiver's
            // marker+x.
            favoriteCalendarIds.filterNot(::isDeviceCalendarPreference) +
                local.favoriteCalendarIds.filter(::isDeviceCalendarPreference)
        },
        selectedCalendarIds = if (policy.local.contains(VaultPreference.VISIBLE_CALENDARS)) {
            local.selectedCalendarIds
        } else {
            // This uses the same split as favorites, but it is keyed on VISIBLE_CALENDARS.
            selectedCalendarIds.filterNot(::isDeviceCalendarPreference) +
                local.selectedCalendarIds.filter(::isDeviceCalendarPreference)
        },
        includeDeviceCalendars = local.includeDeviceCalendars,
        selectedDeviceCalendarIds = local.selectedDeviceCalendarIds,
        syncedDeviceCalendarIds = local.syncedDeviceCalendarIds,
        defaultEventReminderMinutes = if (policy.local.contains(VaultPreference.REMINDER)) {
            local.defaultEventReminderMinutes
        } else defaultEventReminderMinutes,
        calendarDayStartHour = if (policy.local.contains(VaultPreference.DAY_HOURS)) {
            local.calendarDayStartHour
        } else calendarDayStartHour,
        calendarDayEndHour = if (policy.local.contains(VaultPreference.DAY_HOURS)) {
            local.calendarDayEndHour
        } else calendarDayEndHour,
        calendarTodayColor = if (policy.local.contains(VaultPreference.TODAY_COLOR)) {
            local.calendarTodayColor
        } else calendarTodayColor,
        calendarSaturdayColor = if (policy.local.contains(VaultPreference.SATURDAY_COLOR)) {
            local.calendarSaturdayColor
        } else calendarSaturdayColor,
        calendarSundayColor = if (policy.local.contains(VaultPreference.SUNDAY_COLOR)) {
            local.calendarSundayColor
        } else calendarSundayColor,
        calendarColors = if (policy.local.contains(VaultPreference.CALENDAR_COLORS)) {
            local.calendarColors
        } else {
            // The two key sets are disjoint, so the map plus only combines them: device-keyed
            // colors come only from local, other colors only from the receiver, and no key
            // overwrites another.
            calendarColors.filterKeys { !isDeviceCalendarPreference(it) } +
                local.calendarColors.filterKeys(::isDeviceCalendarPreference)
        },
        lastEventCalendarIdsByMailAccount = local.lastEventCalendarIdsByMailAccount,
        calendarMailFolders = if (policy.local.contains(VaultPreference.CALENDAR_MAIL_FOLDERS)) {
            local.calendarMailFolders
        } else calendarMailFolders,
    )
}
