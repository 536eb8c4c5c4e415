package de.teltedex.caldavmail.domain

/**
 * Vom Nutzer eingegebene Werte für ein Konto.
 */
data class AccountDraft(
    val emailAddress: String,
    val username: String,
    val password: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val calendarUrl: String,
    val calendarUsername: String = "",
    val calendarPassword: String = "",
    val notifyNewMail: Boolean = true,
    val mailSyncIntervalMinutes: Int = 15,
    /** Kalender-Collections dieses Kontos; standardmäßig leer. */
    val calendarCollections: List<CalendarCollection> = emptyList(),
    /** Einladungsmodus der CalDAV-Verbindung. */
    val invitationCalendarMode: InvitationCalendarMode = InvitationCalendarMode.ALWAYS_USE_SELECTED,
    /** Fester Einladungskalender als Collection-URL. Leer = keiner. */
    val defaultInvitationCalendarUrl: String = "",
    /** Konto, in dem neue Termine angelegt werden. Leer = keins. */
    val defaultNewEventCalendarAccountEmail: String = "",
    /** Kalender innerhalb des oben gewählten Kontos, in den neue Termine gelegt werden. */
    val defaultNewEventCalendarUrl: String = "",
    val accountId: String = "",
    val displayName: String = "",
    val category: AccountCategory = AccountCategory.MAIL_AND_CALENDAR,
    val provider: AccountProvider = AccountProvider.OTHER,
    val authentication: AccountAuthentication = AccountAuthentication.PASSWORD,
    val signature: String = "",
    /** Wo die Unterschrift verwendet wird. */
    val signatureUsage: MailSignatureUsage = MailSignatureUsage(),
    /** Rollen-Überschreibungen für Postfächer. */
    val mailboxOverrides: Map<MailboxRole, String> = emptyMap(),
    /** Optionaler Konto-Override für den Posteingang-Indikator; `null` = keiner. */
    val showUnreadInboxIndicator: Boolean? = null,
    /** Optionale HTML-Unterschrift; [signature] ist die Text-Variante. */
    val signatureHtml: String = "",
    /** Transportverschlüsselung für IMAP- bzw. SMTP-Verbindungen. */
    val imapTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    val smtpTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    /** Absender-Adressen (Aliase) des Kontos. */
    val mailAliases: List<MailAlias> = emptyList(),
    /** Ob ungelesene Nachrichten dieses Kontos auch in anderen Posteingängen angezeigt werden. */
    val showUnreadInOtherInboxes: Boolean = true,
    /** Explizite Ziel-Konten für die Ungelesen-Anzeige; `null` = keine explizite Auswahl. */
    val unreadCountTargetAccountKeys: List<String>? = null,
    /** Kalenderabgleich in Minuten; `null` = kein kontoeigener Wert. */
    val calendarSyncIntervalMinutes: Int? = null,
    /** Internes Signal: beim Speichern eine verknüpfte Kalenderverbindung entkoppeln. */
    internal val splitLinkedCalendarOnSave: Boolean = false,
    /** Internes Signal: die Mail-Dienste wurden vor dem Speichern geprüft. */
    internal val mailServicesCheckedOnSave: Boolean = false,
    /** Internes Signal: geprüfte Adressbuch-Auswahl für das Speichern; `null` = keine. */
    internal val checkedAddressBookOnSave: Pair<String, AddressBookSource>? = null,
    // Added after the first commit's fields so StorageCodec's positional construction still fits.
    /** Collection used for calendar requests; blank = [calendarUrl], the server URL the user typed. */
    val calendarCollectionUrl: String = "",
    /** Record id of a calendar-only connection, given when the add dialog creates it. */
    val calendarRecordId: String = "",
    /** Name the user gave a calendar-only connection. */
    val calendarDisplayName: String = "",
)
