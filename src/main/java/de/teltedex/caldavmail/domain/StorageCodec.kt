/*
 * Converts account lists, single accounts, mail preferences, mailbox snapshots, loaded message
 * content and string sets to one text format and reads them back. The private Encoder writes every
 * field as its length, a colon and the raw text, with numbers and booleans first turned into
 * strings. The Decoder walks that text with one moving position. Each encode method writes a
 * version tag first, and the matching decode method switches on that tag so older stored layouts
 * still load, reading fields in exactly the order the encoder wrote them. Newer optional data is
 * appended at the end and detected with hasRemaining. Malformed input or an unknown tag makes
 * decoding throw.
 */
package de.teltedex.caldavmail.domain

object StorageCodec {
    /**
     * Version tags, each stored as the first value of an encoding. Only ACCOUNTS_VERSION,
     * ACCOUNT_VERSION, MAILBOX_VERSION, MESSAGE_VERSION, INVITATION_SHOW_AS_MESSAGE_VERSION,
     * PREFERENCES_VERSION and STRING_SET_VERSION are ever written. The rest are accepted only when
     * decoding. The list and single-account numbering differ by one: accounts-v8 pairs with
     * account-v7.
     */
    private const val ACCOUNTS_VERSION = "accounts-v8"
    private const val ACCOUNT_VERSION = "account-v7"
    private const val LEGACY_ACCOUNTS_V3_VERSION = "accounts-v3"
    private const val LEGACY_ACCOUNTS_V4_VERSION = "accounts-v4"
    private const val LEGACY_ACCOUNTS_V5_VERSION = "accounts-v5"
    private const val LEGACY_ACCOUNTS_V6_VERSION = "accounts-v6"
    private const val LEGACY_ACCOUNTS_V7_VERSION = "accounts-v7"
    private const val LEGACY_ACCOUNTS_VERSION = "accounts-v2"
    private const val LEGACY_ACCOUNT_V2_VERSION = "account-v2"
    private const val LEGACY_ACCOUNT_V3_VERSION = "account-v3"
    private const val LEGACY_ACCOUNT_V4_VERSION = "account-v4"
    private const val LEGACY_ACCOUNT_V5_VERSION = "account-v5"
    private const val LEGACY_ACCOUNT_V6_VERSION = "account-v6"
    private const val LEGACY_ACCOUNT_VERSION = "account-v1"
    /**
     * Mailbox layouts grow by one feature per tag. v2 adds recipient addresses, v3 adds the folder
     * delimiter and selectable flag, v4 adds attachment sizes and the UID trailer, and v5 adds the
     * display timestamp.
     */
    private const val MAILBOX_VERSION = "mailbox-v5"
    private const val DATED_MAILBOX_VERSION = "mailbox-v4"
    private const val TREE_MAILBOX_VERSION = "mailbox-v3"
    private const val ENVELOPE_MAILBOX_VERSION = "mailbox-v2"
    private const val LEGACY_MAILBOX_VERSION = "mailbox-v1"
    /**
     * Message layouts. v6 is written when the invitation has no showAs value and v7 when it has
     * one, so the tag alone tells the decoder whether to read showAs.
     */
    private const val MESSAGE_VERSION = "message-v6"
    private const val INVITATION_SHOW_AS_MESSAGE_VERSION = "message-v7"
    private const val LEGACY_THREAD_MESSAGE_VERSION = "message-v5"
    private const val LEGACY_HEADER_MESSAGE_VERSION = "message-v4"
    private const val LEGACY_ENVELOPE_MESSAGE_VERSION = "message-v3"
    private const val LEGACY_HTML_MESSAGE_VERSION = "message-v2"
    private const val LEGACY_MESSAGE_VERSION = "message-v1"
    private const val PREFERENCES_VERSION = "preferences-v15"
    private const val LEGACY_PREFERENCES_V14_VERSION = "preferences-v14"
    private const val LEGACY_PREFERENCES_V13_VERSION = "preferences-v13"
    private const val LEGACY_PREFERENCES_V12_VERSION = "preferences-v12"
    private const val LEGACY_PREFERENCES_V11_VERSION = "preferences-v11"
    private const val LEGACY_PREFERENCES_V10_VERSION = "preferences-v10"
    private const val LEGACY_PREFERENCES_V9_VERSION = "preferences-v9"
    private const val LEGACY_PREFERENCES_V8_VERSION = "preferences-v8"
    private const val LEGACY_PREFERENCES_V7_VERSION = "preferences-v7"
    private const val LEGACY_PREFERENCES_V6_VERSION = "preferences-v6"
    private const val LEGACY_PREFERENCES_V5_VERSION = "preferences-v5"
    private const val LEGACY_PREFERENCES_V4_VERSION = "preferences-v4"
    private const val LEGACY_PREFERENCES_V3_VERSION = "preferences-v3"
    private const val LEGACY_PREFERENCES_V2_VERSION = "preferences-v2"
    private const val LEGACY_PREFERENCES_VERSION = "preferences-v1"
    private const val STRING_SET_VERSION = "string-set-v1"

    /**
     * Blank entries are dropped, duplicates removed and the rest sorted, so equal sets always give
     * identical strings. For example, {"b", "", "a"} becomes "13:string-set-v11:21:a1:b": the tag,
     * the count 2, then "a" and "b".
     */
    fun encodeStringSet(values: Set<String>): String {
        val encoder = Encoder()
        encoder.value(STRING_SET_VERSION)
        val normalized = values.filter { it.isNotBlank() }.distinct().sorted()
        encoder.int(normalized.size)
        normalized.forEach { encoder.value(it) }
        return encoder.finish()
    }

    /**
     * Any tag other than STRING_SET_VERSION throws through requireVersion. The element count must
     * lie in 0..100000 or count() throws, and toSet merges any duplicates in the input.
     */
    fun decodeStringSet(raw: String): Set<String> {
        val decoder = Decoder(raw)
        return run {
            requireVersion(decoder.value(), STRING_SET_VERSION)
            List(decoder.count()) {
                decoder.value()
            }.toSet()
        }
    }

