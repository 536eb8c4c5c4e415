package de.teltedex.caldavmail.domain

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.content.ContextCompat
import de.teltedex.caldavmail.R
import kotlinx.coroutines.sync.Mutex

/**
 * The device side of a DAV binding on Android: one account of the app's DAV account type per
 * binding, holding one calendar (or the address book's settings row). Every create, delete and
 * inspection runs under [lock], so none of them sees another half done.
 */
internal object AndroidDavDeviceContainers : DavDeviceContainers {
    val lock = Mutex()

    private val context get() = AndroidStorageEnvironment.applicationContext()

    val resolver: ContentResolver get() = context.contentResolver

    val accounts: AccountManager get() = AccountManager.get(context)

    /** The bridge is switched on in the resources and needs this device's ANDROID_ID as its key. */
    override val supported: Boolean
        get() = deviceKey.isNotBlank() &&
            (supports(DavDeviceKind.CALENDAR) || supports(DavDeviceKind.ADDRESS_BOOK))

    override val deviceKey: String
        get() = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()

    override fun supports(kind: DavDeviceKind): Boolean = context.resources.getBoolean(
        when (kind) {
            DavDeviceKind.CALENDAR -> R.bool.morga_dav_device_bridge_enabled
            DavDeviceKind.ADDRESS_BOOK -> R.bool.morga_dav_contacts_device_bridge_enabled
        },
    )

    override suspend fun inspect(binding: DavDeviceBinding): DavDeviceContainerState = inspectDavDevice(binding)

    override suspend fun create(binding: DavDeviceBinding, displayName: String, color: Int): DavDeviceProvider =
        createDavDeviceProvider(binding, displayName, color)

    override suspend fun delete(binding: DavDeviceBinding) = deleteDavDevice(binding)

    override suspend fun hasPermission(kind: DavDeviceKind): Boolean = when (kind) {
        DavDeviceKind.CALENDAR -> AndroidDeviceCalendarGateway.hasPermission()
        DavDeviceKind.ADDRESS_BOOK -> listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    override suspend fun requestPermission(kind: DavDeviceKind): Boolean = when (kind) {
        DavDeviceKind.CALENDAR -> AndroidDeviceCalendarGateway.requestPermission()
        DavDeviceKind.ADDRESS_BOOK -> hasPermission(kind) || requestAndroidContactWritePermission()
    }

    /**
     * The account a binding owns: its own name under the kind's DAV account type. A binding of
     * another device is refused.
     */
    fun checkBinding(binding: DavDeviceBinding): Account {
        require(binding.source.deviceKey == deviceKey) { "Die DAV-Gerätezuordnung gehört zu einem anderen Gerät." }
        return Account(binding.nativeAccountName(), binding.source.kind.nativeAccountType)
    }

    /**
     * The registered account, if any; one registered for another binding (its marker differs) is
     * refused rather than taken over.
     */
    fun registeredAccount(binding: DavDeviceBinding, expected: Account): Account? {
        val account = accounts.getAccountsByType(expected.type).firstOrNull { it.name == expected.name } ?: return null
        val marker = accounts.getUserData(account, "morga-dav-binding-id")
        check(marker == null || marker == binding.id) { "Das DAV-Gerätekonto gehört zu einer anderen Zuordnung." }
        return account
    }

    /** The provider's Calendars table as the account's sync adapter. */
    fun calendarUri(expected: Account): Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, expected.name)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, expected.type)
        .build()

    fun contactUri(uri: Uri, expected: Account): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, expected.name)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, expected.type)
        .build()

    /** The account's calendar carrying this binding's id; two of them are an inconsistent state. */
    fun calendarId(binding: DavDeviceBinding, expected: Account): Long? = resolver.query(
        calendarUri(expected),
        arrayOf(CalendarContract.Calendars._ID),
        "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND ${CalendarContract.Calendars.ACCOUNT_NAME}=? AND " +
            "${CalendarContract.Calendars.CAL_SYNC1}=?",
        arrayOf(expected.type, expected.name, binding.id),
        null,
    )?.use { cursor ->
        check(cursor.count <= 1) { "Mehrere DAV-Gerätekalender für dieselbe Zuordnung." }
        if (cursor.moveToFirst()) cursor.getLong(0) else null
    }

    /** Call only under [lock]. */
    fun inspectLocked(binding: DavDeviceBinding): DavDeviceContainerState {
        val expected = checkBinding(binding)
        val account = registeredAccount(binding, expected)
        val provider = when (binding.source.kind) {
            DavDeviceKind.CALENDAR -> calendarId(binding, expected)?.let { DavDeviceProvider(expected.type, expected.name, it) }
            DavDeviceKind.ADDRESS_BOOK -> account?.let { DavDeviceProvider(expected.type, expected.name) }
        }
        return DavDeviceContainerState(account != null, provider, account != null && provider != null)
    }
}
