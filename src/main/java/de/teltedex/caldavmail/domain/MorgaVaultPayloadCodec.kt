/*
 * Serializes a vault snapshot (mail accounts, CardDAV address books and mail and calendar
 * preferences) into a flat sequence of fields with VaultEncoder, and reads it back with
 * VaultDecoder, where only the position of a field tells what it is. encode wraps the inner
 * payload in an outer time-zone layer only when the user time zone is confirmed; decode removes
 * that layer and hands the inner payload to decodeLegacy. Every payload starts with a version tag,
 * and decodeLegacy turns it into a chain of cumulative flags that decide which fields exist, using
 * defaults for older versions. Optional trailing sections are detected only by the decoder still
 * having data left, so the write order and the read order must stay identical.
 */
package de.teltedex.caldavmail.domain

object MorgaVaultPayloadCodec {
    /**
     * Tags v1 through v17 are only recognized when decoding; encodeLegacy writes only v18 or v19,
     * and encode adds v20 only as an outer tag.
     */
    private const val LEGACY_VERSION = "morga-vault-payload-v1"
    private const val LEGACY_V2_VERSION = "morga-vault-payload-v2"
    private const val LEGACY_V3_VERSION = "morga-vault-payload-v3"
    private const val LEGACY_V4_VERSION = "morga-vault-payload-v4"
    private const val LEGACY_V5_VERSION = "morga-vault-payload-v5"
    private const val LEGACY_V6_VERSION = "morga-vault-payload-v6"
    private const val LEGACY_V7_VERSION = "morga-vault-payload-v7"
    private const val LEGACY_V8_VERSION = "morga-vault-payload-v8"
    private const val LEGACY_V9_VERSION = "morga-vault-payload-v9"
    private const val LEGACY_V10_VERSION = "morga-vault-payload-v10"
    private const val LEGACY_V11_VERSION = "morga-vault-payload-v11"
    private const val LEGACY_V12_VERSION = "morga-vault-payload-v12"
    private const val LEGACY_V13_VERSION = "morga-vault-payload-v13"
    private const val LEGACY_V14_VERSION = "morga-vault-payload-v14"
    private const val LEGACY_V15_VERSION = "morga-vault-payload-v15"
    private const val LEGACY_V16_VERSION = "morga-vault-payload-v16"
    private const val LEGACY_V17_VERSION = "morga-vault-payload-v17"
    /**
     * Written when there are no CardDAV accounts; the layout matches CARDDAV_VERSION except that
     * the leading address book block is left out.
     */
    private const val VERSION = "morga-vault-payload-v18"
    private const val CARDDAV_VERSION = "morga-vault-payload-v19"
    /**
     * Marks only the outer wrapper; decode rejects an inner payload that carries this tag again.
     */
    private const val USER_TIME_ZONE_VERSION = "morga-vault-payload-v20"

    /**
     * Fails with IllegalStateException through check, before anything is written, when the time
     * zone setting is unreadable. An unconfirmed zone is not stored at all: the plain inner layout
     * is returned with no wrapper.
     */
    fun encode(snapshot: MorgaVaultSnapshot): String {
        val userTimeZone = snapshot.preferences.userTimeZone
        check(!userTimeZone.unreadable) { "settings.user_time_zone_unreadable" }
        if (!userTimeZone.isConfirmed()) return encodeLegacy(snapshot)
        val wrapper = VaultEncoder().apply {
            value(USER_TIME_ZONE_VERSION)
            value(encodeUserTimeZone(userTimeZone))
            // The inner payload is encoded with a default UserTimeZoneSetting, so the zone is
            // stored only in the wrapper; decode puts it back into the preferences after reading
            // the inner snapshot.
            value(encodeLegacy(snapshot.copy(preferences = snapshot.preferences.copy(
                userTimeZone = UserTimeZoneSetting()
            ))))
        }
        return wrapper.finish()
    }