    /**
     * Writes the tag, the account count and every account's core fields. It then writes optional
     * trailing sections. Each section holds one entry per account in list order, so the decoder
     * reads sections column by column rather than account by account.
     */
    fun encodeAccounts(accounts: List<AccountDraft>): String {
        val encoder = Encoder()
        encoder.value(ACCOUNTS_VERSION)
        encoder.int(accounts.size)
        accounts.forEach { account ->
            encoder.encodeAccountFields(account)
        }
        // Each optional section also forces all sections before it, because the decoder reads them
        // in order and stops at the end of the input.
        val hasOtherInboxSetting = accounts.any {
            !it.showUnreadInOtherInboxes ||
                it.unreadCountTargetAccountKeys != null ||
                it.calendarSyncIntervalMinutes != null
        }
        // Example of the chain: if the only non-default data is one account's non-empty
        // mailAliases, then hasAliases, hasMailTls, hasSignatureHtml, hasUnreadIndicator and
        // hasOverrides all become true. The sections from signature usage through aliases are then
        // written for every account, while the later sections stay absent.
        val hasAliases = hasOtherInboxSetting || accounts.any { it.mailAliases.isNotEmpty() }
        val hasMailTls = hasAliases || accounts.any { hasExplicitMailTls(it) }
        val hasSignatureHtml = hasMailTls || accounts.any { it.signatureHtml.isNotEmpty() }
        val hasUnreadIndicator = hasSignatureHtml || accounts.any { it.showUnreadInboxIndicator != null }
        val hasOverrides = hasUnreadIndicator || accounts.any { it.mailboxOverrides.isNotEmpty() }
        // Signature usage is the first trailing section. It is written when any later section
        // exists or any account's usage differs from a freshly constructed MailSignatureUsage().
        if (
            hasOverrides ||
            accounts.any { it.signatureUsage != MailSignatureUsage() }
        ) {
            accounts.forEach { account ->
                encoder.signatureUsage(account.signatureUsage)
            }
        }
        if (hasOverrides) {
            accounts.forEach { account ->
                encoder.value(encodeMailboxOverrides(account.mailboxOverrides))
            }
        }
        if (hasUnreadIndicator) {
            accounts.forEach { account ->
                encoder.value(account.showUnreadInboxIndicator?.toString().orEmpty())
            }
        }
        if (hasSignatureHtml) {
            accounts.forEach { account ->
                encoder.value(account.signatureHtml)
            }
        }
        if (hasMailTls) {
            accounts.forEach { account ->
                encoder.value(encodeMailTls(account))
            }
        }
        if (hasAliases) {
            accounts.forEach { account ->
                encoder.value(encodeMailAliases(account.mailAliases))
            }
        }
        // The alias signature section is written only when a later section needs it, or when some
        // alias carries signature HTML. Such an alias makes mailAliases non-empty, so the earlier
        // alias section is present too.
        if (
            hasOtherInboxSetting ||
            accounts.any { account -> account.mailAliases.any { it.signatureHtml.isNotEmpty() } }
        ) {
            accounts.forEach { account -> encoder.value(encodeAliasSignatureHtml(account)) }
        }
        if (hasOtherInboxSetting) {
            accounts.forEach { encoder.bool(it.showUnreadInOtherInboxes) }
        }
        // The unread target section is also needed when only a sync interval is set, because the
        // interval section follows it and the decoder reads sections strictly in order.
        if (accounts.any { it.unreadCountTargetAccountKeys != null || it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach { encoder.value(encodeUnreadCountTargets(it)) }
        }
        if (accounts.any { it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach {
                // Null is stored as -1. Real values go through normalizeSyncIntervalMinutes before
                // writing, and decodeAccounts maps any negative value back to null.
                encoder.int(it.calendarSyncIntervalMinutes?.let(::normalizeSyncIntervalMinutes) ?: -1)
            }
        }
        return encoder.finish()
    }

    /**
     * Dispatches on the leading tag. An unknown tag raises IllegalStateException through error(),
     * and every branch reads exactly the number of accounts given by the count that follows the
     * tag.
     */
    fun decodeAccounts(raw: String): List<AccountDraft> {
        val decoder = Decoder(raw)
        return run {
            when (val version = decoder.value()) {
                // Oldest list layout: eight positional values fill the same leading AccountDraft
                // parameters that Decoder.account fills, from email address through calendar URL.
                // The remaining parameters keep their constructor defaults.
                LEGACY_ACCOUNTS_VERSION -> List(decoder.count()) {
                    AccountDraft(
                        decoder.value(), decoder.value(), decoder.value(), decoder.value(), decoder.int(),
                        decoder.value(), decoder.int(), decoder.value(),
                    )
                }
                // Each newer legacy tag switches on one more flag of Decoder.account. For example,
                // accounts-v5 reads account preferences and the new-event calendar fields but no
                // per-collection writable flag.
                LEGACY_ACCOUNTS_V3_VERSION -> List(decoder.count()) { decoder.account(false, false, false) }
                LEGACY_ACCOUNTS_V4_VERSION -> List(decoder.count()) { decoder.account(true, false, false) }
                LEGACY_ACCOUNTS_V5_VERSION -> List(decoder.count()) { decoder.account(true, true, false) }
                LEGACY_ACCOUNTS_V6_VERSION -> List(decoder.count()) { decoder.account(true, true, true) }
                LEGACY_ACCOUNTS_V7_VERSION -> List(decoder.count()) { decoder.account(true, true, true, true) }
                // Current layout: core fields with all flags on, then up to ten trailing sections.
                // Each later section is tried only while input remains.
                ACCOUNTS_VERSION -> List(decoder.count()) {
                    decoder.account(true, true, true, true, true)
                }.let { accounts ->
                    val withSignatureUsage = if (decoder.hasRemaining) {
                        accounts.zip(
                            List(accounts.size) { decoder.signatureUsage() }
                        ).map { (account, usage) -> account.copy(signatureUsage = usage) }
                    } else {
                        accounts
                    }
                    val withMailboxOverrides = if (decoder.hasRemaining) {
                        withSignatureUsage.zip(
                            List(accounts.size) { decodeMailboxOverrides(decoder.value()) },
                        ).map { (account, mailboxOverrides) -> account.copy(mailboxOverrides = mailboxOverrides) }
                    } else {
                        withSignatureUsage
                    }
                    val withInboxIndicator = if (decoder.hasRemaining) {
                        withMailboxOverrides.zip(
                            List(accounts.size) { decoder.value().toBooleanStrictOrNull() },
                        ).map { (account, showIndicator) ->
                            account.copy(showUnreadInboxIndicator = showIndicator)
                        }
                    } else {
                        withMailboxOverrides
                    }
                    val withSignatures = if (decoder.hasRemaining) {
                        withInboxIndicator.zip(List(accounts.size) { decoder.value() })
                            .map { (account, signature) -> account.copy(signatureHtml = signature) }
                    } else {
                        withInboxIndicator
                    }
                    // The raw per-account TLS string is passed whole to withEncodedMailTls, which
                    // applies it to the account.
                    val withSecurity = if (decoder.hasRemaining) {
                        withSignatures.zip(List(accounts.size) { decoder.value() })
                            .map { (account, encodedEndpoints) ->
                                withEncodedMailTls(account, encodedEndpoints)
                            }
                    } else {
                        withSignatures
                    }
                    val withAliases = if (decoder.hasRemaining) {
                        withSecurity.zip(List(accounts.size) { decoder.value() })
                            .map { (account, encodedAliases) ->
                                account.copy(mailAliases = decodeMailAliases(encodedAliases))
                            }
                    } else {
                        withSecurity
                    }
                    val withAliasSignatures = if (decoder.hasRemaining) {
                        withAliases.zip(List(accounts.size) { decoder.value() })
                            .map { (account, encoded) -> withEncodedAliasSignatureHtml(account, encoded) }
                    } else {
                        withAliases
                    }
                    // Each account's entry is a single boolean value, read in list order like
                    // every other section.
                    val withOthers = if (decoder.hasRemaining) {
                        withAliasSignatures.zip(List(accounts.size) { decoder.bool() })
                            .map { (account, show) -> account.copy(showUnreadInOtherInboxes = show) }
                    } else {
                        withAliasSignatures
                    }
                    val withTargets = if (decoder.hasRemaining) {
                        withOthers.zip(List(accounts.size) { decoder.value() }).map { (account, encoded) ->
                            withEncodedUnreadCountTargets(account, encoded)
                        }
                    } else {
                        withOthers
                    }
                    if (decoder.hasRemaining) {
                        // Negative stored minutes, including the -1 written for null, become null.
                        // Other values are normalized again on the way in.
                        withTargets.zip(List(accounts.size) { decoder.int() }).map { (account, minutes) ->
                            account.copy(
                                calendarSyncIntervalMinutes = minutes.takeIf { it >= 0 }
                                    ?.let(::normalizeSyncIntervalMinutes),
                            )
                        }
                    } else {
                        withTargets
                    }
                }
                else -> error("Nicht unterstützte Kontospeicher-Version: $version")
            }
        }
    }

    /**
     * Writes every preference in one fixed order with no optional sections apart from the trailing
     * invitation preview values. Lists are filtered of blanks, de-duplicated and capped, and
     * numbers are clamped to the same ranges decodePreferences applies.
     */
    fun encodePreferences(preferences: MailPreferences): String {
        val encoder = Encoder()
        encoder.value(PREFERENCES_VERSION)
        encoder.value(preferences.processedInvitationDestination.name)
        encoder.value(preferences.processedInvitationFolder)
        encoder.value(preferences.swipeLeftAction.name)
        encoder.value(preferences.swipeRightAction.name)
        // The visible folder count is clamped to 0..50. The selected folder ids keep at most the
        // first 50 non-blank distinct entries.
        encoder.int(preferences.visibleCustomFolderCount.coerceIn(0, 50))
        val normalizedCustomFolderIds = preferences.selectedCustomFolderIds
            .filter { it.isNotBlank() }
            .distinct()
            .take(50)
        encoder.int(normalizedCustomFolderIds.size)
        normalizedCustomFolderIds.forEach { encoder.value(it) }
        // Clamp ranges: row height 64..140 dp, line spacing 0..8 dp and reading scale 80..150
        // percent. For example, a row height of 200 is stored as 140.
        encoder.int(preferences.mailRowHeightDp.coerceIn(64, 140))
        encoder.int(preferences.mailLineSpacingDp.coerceIn(0, 8))
        encoder.int(preferences.readingTextScalePercent.coerceIn(80, 150))
        encoder.int(normalizeSyncIntervalMinutes(preferences.mailSyncIntervalMinutes))
        encoder.int(normalizeSyncIntervalMinutes(preferences.calendarSyncIntervalMinutes))
        // Favorite, selected, device and synced-device calendar id lists are each capped at 100.
        // decodePreferences reads them with the same cap.
        val normalizedFavoriteCalendarIds = preferences.favoriteCalendarIds
            .filter { it.isNotBlank() }
            .distinct()
            .take(100)
        encoder.int(normalizedFavoriteCalendarIds.size)
        normalizedFavoriteCalendarIds.forEach { encoder.value(it) }
        val normalizedSelectedCalendarIds = preferences.selectedCalendarIds
            .filter { it.isNotBlank() }
            .distinct()
            .take(100)
        encoder.int(normalizedSelectedCalendarIds.size)
        normalizedSelectedCalendarIds.forEach { encoder.value(it) }
        encoder.bool(preferences.includeDeviceCalendars)
        encoder.bool(preferences.syncLocalCalendarsToCloud)
        val normalizedDeviceCalendarIds = preferences.selectedDeviceCalendarIds
            .filter { it.isNotBlank() }
            .distinct()
            .take(100)
        encoder.int(normalizedDeviceCalendarIds.size)
        normalizedDeviceCalendarIds.forEach { encoder.value(it) }
        encoder.int(preferences.calendarDayStartHour.coerceIn(0, 23))
        // The end hour must come after the clamped start hour. For example, start 22 and end 10
        // give coerceIn(23, 24), so 23 is stored. A start of 30 clamps to 23, which forces the end
        // to 24.
        encoder.int(
            preferences.calendarDayEndHour.coerceIn(
                preferences.calendarDayStartHour.coerceIn(0, 23) + 1,
                24,
            ),
        )
        // The day colors are cut to at most 9 characters. Unlike calendarColors, they get no
        // format check.
        encoder.value(preferences.calendarTodayColor.take(9))
        encoder.value(preferences.calendarSaturdayColor.take(9))
        encoder.value(preferences.calendarSundayColor.take(9))
        // Only entries whose color is exactly '#' plus six hex digits survive, at most 200 of
        // them, and colors are uppercased. For example, "#a1b2c3" is stored as "#A1B2C3", while an
        // entry with "red" is dropped.
        val normalizedCalendarColors = preferences.calendarColors.entries
            .filter { (id, color) -> id.isNotBlank() && color.matches(Regex("#[0-9A-Fa-f]{6}")) }
            .distinctBy { it.key }
            .take(200)
        encoder.int(normalizedCalendarColors.size)
        normalizedCalendarColors.forEach { (id, color) ->
            encoder.value(id)
            encoder.value(color.uppercase())
        }
        val normalizedSyncedDeviceCalendarIds = preferences.syncedDeviceCalendarIds
            .filter { it.isNotBlank() }
            .distinct()
            .take(100)
        encoder.int(normalizedSyncedDeviceCalendarIds.size)
        normalizedSyncedDeviceCalendarIds.forEach { encoder.value(it) }
        // Null is stored as -1. Otherwise the value is clamped to 0..525600 minutes, that is, 60 *
        // 24 * 365.
        encoder.int(
            preferences.defaultEventReminderMinutes
                ?.coerceIn(0, 60 * 24 * 365)
                ?: -1,
        )
        // Account keys are de-duplicated without regard to case, so for "A@x" and "a@x" only the
        // one met first in map iteration is kept. Entries with a blank key or blank calendar id
        // are dropped.
        val lastEventCalendars = preferences.lastEventCalendarIdsByMailAccount.entries
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .distinctBy { it.key.lowercase() }
            .take(100)
        encoder.int(lastEventCalendars.size)
        lastEventCalendars.forEach { (account, calendarId) ->
            encoder.value(account)
            encoder.value(calendarId)
        }
        // Written without filtering or caps: the map size, then for each account its key, its
        // folder count and each folder name.
        encoder.int(preferences.calendarMailFolders.size)
        preferences.calendarMailFolders.forEach { (account, folders) ->
            encoder.value(account)
            encoder.int(folders.size)
            folders.forEach(encoder::value)
        }
        // The invitation preview fields come last. decodePreferences treats them as optional, so
        // older strings with the same tag still load.
        encoder.int(preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240))
        encoder.int(preferences.invitationPreviewAfterMinutes.coerceIn(0, 240))
        encoder.bool(preferences.invitationPreviewIncludeFree)
        return encoder.finish()
    }

    /**
     * Each legacy tag has its own fixed read sequence. Unknown enum names make valueOf throw
     * IllegalArgumentException, and an unknown tag raises IllegalStateException through error().
     */
    fun decodePreferences(raw: String): MailPreferences {
        val decoder = Decoder(raw)
        return run {
            when (val version = decoder.value()) {
                // v1 stores only the first five preferences. The remaining MailPreferences
                // parameters keep their constructor defaults.
                LEGACY_PREFERENCES_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                )
                // Each following legacy branch repeats the previous reads and adds fields in this
                // order: v2 custom folder ids, v3 row height, v4 reading scale, v5 line spacing,
                // v6 and v7 the mail and calendar sync intervals, v8 favorite and selected
                // calendars, v9 the device calendar flags and ids, v10 the day hours.
                LEGACY_PREFERENCES_V2_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                )
                LEGACY_PREFERENCES_V3_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                )
                // v4 has no line spacing value, so the reading scale is passed by name and line
                // spacing keeps its default.
                LEGACY_PREFERENCES_V4_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                )
                LEGACY_PREFERENCES_V5_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                )
                LEGACY_PREFERENCES_V6_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                    normalizeSyncIntervalMinutes(decoder.int()),
                )
                LEGACY_PREFERENCES_V7_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    normalizeSyncIntervalMinutes(decoder.int()),
                )
                // The encoder never writes more than 100 ids for these lists, matching the read
                // cap.
                LEGACY_PREFERENCES_V8_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                )
                LEGACY_PREFERENCES_V9_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    decoder.bool(),
                    decoder.bool(),
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                )
                LEGACY_PREFERENCES_V10_VERSION -> MailPreferences(
                    ProcessedInvitationDestination.valueOf(decoder.value()),
                    decoder.value(),
                    MailSwipeAction.valueOf(decoder.value()),
                    MailSwipeAction.valueOf(decoder.value()),
                    decoder.int().coerceIn(0, 50),
                    List(decoder.count()) { decoder.value() },
                    decoder.int().coerceIn(64, 140),
                    decoder.int().coerceIn(0, 8),
                    decoder.int().coerceIn(80, 150),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    normalizeSyncIntervalMinutes(decoder.int()),
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    decoder.bool(),
                    decoder.bool(),
                    List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    calendarDayStartHour = decoder.int().coerceIn(0, 23),
                    calendarDayEndHour = decoder.int().coerceIn(1, 24),
                )
                // v11 through v15 share one branch. Values are read into locals in stream order
                // first, because which later fields exist depends on the tag.
                LEGACY_PREFERENCES_V11_VERSION,
                LEGACY_PREFERENCES_V12_VERSION,
                LEGACY_PREFERENCES_V13_VERSION,
                LEGACY_PREFERENCES_V14_VERSION,
                PREFERENCES_VERSION -> {
                    val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                    val processedFolder = decoder.value()
                    val swipeLeftAction = MailSwipeAction.valueOf(decoder.value())
                    val swipeRightAction = MailSwipeAction.valueOf(decoder.value())
                    val visibleCustomFolderCount = decoder.int().coerceIn(0, 50)
                    val selectedCustomFolderIds = List(decoder.count()) { decoder.value() }
                    val mailRowHeightDp = decoder.int().coerceIn(64, 140)
                    val mailLineSpacingDp = decoder.int().coerceIn(0, 8)
                    val readingTextScalePercent = decoder.int().coerceIn(80, 150)
                    val mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                    val calendarSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                    val favoriteCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                    val selectedCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                    val includeDeviceCalendars = decoder.bool()
                    val syncLocalCalendarsToCloud = decoder.bool()
                    val selectedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                    val calendarDayStartHour = decoder.int().coerceIn(0, 23)
                    // On decode the end hour is only clamped to 1..24. The rule that it must
                    // exceed the start hour is applied in encodePreferences.
                    val calendarDayEndHour = decoder.int().coerceIn(1, 24)
                    // Colors are read back as stored, without the length cut or hex check used
                    // when encoding.
                    val calendarTodayColor = decoder.value()
                    val calendarSaturdayColor = decoder.value()
                    val calendarSundayColor = decoder.value()
                    // v11 has no calendar color block, so the map is empty for it. Every later
                    // version stores up to 200 id and color pairs.
                    val calendarColors = if (version != LEGACY_PREFERENCES_V11_VERSION) {
                        List(decoder.count().coerceAtMost(200)) { decoder.value() to decoder.value() }.toMap()
                    } else {
                        emptyMap()
                    }
                    val basePreferences = MailPreferences(
                        destination, processedFolder, swipeLeftAction, swipeRightAction, visibleCustomFolderCount,
                        selectedCustomFolderIds, mailRowHeightDp, mailLineSpacingDp, readingTextScalePercent,
                        mailSyncIntervalMinutes, calendarSyncIntervalMinutes, favoriteCalendarIds, selectedCalendarIds,
                        includeDeviceCalendars, syncLocalCalendarsToCloud, selectedDeviceCalendarIds,
                        calendarDayStartHour = calendarDayStartHour,
                        calendarDayEndHour = calendarDayEndHour,
                        calendarTodayColor = calendarTodayColor,
                        calendarSaturdayColor = calendarSaturdayColor,
                        calendarSundayColor = calendarSundayColor,
                        calendarColors = calendarColors,
                    )
                    // From v13 on, the synced device calendar ids and the reminder, with -1
                    // meaning null, are stored explicitly.
                    val reminderEncodedPreferences = if (
                        version == LEGACY_PREFERENCES_V13_VERSION ||
                        version == LEGACY_PREFERENCES_V14_VERSION ||
                        version == PREFERENCES_VERSION
                    ) {
                        basePreferences.copy(
                            syncedDeviceCalendarIds = List(
                                decoder.count().coerceAtMost(100),
                            ) { decoder.value() },
                            defaultEventReminderMinutes = decoder.int().takeIf { it >= 0 }?.coerceIn(0, 60 * 24 * 365),
                        )
                    } else {
                        // Before v13 these values are derived instead: synced ids copy the
                        // selected device ids when local calendars sync to the cloud, and the
                        // reminder becomes 60 minutes.
                        basePreferences.copy(
                            syncedDeviceCalendarIds = if (basePreferences.syncLocalCalendarsToCloud) {
                                basePreferences.selectedDeviceCalendarIds
                            } else {
                                emptyList()
                            },
                            defaultEventReminderMinutes = 60,
                        )
                    }
                    // v14 and v15 add the last-used calendar per mail account as id pairs.
                    val preferencesWithLastCalendars = if (
                        version == PREFERENCES_VERSION ||
                        version == LEGACY_PREFERENCES_V14_VERSION
                    ) {
                        reminderEncodedPreferences.copy(
                            lastEventCalendarIdsByMailAccount = List(
                                decoder.count().coerceAtMost(100),
                            ) { decoder.value() to decoder.value() }.toMap(),
                        )
                    } else {
                        reminderEncodedPreferences
                    }
                    // Only v15 stores the calendar mail folders, as account keys each followed by
                    // a counted folder list.
                    val preferences = if (version == PREFERENCES_VERSION) {
                        preferencesWithLastCalendars.copy(
                            calendarMailFolders = List(decoder.count()) {
                                decoder.value() to List(decoder.count()) { decoder.value() }
                            }.toMap(),
                        )
                    } else {
                        preferencesWithLastCalendars
                    }
                    // The preview fields are read only for v15 and only when input remains.
                    // Otherwise they keep whatever the earlier copies carried.
                    if (version == PREFERENCES_VERSION && decoder.hasRemaining) {
                        preferences.copy(
                            invitationPreviewBeforeMinutes = decoder.int().coerceIn(0, 240),
                            invitationPreviewAfterMinutes = decoder.int().coerceIn(0, 240),
                            invitationPreviewIncludeFree = decoder.bool(),
                        )
                    } else {
                        preferences
                    }
                }
                else -> error("Nicht unterstützte Einstellungs-Version: $version")
            }
        }
    }

    /**
     * Same trailing-section scheme as encodeAccounts, for a single account. Here the sync interval
     * is written only when non-null, because ending the string already marks it as absent.
     * decodeAccount still maps negative values to null.
     */
    fun encodeAccount(account: AccountDraft): String {
        val encoder = Encoder()
        encoder.value(ACCOUNT_VERSION)
        encoder.encodeAccountFields(account)
        val hasOtherInboxSetting = !account.showUnreadInOtherInboxes ||
            account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null
        val hasAliases = hasOtherInboxSetting || account.mailAliases.isNotEmpty()
        val hasMailTls = hasAliases || hasExplicitMailTls(account)
        val hasSignatureHtml = hasMailTls || account.signatureHtml.isNotEmpty()
        val hasUnreadIndicator = hasSignatureHtml || account.showUnreadInboxIndicator != null
        // The same cascade as in encodeAccounts, with the operands of || reversed. The result is
        // identical, so each written section still implies all earlier ones.
        val hasOverrides = account.mailboxOverrides.isNotEmpty() || hasUnreadIndicator
        if (
            hasOverrides ||
            account.signatureUsage != MailSignatureUsage()
        ) {
            encoder.signatureUsage(account.signatureUsage)
        }
        if (hasOverrides) {
            encoder.value(encodeMailboxOverrides(account.mailboxOverrides))
        }
        if (hasUnreadIndicator) {
            encoder.value(account.showUnreadInboxIndicator?.toString().orEmpty())
        }
        if (hasSignatureHtml) {
            encoder.value(account.signatureHtml)
        }
        if (hasMailTls) {
            encoder.value(encodeMailTls(account))
        }
        if (hasAliases) {
            encoder.value(encodeMailAliases(account.mailAliases))
        }
        if (
            hasOtherInboxSetting ||
            account.mailAliases.any { it.signatureHtml.isNotEmpty() }
        ) {
            encoder.value(encodeAliasSignatureHtml(account))
        }
        if (hasOtherInboxSetting) {
            encoder.bool(account.showUnreadInOtherInboxes)
        }
        // Needed whenever the interval follows, because decodeAccount reads the targets value
        // before the interval.
        if (
            account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null
        ) {
            encoder.value(encodeUnreadCountTargets(account))
        }
        account.calendarSyncIntervalMinutes?.let {
            encoder.int(normalizeSyncIntervalMinutes(it))
        }
        return encoder.finish()
    }

    /**
     * Single-account tags are numbered one lower than list tags for the same layout. For example,
     * account-v2 uses the same field set as accounts-v3.
     */
    fun decodeAccount(raw: String): AccountDraft {
        val decoder = Decoder(raw)
        return run {
            when (val version = decoder.value()) {
                LEGACY_ACCOUNT_VERSION -> AccountDraft(
                    decoder.value(), decoder.value(), decoder.value(), decoder.value(), decoder.int(),
                    decoder.value(), decoder.int(), decoder.value(),
                )
                LEGACY_ACCOUNT_V2_VERSION -> decoder.account(false, false, false)
                LEGACY_ACCOUNT_V3_VERSION -> decoder.account(true, false, false)
                LEGACY_ACCOUNT_V4_VERSION -> decoder.account(true, true, false)
                LEGACY_ACCOUNT_V5_VERSION -> decoder.account(true, true, true)
                LEGACY_ACCOUNT_V6_VERSION -> decoder.account(true, true, true, true)
                // Applies each optional section in the encodeAccount order and stops applying at
                // the end of input. Fields never reached keep what Decoder.account produced.
                ACCOUNT_VERSION -> {
                    var account = decoder.account(true, true, true, true, true)
                    if (decoder.hasRemaining) {
                        account = account.copy(signatureUsage = decoder.signatureUsage())
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(
                            mailboxOverrides = decodeMailboxOverrides(decoder.value()),
                        )
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(showUnreadInboxIndicator = decoder.value().toBooleanStrictOrNull())
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(signatureHtml = decoder.value())
                    }
                    if (decoder.hasRemaining) {
                        account = withEncodedMailTls(account, decoder.value())
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(mailAliases = decodeMailAliases(decoder.value()))
                    }
                    if (decoder.hasRemaining) {
                        account = withEncodedAliasSignatureHtml(account, decoder.value())
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(showUnreadInOtherInboxes = decoder.bool())
                    }
                    if (decoder.hasRemaining) {
                        account = withEncodedUnreadCountTargets(account, decoder.value())
                    }
                    if (decoder.hasRemaining) {
                        account = account.copy(
                            calendarSyncIntervalMinutes = decoder.int().takeIf { it >= 0 }
                                ?.let(::normalizeSyncIntervalMinutes),
                        )
                    }
                    account
                }
                else -> error("Nicht unterstützte Konto-Version: $version")
            }
        }
    }

    /**
     * Writes the mailbox list, then the message list, then an optional UID trailer. Each block's
     * entries are counted so the decoder knows where one block ends.
     */
    fun encodeMailbox(snapshot: MailboxSnapshot): String {
        val encoder = Encoder()
        encoder.value(MAILBOX_VERSION)
        encoder.int(snapshot.mailboxes.size)
        snapshot.mailboxes.forEach { mailbox ->
            encoder.value(mailbox.id)
            encoder.value(mailbox.displayName)
            encoder.int(mailbox.unreadCount)
            encoder.value(mailbox.role.name)
            encoder.value(mailbox.hierarchyDelimiter)
            encoder.bool(mailbox.selectable)
        }
        encoder.int(snapshot.messages.size)
        snapshot.messages.forEach { message ->
            encoder.value(message.id)
            encoder.value(message.mailboxId)
            encoder.value(message.senderName)
            encoder.value(message.senderAddress)
            encoder.value(message.subject)
            encoder.value(message.preview)
            encoder.long(message.receivedAtEpochMillis)
            encoder.bool(message.isRead)
            encoder.bool(message.isStarred)
            encoder.bool(message.hasAttachments)
            // Recipient addresses are stored as a single string value, not as a counted list.
            encoder.value(message.recipientAddresses)
            // An unknown attachment size is stored as -1 and decoded back to null.
            encoder.long(message.attachmentBytes ?: -1L)
            encoder.long(message.displayAtEpochMillis)
        }
        // uidNext is written only after a positive uidValidity. The decoder likewise reads uidNext
        // only when the uidValidity it read is positive, so a lone uidNext never appears.
        if (snapshot.uidValidity > 0L) {
            encoder.long(snapshot.uidValidity)
            if (snapshot.uidNext > 0L) encoder.long(snapshot.uidNext)
        }
        return encoder.finish()
    }

    /**
     * Works out which fields exist from the tag, then reads mailboxes, messages and the optional
     * UID pair.
     */
    fun decodeMailbox(raw: String): MailboxSnapshot {
        val decoder = Decoder(raw)
        return run {
            val version = decoder.value()
            // Feature flags build on each other. v4 and v5 carry attachment sizes, v3 and later
            // carry tree data, and only v5 carries the display timestamp. An unknown tag makes
            // require throw IllegalArgumentException.
            val hasAttachmentSizes = version == MAILBOX_VERSION || version == DATED_MAILBOX_VERSION
            val hasTree = hasAttachmentSizes || version == TREE_MAILBOX_VERSION
            require(
                hasTree ||
                    version == ENVELOPE_MAILBOX_VERSION ||
                    version == LEGACY_MAILBOX_VERSION,
            )
            val hasReceivedDate = version == MAILBOX_VERSION
            val mailboxes = List(decoder.count()) {
                // Kotlin evaluates arguments left to right, named ones included, so these decoder
                // calls consume fields in encoded order. Layouts without tree data get "/" as
                // delimiter and a selectable folder.
                Mailbox(decoder.value(), decoder.value(), decoder.int(), MailboxRole.valueOf(decoder.value()),
                    hierarchyDelimiter = if (hasTree) decoder.value() else "/",
                    selectable = if (hasTree) decoder.bool() else true)
            }
            val messages = List(decoder.count()) {
                // Reads the fields in the order encodeMailbox writes them, from the message id
                // through the received timestamp, the three flags, the recipients and the
                // attachment size.
                MailMessageSummary(decoder.value(), decoder.value(), decoder.value(), decoder.value(), decoder.value(),
                    decoder.value(), decoder.long(), decoder.bool(), decoder.bool(), decoder.bool(),
                    if (version == LEGACY_MAILBOX_VERSION) "" else decoder.value(),
                    if (hasAttachmentSizes) decoder.long().takeIf { it >= 0L } else null,
                ).let {
                    if (hasReceivedDate) {
                        it.copy(displayAtEpochMillis = decoder.long())
                    } else {
                        it
                    }
                }
            }

            // Only v4 and v5 can carry a UID trailer. Negative stored values clamp to 0, and a
            // uidValidity of 0 also suppresses reading uidNext.
            val uidValidity = if (hasAttachmentSizes && decoder.hasRemaining) {
                decoder.long().coerceAtLeast(0L)
            } else {
                0L
            }
            val uidNext = if (uidValidity > 0L && decoder.hasRemaining) {
                decoder.long().coerceAtLeast(0L)
            } else {
                0L
            }
            MailboxSnapshot(mailboxes, messages, uidValidity, uidNext)
        }
    }

    /**
     * The tag is chosen from the content so the decoder knows whether a showAs value follows the
     * invitation fields.
     */
    fun encodeMessage(content: LoadedMessageContent): String {
        val encoder = Encoder()
        encoder.value(if (content.invitation?.showAs == null) MESSAGE_VERSION else INVITATION_SHOW_AS_MESSAGE_VERSION)
        encoder.value(content.text)
        encoder.value(content.html)
        encoder.value(content.senderAddress)
        encoder.value(content.recipientAddresses)
        encoder.bool(content.convertedFromHtml)
        encoder.bool(content.truncated)
        encoder.int(content.attachments.size)
        content.attachments.forEach {
            encoder.value(it.partId)
            encoder.value(it.fileName)
            encoder.value(it.mimeType)
            encoder.int(it.size)
            encoder.bool(it.inline)
        }
        // A presence boolean precedes the invitation block so the decoder can tell whether any
        // invitation fields follow.
        encoder.bool(content.invitation != null)
        content.invitation?.let { invitation ->
            encoder.value(invitation.method)
            encoder.value(invitation.uid)
            encoder.int(invitation.sequence)
            encoder.value(invitation.summary)
            encoder.value(invitation.description)
            encoder.value(invitation.location)
            encoder.value(invitation.organizer)
            encoder.int(invitation.attendees.size)
            invitation.attendees.forEach(encoder::value)
            encoder.long(invitation.startEpochMillis)
            encoder.long(invitation.endEpochMillis)
            encoder.value(invitation.timeZoneId)
            encoder.value(invitation.recurrenceRule)
            encoder.value(invitation.recurrenceId)
            encoder.value(invitation.periodLabel)
            encoder.bool(invitation.actionable)
            encoder.value(invitation.recurrenceTimeZoneId)
            // Written only when non-null, which matches the v7 tag chosen above.
            invitation.showAs?.let { encoder.value(it.name) }
        }
        encoder.bool(content.headers != null)
        content.headers?.let {
            encoder.value(it.from)
            encoder.value(it.to)
            encoder.value(it.cc)
            encoder.value(it.date)
            encoder.value(it.subject)
            encoder.value(it.replyTo)
            // A presence flag comes before the optional message id, because the format has no null
            // marker of its own.
            encoder.bool(it.messageId != null)
            if (it.messageId != null) encoder.value(it.messageId)
            encoder.value(it.replyReferences)
        }
        // The last value. decodeMessage reads it only if input remains and defaults to 0
        // otherwise.
        encoder.int(content.calendarParsingVersion)
        return encoder.finish()
    }

    /**
     * Derives feature flags from the tag, then reads fields in the order encodeMessage writes
     * them.
     */
    fun decodeMessage(raw: String): LoadedMessageContent {
        val decoder = Decoder(raw)
        return run {
            val version = decoder.value()
            // Each flag implies the ones below it. For example, message-v5 enables message id,
            // headers, envelope and HTML but neither the recurrence time zone nor showAs.
            val hasShowAs = version == INVITATION_SHOW_AS_MESSAGE_VERSION
            val hasRecurrenceTimeZone = hasShowAs || version == MESSAGE_VERSION
            val hasMessageId = hasRecurrenceTimeZone ||
                version == LEGACY_THREAD_MESSAGE_VERSION
            val hasHeaders =
                hasMessageId ||
                    version == LEGACY_HEADER_MESSAGE_VERSION
            val hasEnvelope =
                hasHeaders ||
                    version == LEGACY_ENVELOPE_MESSAGE_VERSION
            val hasHtml =
                hasEnvelope ||
                    version == LEGACY_HTML_MESSAGE_VERSION
            // Any tag outside message-v1 through message-v7 throws IllegalStateException here,
            // before any field is read.
            check(hasHtml || version == LEGACY_MESSAGE_VERSION) {
                "Der lokale Speicher hat eine nicht unterstützte Version."
            }
            val text = decoder.value()
            val html = if (hasHtml) decoder.value() else ""
            val senderAddress = if (hasEnvelope) decoder.value() else ""
            val recipientAddresses = if (hasEnvelope) decoder.value() else ""
            val converted = decoder.bool()
            val truncated = decoder.bool()
            val attachments = List(decoder.count()) { AttachmentSummary(
                decoder.value(), decoder.value(), decoder.value(), decoder.int(), decoder.bool(),
            ) }
            val invitation = if (decoder.bool()) CalendarInvitationDetails(
                method = decoder.value(), uid = decoder.value(), sequence = decoder.int(), summary = decoder.value(),
                description = decoder.value(), location = decoder.value(), organizer = decoder.value(),
                attendees = List(decoder.count()) { decoder.value() },
                startEpochMillis = decoder.long(), endEpochMillis = decoder.long(), timeZoneId = decoder.value(),
                recurrenceRule = decoder.value(), recurrenceId = decoder.value(),
                periodLabel = decoder.value(), actionable = decoder.bool(),
                recurrenceTimeZoneId = if (hasRecurrenceTimeZone) decoder.value() else "",
                showAs = if (hasShowAs) CalendarShowAs.valueOf(decoder.value()) else null,
            ) else null
            // Layouts before v4 have no header presence boolean at all. In that case nothing is
            // read here and headers stay null.
            val headers = if (hasHeaders && decoder.bool()) MailHeaderDetails(
                from = decoder.value(), to = decoder.value(), cc = decoder.value(),
                date = decoder.value(), subject = decoder.value(), replyTo = decoder.value(),
            ).run {
                if (hasMessageId) {
                    copy(
                        messageId = if (decoder.bool()) decoder.value() else null,
                        replyReferences = decoder.value(),
                    )
                } else {
                    this
                }
            } else null
            // Older strings ending before this value get 0.
            val calendarParsingVersion = if (decoder.hasRemaining) decoder.int() else 0
            LoadedMessageContent(
                text,
                converted,
                truncated,
                attachments,
                invitation,
                html,
                senderAddress,
                recipientAddresses,
                headers,
                calendarParsingVersion,
            )
        }
    }

    /**
     * Used by decodeStringSet. Any mismatch, including an empty tag, throws IllegalStateException.
     */
    private fun requireVersion(actual: String, expected: String) {
        if (actual != expected) {
            throw IllegalStateException("Der lokale Speicher hat eine nicht unterstützte Version.")
        }
    }

    /**
     * The field order must match Decoder.account with all five flags on. Reordering it would
     * misread both new and previously stored data.
     */
    private fun Encoder.encodeAccountFields(account: AccountDraft) {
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
        bool(account.notifyNewMail)
        int(normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes))
        // The count and the written entries are both capped at 100, so the count always matches
        // the number of collections that follow.
        int(account.calendarCollections.size.coerceAtMost(100))
        account.calendarCollections.take(100).forEach { calendar ->
            value(calendar.url)
            value(calendar.displayName)
            bool(calendar.isWritable)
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

    /**
     * Each flag enables one group of fields added in a later layout. Absent groups get fixed
     * defaults instead of reads: empty strings, writable collections, and the MAIL_AND_CALENDAR,
     * OTHER and PASSWORD enum values.
     */
    private fun Decoder.account(
        includeAccountPreferences: Boolean,
        includeNewEventCalendar: Boolean,
        includeCalendarWritable: Boolean,
        includeAccountIdentity: Boolean = false,
        includeSignature: Boolean = false,
    ): AccountDraft {
        val emailAddress = value(); val username = value(); val password = value()
        val imapHost = value(); val imapPort = int(); val smtpHost = value(); val smtpPort = int()
        val calendarUrl = value(); val calendarUsername = value(); val calendarPassword = value()
        // The oldest flagged layout stops after the ten server and credential fields, and
        // AccountDraft defaults fill the rest.
        if (!includeAccountPreferences) {
            return AccountDraft(
                emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
                calendarUrl, calendarUsername, calendarPassword,
            )
        }
        val notifyNewMail = bool()
        val mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(int())
        val collections = List(
            count().coerceAtMost(100),
        ) {
            CalendarCollection(
                url = value(),
                displayName = value(),
                isWritable = if (includeCalendarWritable) bool() else true,
            )
        }
        // An unrecognized stored mode name falls back to ALWAYS_USE_SELECTED instead of failing
        // the whole decode. The identity enums below follow the same pattern.
        val invitationMode = runCatching { InvitationCalendarMode.valueOf(value()) }
            .getOrDefault(InvitationCalendarMode.ALWAYS_USE_SELECTED)
        val defaultCalendarUrl = value()
        val defaultNewEventAccountEmail = if (includeNewEventCalendar) value() else ""
        val defaultNewEventCalendarUrl = if (includeNewEventCalendar) value() else ""
        val accountId = if (includeAccountIdentity) value() else ""
        val displayName = if (includeAccountIdentity) value() else ""
        val category = if (includeAccountIdentity) {
            runCatching { AccountCategory.valueOf(value()) }.getOrDefault(AccountCategory.MAIL_AND_CALENDAR)
        } else {
            AccountCategory.MAIL_AND_CALENDAR
        }
        val provider = if (includeAccountIdentity) {
            runCatching { AccountProvider.valueOf(value()) }.getOrDefault(AccountProvider.OTHER)
        } else {
            AccountProvider.OTHER
        }
        val authentication = if (includeAccountIdentity) {
            runCatching { AccountAuthentication.valueOf(value()) }.getOrDefault(AccountAuthentication.PASSWORD)
        } else {
            AccountAuthentication.PASSWORD
        }
        val signature = if (includeSignature) value() else ""
        return AccountDraft(
            emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
            calendarUrl, calendarUsername, calendarPassword, notifyNewMail, mailSyncIntervalMinutes, collections,
            invitationMode, defaultCalendarUrl, defaultNewEventAccountEmail, defaultNewEventCalendarUrl,
            accountId, displayName, category, provider, authentication, signature,
        )
    }

    /**
     * Three booleans in a fixed order. Decoder.signatureUsage reads them back in the same order.
     */
    private fun Encoder.signatureUsage(usage: MailSignatureUsage) {
        bool(usage.newMail)
        bool(usage.reply)
        bool(usage.forward)
    }

    private fun Decoder.signatureUsage() = MailSignatureUsage(
        newMail = bool(),
        reply = bool(),
        forward = bool(),
    )

    /**
     * Reads values sequentially from one string. position always points at the next length prefix,
     * and every read advances it past the value it returns.
     */
    private class Decoder(private val source: String) {
        private var position = 0

        // True while unread characters remain. The decode methods use it to detect optional
        // trailing sections.
        val hasRemaining: Boolean
            get() = position < source.length

        // Parses "<length>:<text>" at position. For example, with source "5:hello3:abc" the first
        // call returns "hello" and moves position to 7, and the next returns "abc". "0:" yields an
        // empty string.
        fun value(): String {
            val separator = source.indexOf(':', startIndex = position).also { if (it < 0) malformed() }
            val length = source.substring(position, separator).toIntOrNull() ?: malformed()
            // Rejects negative lengths and lengths that run past the end of the source, so
            // substring never goes out of bounds.
            if (length < 0 || separator + 1 + length > source.length) malformed()
            val result = source.substring(separator + 1, separator + 1 + length)
            position = separator + 1 + length
            return result
        }

        // Numbers are stored as their decimal text, so -1 arrives as the value "-1", written
        // "2:-1".
        fun int(): Int = value().toIntOrNull() ?: malformed()

        fun long(): Long = value().toLongOrNull() ?: malformed()

        // Only "1" and "0" are accepted, and any other text throws with the offending value in the
        // message.
        fun bool(): Boolean = when (val raw = value()) {
            "1" -> true
            "0" -> false
            else -> malformed("Ungültiger Wahrheitswert: $raw")
        }

        // Counts outside 0..100000 throw, which keeps corrupted input from starting very large
        // List allocations.
        fun count(): Int {
            val value = int()
            if (value !in 0..100_000) malformed()
            return value
        }

        private fun malformed(message: String = "Der lokale Speicher ist beschädigt."): Nothing {
            throw IllegalStateException(message)
        }
    }

    /**
     * Appends length-prefixed values to one builder. finish returns the accumulated text and may
     * be called repeatedly, since the builder is not cleared.
     */
    private class Encoder {
        private val target = StringBuilder()

        /**
         * The prefix is String.length in UTF-16 units, the same unit Decoder uses with substring,
         * so non-ASCII text round-trips.
         */
        fun value(value: String) {
            target.append(value.length).append(':').append(value)
        }

        fun int(value: Int) = value(value.toString())

        fun long(value: Long) = value(value.toString())

        /**
         * Booleans become "1" or "0", the only two values Decoder.bool accepts.
         */
        fun bool(value: Boolean) = value(if (value) "1" else "0")

        fun finish(): String = target.toString()
    }
}
