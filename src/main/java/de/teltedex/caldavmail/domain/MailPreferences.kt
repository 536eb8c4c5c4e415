/*
 * Holds the user's settings for mail handling, swipe gestures, list layout, sync intervals and
 * calendar display as one immutable value. Every field has a default, so MailPreferences() gives a
 * complete default set and single settings change through copy().
 */
package de.teltedex.caldavmail.domain

/**
 * Colors are hex strings such as #FFF0B8, and the three maps pair string keys with string or list
 * values. Day hours default to 7 and 19. defaultEventReminderMinutes is nullable, so null stays
 * distinct from any minute count.
 */
data class MailPreferences(
    val processedInvitationDestination: ProcessedInvitationDestination = ProcessedInvitationDestination.MOVE_TO_TRASH,
    val processedInvitationFolder: String = "",
    val swipeLeftAction: MailSwipeAction = MailSwipeAction.DELETE,
    val swipeRightAction: MailSwipeAction = MailSwipeAction.TOGGLE_READ,
    val visibleCustomFolderCount: Int = 5,
    val selectedCustomFolderIds: List<String> = emptyList(),
    val mailRowHeightDp: Int = 84,
    val mailLineSpacingDp: Int = 1,
    val readingTextScalePercent: Int = 100,
    val mailSyncIntervalMinutes: Int = 15,
    val calendarSyncIntervalMinutes: Int = 15,
    val favoriteCalendarIds: List<String> = emptyList(),
    val selectedCalendarIds: List<String> = emptyList(),
    val includeDeviceCalendars: Boolean = false,
    val syncLocalCalendarsToCloud: Boolean = false,
    val selectedDeviceCalendarIds: List<String> = emptyList(),
    val syncedDeviceCalendarIds: List<String> = emptyList(),
    val defaultEventReminderMinutes: Int? = 60,
    val calendarDayStartHour: Int = 7,
    val calendarDayEndHour: Int = 19,
    val calendarTodayColor: String = "#FFF0B8",
    val calendarSaturdayColor: String = "#E8F2FF",
    val calendarSundayColor: String = "#FFE8E8",
    val calendarColors: Map<String, String> = emptyMap(),
    val lastEventCalendarIdsByMailAccount: Map<String, String> = emptyMap(),
    val calendarMailFolders: Map<String, List<String>> = emptyMap(),
    val invitationPreviewBeforeMinutes: Int = 60,
    val invitationPreviewAfterMinutes: Int = 60,
    val invitationPreviewIncludeFree: Boolean = false,
    val userTimeZone: UserTimeZoneSetting = UserTimeZoneSetting()
)