    /**
     * Writes the fixed sections in order, then the optional trailing ones. Every list is preceded
     * by its count, and that count must equal the number of items that follow, so each count is
     * taken from the same filtered or truncated list that is then iterated.
     */
    private fun encodeLegacy(snapshot: MorgaVaultSnapshot): String = VaultEncoder().apply {
        val preferences = snapshot.preferences
        value(if (snapshot.cardDavAccounts.isEmpty()) VERSION else CARDDAV_VERSION)
        if (snapshot.cardDavAccounts.isNotEmpty()) {
            int(snapshot.cardDavAccounts.size)
            // The source's syncIntervalMinutes is not written here; it goes into the last trailing
            // section, keyed by id.
            for ((id, name, source) in snapshot.cardDavAccounts) {
                value(id)
                value(name)
                value(source.url)
                value(source.username)
                value(source.password)
                bool(source.writable)
                // A null version is written as "", which the decoder turns back into null because
                // it keeps only "3.0" or "4.0".
                value(source.preferredVCardVersion.orEmpty())
            }
        }
        int(snapshot.accounts.size)
        for (account in snapshot.accounts) {
            value(account.emailAddress)
            value(account.username)
            value(account.password)
            value(account.imapHost)
            int(account.imapPort)
            value(account.smtpHost)
            int(account.smtpPort)
            value(account.calendarUrl)
            value(account.calendarUsername)
            value(account.calendarPassword)
            value(if (account.notifyNewMail) "1" else "0")
            int(normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes))
            // The count and the loop both stop at 100: an account with 130 collections writes the
            // count 100 followed by exactly 100 entries, and the other 30 are lost.
            int(account.calendarCollections.size.coerceAtMost(100))
            for (collection in account.calendarCollections.take(100)) {
                value(collection.url)
                value(collection.displayName)
                value(if (collection.isWritable) "1" else "0")
            }
            value(account.invitationCalendarMode.name)
            value(account.defaultInvitationCalendarUrl)
            value(account.defaultNewEventCalendarAccountEmail)
            value(account.defaultNewEventCalendarUrl)
            value(account.accountId)
            value(account.displayName)
            value(account.category.name)
            value(account.provider.name)
            value(account.authentication.name)
            value(account.signature)
        }
        value(snapshot.activeEmailAddress)
        value(preferences.processedInvitationDestination.name)
        value(preferences.processedInvitationFolder)
        value(preferences.swipeLeftAction.name)
        value(preferences.swipeRightAction.name)
        // Written unclamped; decodeLegacy clamps it into 0..50 on read.
        int(preferences.visibleCustomFolderCount)
        int(preferences.selectedCustomFolderIds.size)
        preferences.selectedCustomFolderIds.forEach { value(it) }
        // Written as is, but read back clamped into 64..140, so a stored 50 comes back as 64.
        int(preferences.mailRowHeightDp)
        int(preferences.mailLineSpacingDp.coerceIn(0, 8))
        int(preferences.readingTextScalePercent.coerceIn(80, 150))
        int(normalizeSyncIntervalMinutes(preferences.mailSyncIntervalMinutes))
        int(normalizeSyncIntervalMinutes(preferences.calendarSyncIntervalMinutes))
        // Blank IDs are removed and duplicates collapsed before the cap, so ["a", "", "a", "b"]
        // writes the count 2, then "a" and "b".
        val favorites = preferences.favoriteCalendarIds.filter(String::isNotBlank).distinct().take(100)
        int(favorites.size)
        favorites.forEach { value(it) }
        val selectedCalendars = preferences.selectedCalendarIds.filter(String::isNotBlank).distinct().take(100)
        int(selectedCalendars.size)
        selectedCalendars.forEach { value(it) }
        value(if (preferences.includeDeviceCalendars) "1" else "0")
        value(if (preferences.syncLocalCalendarsToCloud) "1" else "0")
        val selectedLocalCalendars = preferences.selectedDeviceCalendarIds.filter(String::isNotBlank).distinct().take(100)
        int(selectedLocalCalendars.size)
        selectedLocalCalendars.forEach { value(it) }
        int(preferences.calendarDayStartHour.coerceIn(0, 23))
        // Keeps the end hour after the clamped start: start 9 with end 8 writes 10, start 23
        // forces 24, and a negative start clamps to 0, so the end is at least 1.
        int(preferences.calendarDayEndHour.coerceIn(preferences.calendarDayStartHour.coerceIn(0, 23) + 1, 24))
        // Only truncated to nine characters, with no format check; the decoder reads it back
        // unchanged.
        value(preferences.calendarTodayColor.take(9))
        value(preferences.calendarSaturdayColor.take(9))
        value(preferences.calendarSundayColor.take(9))
        // Only values made of '#' and exactly six hex digits survive; "#abc" or "red" entries are
        // dropped, and "#a1b2c3" is stored as "#A1B2C3". At most 200 entries are kept.
        val colorPattern = Regex("#[0-9A-Fa-f]{6}")
        val colors = preferences.calendarColors.entries.filter { it.key.isNotBlank() && colorPattern.matches(it.value) }.distinctBy { it.key }.take(200)
        int(colors.size)
        colors.forEach { (calendarId, color) ->
            value(calendarId)
            value(color.uppercase())
        }
        val syncedLocalCalendars = preferences.syncedDeviceCalendarIds.filter(String::isNotBlank).distinct().take(100)
        int(syncedLocalCalendars.size)
        syncedLocalCalendars.forEach { value(it) }
        // Null is written as -1; the decoder turns any negative value back into null. Non-null
        // values are clamped into 0..525600.
        int(preferences.defaultEventReminderMinutes?.coerceIn(0, 60 * 24 * 365) ?: -1)
        // Keys that differ only in case count as one, so for "Bob@x" and "bob@x" only the entry
        // that comes first in map iteration order is kept.
        val lastEventCalendars = preferences.lastEventCalendarIdsByMailAccount.entries
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .distinctBy { it.key.lowercase() }
            .take(100)
        int(lastEventCalendars.size)
        lastEventCalendars.forEach { (accountEmail, calendarId) ->
            value(accountEmail)
            value(calendarId)
        }
        // Up to 100 calendars, each with at most 1000 folder IDs; the folder lists are neither
        // filtered nor deduplicated.
        val calendarMailFolders = preferences.calendarMailFolders.entries.take(100)
        int(calendarMailFolders.size)
        calendarMailFolders.forEach { (calendarId, folderIds) ->
            value(calendarId)
            int(folderIds.size.coerceAtMost(1000))
            folderIds.take(1000).forEach { value(it) }
        }
        // Optional trailing sections are read in order, so writing a later section forces every earlier one.
        val calendarDefaultCarried = snapshot.accounts.any { it.calendarSyncIntervalMinutes != null } ||
            snapshot.cardDavAccounts.any { it.source.syncIntervalMinutes != 15 }
        val unreadTargetsCarried = calendarDefaultCarried ||
            snapshot.accounts.any { it.unreadCountTargetAccountKeys != null }
        val invitationPreviewCarried = unreadTargetsCarried ||
            preferences.invitationPreviewBeforeMinutes != 60 ||
            preferences.invitationPreviewAfterMinutes != 60 ||
            preferences.invitationPreviewIncludeFree
        val otherInboxCarried = invitationPreviewCarried ||
            snapshot.accounts.any { !it.showUnreadInOtherInboxes }
        val aliasesCarried = otherInboxCarried ||
            snapshot.accounts.any { it.mailAliases.isNotEmpty() }
        val tlsCarried = aliasesCarried ||
            snapshot.accounts.any(::hasExplicitMailTls)
        val signatureHtmlCarried = tlsCarried ||
            snapshot.accounts.any { it.signatureHtml.isNotEmpty() }
        val unreadInboxIndicatorCarried = signatureHtmlCarried ||
            snapshot.accounts.any { it.showUnreadInboxIndicator != null }
        val mailboxOverridesCarried = unreadInboxIndicatorCarried ||
            snapshot.accounts.any { it.mailboxOverrides.isNotEmpty() }
        val signatureUsageCarried = mailboxOverridesCarried ||
            snapshot.accounts.any { it.signatureUsage != MailSignatureUsage() }
        // Each per-account section writes exactly one item per account, in list order. The decoder
        // matches these items to accounts by position, so they line up with the account block
        // written above.
        if (signatureUsageCarried) snapshot.accounts.forEach { account ->
            val signatureUsage = account.signatureUsage
            bool(signatureUsage.newMail)
            bool(signatureUsage.reply)
            bool(signatureUsage.forward)
        }
        if (mailboxOverridesCarried) snapshot.accounts.forEach { account ->
            value(encodeMailboxOverrides(account.mailboxOverrides))
        }
        // Null becomes "", and true or false become "true" or "false"; the decoder uses
        // toBooleanStrictOrNull, so "" comes back as null.
        if (unreadInboxIndicatorCarried) snapshot.accounts.forEach { account ->
            value(account.showUnreadInboxIndicator?.toString().orEmpty())
        }
        if (signatureHtmlCarried) snapshot.accounts.forEach { account ->
            value(account.signatureHtml)
        }
        if (tlsCarried) snapshot.accounts.forEach { account ->
            value(encodeMailTls(account))
        }
        if (aliasesCarried) snapshot.accounts.forEach { account ->
            value(encodeMailAliases(account.mailAliases))
        }
        // This section is outside the flag chain: it is also written when any alias has signature
        // HTML. Such an alias means mailAliases is not empty, so the aliases section before it has
        // been written too.
        if (otherInboxCarried || snapshot.accounts.any { it.mailAliases.any { alias -> alias.signatureHtml.isNotEmpty() } }) {
            snapshot.accounts.forEach { account ->
                value(encodeAliasSignatureHtml(account))
            }
        }
        if (otherInboxCarried) snapshot.accounts.forEach { account ->
            bool(account.showUnreadInOtherInboxes)
        }
        if (invitationPreviewCarried) {
            // Both preview windows are clamped into 0..240 minutes, on write and again on read.
            int(preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240))
            int(preferences.invitationPreviewAfterMinutes.coerceIn(0, 240))
            bool(preferences.invitationPreviewIncludeFree)
        }
        if (unreadTargetsCarried) snapshot.accounts.forEach { account ->
            value(encodeUnreadCountTargets(account))
        }
        // The last section holds the calendar interval of each account (-1 for null), then one
        // field with the flattened CardDAV id and interval pairs. Sources "a" at 30 and "b" at 15
        // become ["a", "30", "b", "15"] before CollectionFields.encode.
        if (calendarDefaultCarried) {
            snapshot.accounts.forEach { account ->
                int(account.calendarSyncIntervalMinutes?.let(::normalizeSyncIntervalMinutes) ?: -1)
            }
            value(CollectionFields.encode(*snapshot.cardDavAccounts.flatMap {
                listOf(it.id, normalizeSyncIntervalMinutes(it.source.syncIntervalMinutes).toString())
            }.toTypedArray()))
        }
    }.finish()

    /**
     * A payload whose first tag is anything other than the wrapper tag is read again from the
     * start by decodeLegacy. A wrapped payload must have a confirmed time zone and exactly one
     * inner field, and that inner field must not be wrapped again; otherwise require throws
     * IllegalArgumentException.
     */
    fun decode(raw: String): MorgaVaultSnapshot {
        val wrapper = VaultDecoder(raw)
        if (wrapper.value() != USER_TIME_ZONE_VERSION) return decodeLegacy(raw)
        val userTimeZone = decodeUserTimeZone(wrapper.value())
        require(userTimeZone.isConfirmed()) { "settings.user_time_zone_unreadable" }
        val innerRaw = wrapper.value()
        // Rejecting a nested wrapper tag limits unwrapping to one level, and the hasRemaining
        // check rejects extra fields after the inner payload.
        require(!wrapper.hasRemaining && VaultDecoder(innerRaw).value() != USER_TIME_ZONE_VERSION)
        val snapshot = decodeLegacy(innerRaw)
        return snapshot.copy(
            preferences = snapshot.preferences.copy(userTimeZone = userTimeZone)
        )
    }

    /**
     * Reads fields in the order encodeLegacy writes them and fails with IllegalArgumentException
     * on an unknown version tag. Fields missing from older versions get fixed defaults.
     */
    private fun decodeLegacy(raw: String): MorgaVaultSnapshot {
        val decoder = VaultDecoder(raw)
        val version = decoder.value()
        val carriesCardDav = version == CARDDAV_VERSION
        // Only v19 payloads carry the CardDAV block; every other version decodes with no address
        // books.
        val cardDavAccounts = if (carriesCardDav) List(decoder.count(1000)) {
            val id = decoder.value()
            val name = decoder.value()
            val source = AddressBookSource(
                url = decoder.value(),
                username = decoder.value(),
                password = decoder.value(),
                writable = decoder.bool(),
                preferredVCardVersion = decoder.value().takeIf {
                    it == "3.0" || it == "4.0"
                }
            )
            // A blank id or name rejects the whole payload.
            require(id.isNotBlank() && name.isNotBlank())
            // Its return value is discarded; the call is kept only for what it checks.
            source.vaultCardDavIdentity()
            VaultCardDavAccount(id, name, source)
        } else emptyList()
        // True for v18 and v19, the only versions that may carry trailing sections. Each flag in
        // this chain also holds for every newer version.
        val carriesEmailSignatureUsage = carriesCardDav || version == VERSION
        val carriesLastEventCalendars = carriesEmailSignatureUsage || version == LEGACY_V17_VERSION
        val carriesSignatures = carriesLastEventCalendars || version == LEGACY_V16_VERSION
        val carriesAccountMetadata = carriesSignatures || version == LEGACY_V15_VERSION
        val carriesPerCalendarSync = carriesAccountMetadata || version == LEGACY_V14_VERSION
        val carriesWritableCalendars = carriesPerCalendarSync || version == LEGACY_V13_VERSION
        require(carriesWritableCalendars || version == LEGACY_V12_VERSION || version == LEGACY_V11_VERSION ||
            version == LEGACY_V10_VERSION || version == LEGACY_V9_VERSION || version == LEGACY_V8_VERSION ||
            version == LEGACY_V7_VERSION || version == LEGACY_V6_VERSION || version == LEGACY_V5_VERSION ||
            version == LEGACY_V4_VERSION || version == LEGACY_V3_VERSION || version == LEGACY_V2_VERSION ||
            version == LEGACY_VERSION) {
            "Der Cloud-Tresor verwendet eine nicht unterstützte Datenversion."
        }
        // Each flag holds for its version and every newer one.
        val carriesCalendarColors = carriesWritableCalendars || version == LEGACY_V12_VERSION
        val carriesCalendarDayColors = carriesCalendarColors || version == LEGACY_V11_VERSION
        val carriesCalendarDayHours = carriesCalendarDayColors || version == LEGACY_V10_VERSION
        val carriesDeviceCalendars = carriesCalendarDayHours || version == LEGACY_V9_VERSION
        val carriesCalendarSelection = carriesDeviceCalendars || version == LEGACY_V8_VERSION
        val carriesNewEventCalendar = carriesCalendarSelection || version == LEGACY_V7_VERSION
        val carriesAccountSettings = carriesNewEventCalendar || version == LEGACY_V6_VERSION
        val carriesCalendarSyncInterval = carriesAccountSettings || version == LEGACY_V5_VERSION
        val carriesMailSyncInterval = carriesCalendarSyncInterval || version == LEGACY_V4_VERSION
        val carriesMailLineSpacing = carriesMailSyncInterval || version == LEGACY_V3_VERSION
        val accounts = List(decoder.count(100)) {
            val draft = AccountDraft(
                emailAddress = decoder.value(), username = decoder.value(), password = decoder.value(), imapHost = decoder.value(),
                imapPort = decoder.int(), smtpHost = decoder.value(), smtpPort = decoder.int(), calendarUrl = decoder.value(),
                calendarUsername = decoder.value(), calendarPassword = decoder.value()
            )
            // Accounts from v1 to v5 hold only the ten base fields; everything else keeps the
            // AccountDraft defaults.
            if (carriesAccountSettings) {
                val notifyNewMail = decoder.value() == "1"
                val mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                val decodedCalendars = List(decoder.count(100)) {
                    val url = decoder.value()
                    val displayName = decoder.value()
                    // Before v13 no writable flag is stored, so every calendar counts as writable.
                    val writable = if (carriesWritableCalendars) decoder.value() == "1" else true
                    CalendarCollection(url, displayName, isWritable = writable)
                }
                // An unknown enum name falls back to a default here instead of failing, as it also
                // does for category, provider and authentication.
                val invitationCalendarMode = runCatching {
                    InvitationCalendarMode.valueOf(decoder.value())
                }.getOrDefault(InvitationCalendarMode.ALWAYS_USE_SELECTED)
                draft.copy(
                    notifyNewMail = notifyNewMail,
                    mailSyncIntervalMinutes = mailSyncIntervalMinutes,
                    calendarCollections = decodedCalendars,
                    invitationCalendarMode = invitationCalendarMode,
                    defaultInvitationCalendarUrl = decoder.value(),
                    defaultNewEventCalendarAccountEmail = if (carriesNewEventCalendar) decoder.value() else "",
                    defaultNewEventCalendarUrl = if (carriesNewEventCalendar) decoder.value() else "",
                    accountId = if (carriesAccountMetadata) decoder.value() else "",
                    displayName = if (carriesAccountMetadata) decoder.value() else "",
                    category = if (carriesAccountMetadata) {
                        runCatching { AccountCategory.valueOf(decoder.value()) }.getOrDefault(AccountCategory.MAIL_AND_CALENDAR)
                    } else AccountCategory.MAIL_AND_CALENDAR,
                    provider = if (carriesAccountMetadata) {
                        runCatching { AccountProvider.valueOf(decoder.value()) }.getOrDefault(AccountProvider.OTHER)
                    } else AccountProvider.OTHER,
                    authentication = if (carriesAccountMetadata) {
                        runCatching { AccountAuthentication.valueOf(decoder.value()) }.getOrDefault(AccountAuthentication.PASSWORD)
                    } else AccountAuthentication.PASSWORD,
                    signature = if (carriesSignatures) decoder.value() else ""
                )
            } else draft
        }
        val activeEmail = decoder.value()
        // Unlike the account enums, an unknown name for the destination or swipe action throws
        // from valueOf and fails the whole decode.
        val destination = ProcessedInvitationDestination.valueOf(decoder.value())
        val folder = decoder.value()
        val left = MailSwipeAction.valueOf(decoder.value())
        val right = MailSwipeAction.valueOf(decoder.value())
        val visibleCustomFolderCount = decoder.int().coerceIn(0, 50)
        val selectedCustomFolderIds = List(decoder.count(50)) { decoder.value() }
        val mailRowHeightDp = decoder.int().coerceIn(64, 140)
        // Versions v3 and later store line spacing; older ones default to 1.
        val mailLineSpacingDp = if (carriesMailLineSpacing) decoder.int().coerceIn(0, 8) else 1
        // Every version except v1 stores the text scale; v1 gets 100.
        val readingTextScalePercent = if (version != LEGACY_VERSION) decoder.int().coerceIn(80, 150) else 100
        val mailSyncIntervalMinutes = if (carriesMailSyncInterval) normalizeSyncIntervalMinutes(decoder.int()) else 15
        val calendarSyncIntervalMinutes = if (carriesCalendarSyncInterval) normalizeSyncIntervalMinutes(decoder.int()) else 15
        val favoriteCalendars = if (carriesCalendarSelection) {
            List(decoder.count(100)) { decoder.value() }
        } else emptyList()
        val selectedCalendars = if (carriesCalendarSelection) {
            List(decoder.count(100)) { decoder.value() }
        } else emptyList()
        val includeDeviceCalendars = if (carriesDeviceCalendars) decoder.value() == "1" else false
        val syncLocalCalendarsToCloud = if (carriesDeviceCalendars) decoder.value() == "1" else false
        val selectedDeviceCalendarIds = if (carriesDeviceCalendars) {
            List(decoder.count(100)) { decoder.value() }
        } else emptyList()
        val calendarDayStartHour = if (carriesCalendarDayHours) decoder.int().coerceIn(0, 23) else 7
        val calendarDayEndHour = if (carriesCalendarDayHours) {
            // Clamped into 1..24 on its own, without comparing it to the start hour as the encoder
            // does.
            decoder.int().coerceIn(1, 24)
        } else 19
        // Day colors exist from v11 on, and custom calendar colors from v12 on; older versions get
        // fixed defaults.
        val calendarTodayColor = if (carriesCalendarDayColors) decoder.value() else "#FFF0B8"
        val calendarSaturdayColor = if (carriesCalendarDayColors) decoder.value() else "#E8F2FF"
        val calendarSundayColor = if (carriesCalendarDayColors) decoder.value() else "#FFE8E8"
        val calendarColors = if (carriesCalendarColors) {
            // If a key appears twice, toMap keeps the later value.
            List(decoder.count(200)) { decoder.value() to decoder.value() }.toMap()
        } else emptyMap()
        val preferences = MailPreferences(
            destination, folder, left, right, visibleCustomFolderCount, selectedCustomFolderIds, mailRowHeightDp,
            mailLineSpacingDp, readingTextScalePercent, mailSyncIntervalMinutes, calendarSyncIntervalMinutes,
            favoriteCalendars, selectedCalendars, includeDeviceCalendars, syncLocalCalendarsToCloud, selectedDeviceCalendarIds,
            calendarDayStartHour = calendarDayStartHour, calendarDayEndHour = calendarDayEndHour,
            calendarTodayColor = calendarTodayColor, calendarSaturdayColor = calendarSaturdayColor,
            calendarSundayColor = calendarSundayColor, calendarColors = calendarColors
        ).let {
            // From v14 on, synced device calendars and the reminder are stored. Older payloads
            // reuse the selected device calendars when syncing to the cloud is on, and get a
            // 60-minute reminder.
            if (carriesPerCalendarSync) {
                // Any negative reminder, including the -1 written for null, becomes null.
                it.copy(syncedDeviceCalendarIds = List(decoder.count(100)) { decoder.value() }, defaultEventReminderMinutes = decoder.int().takeIf { minutes -> minutes >= 0 }?.coerceIn(0, 60 * 24 * 365))
            } else {
                it.copy(
                    syncedDeviceCalendarIds = if (it.syncLocalCalendarsToCloud) it.selectedDeviceCalendarIds else emptyList(),
                    defaultEventReminderMinutes = 60
                )
            }
        }
        // The per-account last event calendars exist from v17 on.
        val withLastEventCalendars = if (carriesLastEventCalendars) {
            preferences.copy(lastEventCalendarIdsByMailAccount = List(decoder.count(100)) { decoder.value() to decoder.value() }.toMap())
        } else preferences
        // The calendar mail folder map exists from v18 on, like the trailing sections below.
        val decodedPreferences = if (carriesEmailSignatureUsage) {
            withLastEventCalendars.copy(calendarMailFolders = List(decoder.count(100)) {
                val calendarId = decoder.value()
                val folderIds = List(decoder.count(1000)) { decoder.value() }
                calendarId to folderIds
            }.toMap())
        } else withLastEventCalendars
        // Each trailing section is read only while data remains. The encoder always writes a
        // leading run of these sections, so reading stops exactly where it stopped, and the later
        // sections keep their model defaults.
        val decodedAccounts = if (carriesEmailSignatureUsage && decoder.hasRemaining) accounts.map { account ->
            val newMail = decoder.bool()
            val reply = decoder.bool()
            val forward = decoder.bool()
            account.copy(signatureUsage = MailSignatureUsage(newMail, reply, forward))
        } else accounts
        val accountsWithOverrides = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            decodedAccounts.map { account -> account.copy(mailboxOverrides = decodeMailboxOverrides(decoder.value())) }
        } else decodedAccounts
        val accountsWithUnreadIndicator = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithOverrides.map { account ->
                account.copy(showUnreadInboxIndicator = decoder.value().toBooleanStrictOrNull())
            }
        } else accountsWithOverrides
        val accountsWithSignatureHtml = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithUnreadIndicator.map { account -> account.copy(signatureHtml = decoder.value()) }
        } else accountsWithUnreadIndicator
        val accountsWithTls = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithSignatureHtml.map { account -> withEncodedMailTls(account, decoder.value()) }
        } else accountsWithSignatureHtml
        val accountsWithAliases = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithTls.map { account -> account.copy(mailAliases = decodeMailAliases(decoder.value())) }
        } else accountsWithTls
        // Read whenever data remains after the aliases section, which matches the encoder always
        // writing it in front of the other-inbox section.
        val accountsWithAliasSignatureHtml = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithAliases.map { account -> withEncodedAliasSignatureHtml(account, decoder.value()) }
        } else accountsWithAliases
        val accountsWithOtherInboxSetting = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithAliasSignatureHtml.map { account -> account.copy(showUnreadInOtherInboxes = decoder.bool()) }
        } else accountsWithAliasSignatureHtml
        val preferencesWithPreview = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            decodedPreferences.copy(
                invitationPreviewBeforeMinutes = decoder.int().coerceIn(0, 240),
                invitationPreviewAfterMinutes = decoder.int().coerceIn(0, 240),
                invitationPreviewIncludeFree = decoder.bool()
            )
        } else decodedPreferences
        val targetedAccounts = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            accountsWithOtherInboxSetting.map { account -> withEncodedUnreadCountTargets(account, decoder.value()) }
        } else accountsWithOtherInboxSetting
        val accountIntervals = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            targetedAccounts.map { account ->
                val decoded = decoder.int()
                    .takeIf { minutes -> minutes >= 0 }
                    ?.let(::normalizeSyncIntervalMinutes)
                account.copy(calendarSyncIntervalMinutes = decoded)
            }
        } else targetedAccounts
        // The fields are read as id and interval pairs: an odd number of fields fails require, and
        // a non-numeric interval throws from toInt.
        val davIntervals = if (carriesEmailSignatureUsage && decoder.hasRemaining) {
            CollectionFields.decode(decoder.value()).chunked(2).associate { pair ->
                require(pair.size == 2)
                pair[0] to normalizeSyncIntervalMinutes(pair[1].toInt())
            }
        } else emptyMap()
        // A CardDAV account with no stored pair, or every account when the section is absent, gets
        // 15; the encoder treats 15 as the default, so it writes nothing for it.
        val decodedCardDavAccounts = cardDavAccounts.map { account ->
            account.copy(source = account.source.copy(
                syncIntervalMinutes = davIntervals[account.id] ?: 15
            ))
        }
        // Any data left after the last known section is not checked here.
        return MorgaVaultSnapshot(
            accountIntervals, activeEmail, preferencesWithPreview, decodedCardDavAccounts
        )
    }
}
