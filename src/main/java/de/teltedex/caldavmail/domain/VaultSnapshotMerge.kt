/*
 * Merges the vault baseline, the device copy and the latest vault copy of the mail preferences,
 * deciding each setting on its own. Scalar settings go through choose, which keeps whichever side
 * changed and passes changes made on both sides to resolve. Lists are merged item by item, and
 * maps entry by entry. resolve uses only resolutions recorded for this revision and otherwise
 * throws VaultSyncConflict, which ends the merge at the first unresolved setting.
 */
package de.teltedex.caldavmail.domain

/**
 * Creates a settings snapshot from vault baseline, device snapshot and latest
 * remote vault state. It is deliberately per setting: changing one value
 * must never restore an older value that happened to be saved elsewhere.
 */
class VaultSnapshotMerge(
    private val revision: Long,
    private val resolutions: Map<String, VaultConflictResolution> = emptyMap(),
) {
    /**
     * Three-way merge of one value. With base 5: local 5 and remote 7 gives 7; local 8 and remote
     * 5 gives 8; local 8 and remote 8 gives 8; local 8 and remote 7 goes to resolve.
     */
    fun <T> choose(key: String, base: T, local: T, remote: T, label: String? = null): T = when {
        local == base -> remote
        // Reached only when local differs from base, so the device's change wins unless the vault
        // made a different one.
        remote == base || local == remote -> local
        else -> resolve(key, local, remote, label)
    }

    /**
     * Also called directly for the user time zone, with no baseline. A stored resolution counts
     * only if its revision equals this merge's revision, so one recorded against an older revision
     * is ignored and the conflict is thrown again.
     */
    fun <T> resolve(key: String, local: T, remote: T, label: String? = null): T = when (
        resolutions[key]?.takeIf { it.revision == revision }?.choice
    ) {
        VaultConflictChoice.VAULT -> remote
        VaultConflictChoice.DEVICE -> local
        // With no usable resolution the conflict is thrown. For the user time zone key with two
        // UserTimeZoneSetting values, the exception also carries both zone ids.
        null -> throw if (
            key == "preference:USER_TIME_ZONE" &&
            local is UserTimeZoneSetting && remote is UserTimeZoneSetting
        ) {
            VaultSyncConflict(
                key = key,
                revision = revision,
                label = label,
                deviceTimeZone = local.id,
                vaultTimeZone = remote.id,
            )
        } else {
            VaultSyncConflict(key, revision, label)
        }
    }

    /**
     * True when the key is in the policy's local or followVault set. Callers then return the vault
     * value without comparing against base, so no conflict can arise.
     */
    private fun VaultPreferencePolicy.local(key: VaultPreference) = key in local || key in followVault

    /**
     * The conflict key is "preference:" followed by the enum name, and resolutions must be stored
     * under that same key.
     */
    private fun <T> setting(
        remote: MailPreferences,
        base: MailPreferences,
        local: MailPreferences,
        policy: VaultPreferencePolicy,
        key: VaultPreference,
        read: (MailPreferences) -> T,
    ): T =
        if (policy.local(key)) read(remote)
        else choose(
            key = "preference:${key.name}",
            base = read(base),
            local = read(local),
            remote = read(remote),
            label = key.labelKey,
        )

    /**
     * This merge never throws, because each item is decided separately. Example: base {a,b}, local
     * {a,c} and remote {a,b,d} give a (unchanged), d (added in the vault) and c (added on the
     * device), while b is dropped because the device removed it.
     */
    private fun members(
        remote: MailPreferences,
        base: MailPreferences,
        local: MailPreferences,
        policy: VaultPreferencePolicy,
        key: VaultPreference,
        read: (MailPreferences) -> List<String>,
    ): List<String> {
        if (policy.local(key)) return read(remote)
        // Converting to sets drops duplicates. The result lists vault items first, then items only
        // the device has.
        val baseValues = read(base).toSet()
        val localValues = read(local).toSet()
        val remoteValues = read(remote).toSet()
        // An item the device left unchanged follows the vault; otherwise the device's change wins.
        return (remoteValues + localValues).filter { value ->
            if ((value in baseValues) == (value in localValues)) value in remoteValues else value in localValues
        }
    }

    /**
     * Each map key is merged with choose, with null standing for a missing entry, so a deletion on
     * one side counts as a change.
     */
    private fun <T> entries(
        remote: MailPreferences,
        base: MailPreferences,
        local: MailPreferences,
        policy: VaultPreferencePolicy,
        key: VaultPreference,
        read: (MailPreferences) -> Map<String, T>,
    ): Map<String, T> {
        if (policy.local(key)) return read(remote)
        val baseValues = read(base)
        val localValues = read(local)
        val remoteValues = read(remote)
        // The conflict key appends a hash of the entry key so resolutions apply per entry. When
        // choose yields null the entry is left out; for example, base x, local missing and remote
        // x drops it.
        return (remoteValues.keys + localValues.keys).mapNotNull { entryKey ->
            choose(
                key = "preference:${key.name}:${secureStorageKeyHash(entryKey)}",
                base = baseValues[entryKey],
                local = localValues[entryKey],
                remote = remoteValues[entryKey],
                label = key.labelKey,
            )?.let { entryKey to it }
        }.toMap()
    }

    fun preferences(
        base: MailPreferences,
        local: MailPreferences,
        remote: MailPreferences,
        policy: VaultPreferencePolicy,
    ): MailPreferences {
        // Destination and folder are merged as one pair so both halves come from the same side.
        // The day hours below are merged the same way.
        val invitation = setting(remote, base, local, policy, VaultPreference.INVITATION) {
            it.processedInvitationDestination to it.processedInvitationFolder
        }
        val hours = setting(remote, base, local, policy, VaultPreference.DAY_HOURS) {
            it.calendarDayStartHour to it.calendarDayEndHour
        }
        // An unreadable zone on either side aborts the merge with IllegalStateException before any
        // zone comparison.
        if (local.userTimeZone.unreadable || remote.userTimeZone.unreadable) {
            error("settings.user_time_zone_unreadable")
        }
        // The zone ignores base and policy. An unconfirmed device zone follows the vault, two
        // different confirmed zones need a resolution, and otherwise the device zone is kept.
        val userZone = when {
            !local.userTimeZone.isConfirmed() -> remote.userTimeZone
            remote.userTimeZone.isConfirmed() && local.userTimeZone != remote.userTimeZone ->
                resolve(
                    "preference:USER_TIME_ZONE",
                    local.userTimeZone,
                    remote.userTimeZone,
                    "settings.user_time_zone",
                )
            else -> local.userTimeZone
        }
        val previewBefore = setting(remote, base, local, policy, VaultPreference.INVITATION_PREVIEW_BEFORE) {
            it.invitationPreviewBeforeMinutes
        }
        val previewAfter = setting(remote, base, local, policy, VaultPreference.INVITATION_PREVIEW_AFTER) {
            it.invitationPreviewAfterMinutes
        }
        val previewFree = setting(remote, base, local, policy, VaultPreference.INVITATION_PREVIEW_FREE) {
            it.invitationPreviewIncludeFree
        }
        // Fields not set here come from the vault copy unchanged. The settings above are evaluated
        // first and then these arguments from left to right, so the first unresolved one decides
        // which conflict is thrown.
        return remote.copy(
            processedInvitationDestination = invitation.first,
            processedInvitationFolder = invitation.second,
            swipeLeftAction = setting(remote, base, local, policy, VaultPreference.SWIPE_LEFT) { it.swipeLeftAction },
            swipeRightAction = setting(remote, base, local, policy, VaultPreference.SWIPE_RIGHT) { it.swipeRightAction },
            visibleCustomFolderCount = setting(
                remote, base, local, policy, VaultPreference.FOLDER_COUNT
            ) { it.visibleCustomFolderCount },
            selectedCustomFolderIds = setting(
                remote, base, local, policy, VaultPreference.FOLDERS
            ) { it.selectedCustomFolderIds },
            mailRowHeightDp = setting(remote, base, local, policy, VaultPreference.MAIL_ROW_HEIGHT) {
                it.mailRowHeightDp
            },
            mailLineSpacingDp = setting(remote, base, local, policy, VaultPreference.MAIL_LINE_SPACING) {
                it.mailLineSpacingDp
            },
            readingTextScalePercent = setting(
                remote, base, local, policy, VaultPreference.READING_TEXT_SCALE
            ) { it.readingTextScalePercent },
            mailSyncIntervalMinutes = setting(
                remote, base, local, policy, VaultPreference.MAIL_INTERVAL
            ) { it.mailSyncIntervalMinutes },
            calendarSyncIntervalMinutes = setting(
                remote, base, local, policy, VaultPreference.CALENDAR_INTERVAL
            ) { it.calendarSyncIntervalMinutes },
            favoriteCalendarIds = members(
                remote, base, local, policy, VaultPreference.FAVORITES
            ) { it.favoriteCalendarIds },
            selectedCalendarIds = members(
                remote, base, local, policy, VaultPreference.VISIBLE_CALENDARS
            ) { it.selectedCalendarIds },
            defaultEventReminderMinutes = setting(
                remote, base, local, policy, VaultPreference.REMINDER
            ) { it.defaultEventReminderMinutes },
            calendarDayStartHour = hours.first,
            calendarDayEndHour = hours.second,
            calendarTodayColor = setting(remote, base, local, policy, VaultPreference.TODAY_COLOR) {
                it.calendarTodayColor
            },
            calendarSaturdayColor = setting(
                remote, base, local, policy, VaultPreference.SATURDAY_COLOR
            ) { it.calendarSaturdayColor },
            calendarSundayColor = setting(
                remote, base, local, policy, VaultPreference.SUNDAY_COLOR
            ) { it.calendarSundayColor },
            calendarColors = entries(
                remote, base, local, policy, VaultPreference.CALENDAR_COLORS
            ) { it.calendarColors },
            calendarMailFolders = entries(
                remote, base, local, policy, VaultPreference.CALENDAR_MAIL_FOLDERS
            ) { it.calendarMailFolders },
            invitationPreviewBeforeMinutes = previewBefore,
            invitationPreviewAfterMinutes = previewAfter,
            invitationPreviewIncludeFree = previewFree,
            userTimeZone = userZone,
        )
    }
}
