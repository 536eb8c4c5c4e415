/*
 * Connects the app's calendar operations to the Android calendar content provider. Permission
 * checks need both read and write calendar permissions, and a permission request stores a
 * CompletableDeferred on AndroidCalendarPermissionBridge and then suspends on it. Every overridden
 * load, save, delete and removal call moves to Dispatchers.IO and hands the work to a helper
 * function. The internal helpers build removal URIs, move shifted holiday dates back, check
 * writability, and read attendee and reminder rows by event id, all through the context looked up
 * from AndroidStorageEnvironment.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AndroidDeviceCalendarGateway : DeviceCalendarGateway {

    /**
     * The context is looked up again on every access, not cached in this object.
     */
    internal val context: Context get() = AndroidStorageEnvironment.applicationContext()

    /**
     * Both permissions must be granted, so a device that grants only read access still gets false
     * here.
     */
    override suspend fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED

    override suspend fun requestPermission(): Boolean {
        // Returns false without asking when the bridge currently holds no activity.
        if (hasPermission()) return true
        val activity = AndroidCalendarPermissionBridge.activity.get() ?: return false
        val result = CompletableDeferred<Boolean>()
        // Any earlier request's deferred is cancelled before it is replaced, so its waiting caller
        // gets a cancellation instead of waiting forever.
        AndroidCalendarPermissionBridge.pending?.cancel()
        AndroidCalendarPermissionBridge.pending = result
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
            ),
            4103
        )
        // Suspends until the deferred stored in pending is completed or cancelled.
        return result.await()
    }

    override suspend fun calendars(): List<CalendarCollection> = withContext(Dispatchers.IO) {
        loadDeviceCalendars()
        }

    override suspend fun setVisible(calendar: CalendarCollection, visible: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            setVisibleWork(calendar, visible)
        }

    internal fun removalUri(calendar: CalendarCollection): Uri {
        // Accepts the calendar only if its url parses as a device address, that device equals this
        // device's ANDROID_ID, and its source type is not a MorgaDav type. Any failure throws with
        // CHANGED.
        val address = deviceCalendarAddress(calendar.url)
            ?: throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
        val localAddress =
            address.device == Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!localAddress || isMorgaDavCalendarType(calendar.sourceType.orEmpty())) {
            throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
        }
        // For example, calendarId 7 gives the Calendars content URI ending in /7.
        return ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, address.calendarId)
    }

    override suspend fun reviewRemoval(calendar: CalendarCollection): DeviceCalendarRemovalTarget =
        withContext(Dispatchers.IO) {
            reviewDeviceCalendarRemoval(calendar)
        }

    override suspend fun removeCalendar(target: DeviceCalendarRemovalTarget) {
        withContext(Dispatchers.IO) {
            removeDeviceCalendar(target)
        }
    }

    /**
     * Differs from loadForPublication only by passing requireComplete as false.
     */
    override suspend fun load(
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent> = loadInstances(calendar, fromEpochMillis, toEpochMillis, false)

    override suspend fun loadForPublication(
        calendar: CalendarCollection,
        from: Long,
        to: Long
    ): List<CalendarEvent> = loadInstances(calendar, from, to, true)

    internal suspend fun loadInstances(
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        requireComplete: Boolean,
        targetEventId: Long? = null
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        queryCalendarInstances(calendar, requireComplete, fromEpochMillis, toEpochMillis, targetEventId)
    }

    // Moves all-day entries of the German system holiday calendar onto their fixed date
    // when they are off by at most one day, keeping the original duration.
    internal fun normalizeKnownAndroidHolidayDate(
        calendar: CalendarCollection,
        title: String,
        begin: Long,
        end: Long,
        allDay: Boolean
    ): Pair<Long, Long> {
        // The calendar must have source type LOCAL and an account starting with the
        // holidays_account_deu prefix, both compared ignoring case.
        val germanSystemHolidayCalendar =
            calendar.sourceType.equals("LOCAL", ignoreCase = true) &&
                calendar.sourceAccount.startsWith("holidays_account_deu", ignoreCase = true)
        if (!allDay || !germanSystemHolidayCalendar) return begin to end
        val normalizedTitle = title.trim().lowercase(Locale.ROOT)
        // Each pair is month to day. Any unlisted title returns the input unchanged.
        val expected = when (normalizedTitle) {
            "neujahr", "neujahrstag" -> 1 to 1
            "tag der arbeit" -> 5 to 1
            "tag der deutschen einheit" -> 10 to 3
            "1. weihnachtsfeiertag",
            "erster weihnachtsfeiertag",
            "weihnachtstag" -> 12 to 25
            "2. weihnachtsfeiertag",
            "zweiter weihnachtsfeiertag" -> 12 to 26
            "allerheiligen" -> 11 to 1
            else -> return begin to end
        }
        // The begin instant is read as a date in UTC, not in the device zone.
        val observed = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()
        // Checking the previous, current and next year handles dates at the year boundary. An
        // observed 2024-12-31 titled Neujahr picks 2025-01-01, one day away, rather than
        // 2024-01-01.
        val expectedDate = (observed.year - 1..observed.year + 1)
            .map { LocalDate.of(it, expected.first, expected.second) }
            .minByOrNull { abs(ChronoUnit.DAYS.between(observed, it)) }
            ?: return begin to end
        // Dates more than one day from the fixed date are left as they are.
        if (abs(ChronoUnit.DAYS.between(observed, expectedDate)) > 1) {
            return begin to end
        }
        // For example, "1. weihnachtsfeiertag" observed on 2024-12-24 becomes midnight UTC of
        // 2024-12-25, and end moves by the same amount.
        val normalizedBegin = expectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val duration = end - begin
        return normalizedBegin to normalizedBegin + duration
    }

    override suspend fun create(
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long
    ): CalendarEvent = withContext(Dispatchers.IO) {
        createDeviceEvent(calendar, startEpochMillis, title, location, endEpochMillis)
    }

    internal suspend fun requireWritableCalendar(calendar: CalendarCollection) {
        // Reloads the calendar list and matches by url, so a calendar that is no longer listed
        // also fails. check throws IllegalStateException with the German message.
        val writable = calendars().any { it.url == calendar.url && it.isWritable }
        check(writable) { "Dieser Android-Kalender ist schreibgeschützt." }
    }

    override suspend fun save(calendar: CalendarCollection, event: CalendarEvent): CalendarEvent =
        withContext(Dispatchers.IO) {
            saveWork(calendar, event)
        }

    override suspend fun delete(calendar: CalendarCollection, event: CalendarEvent) {
        withContext(Dispatchers.IO) {
            deleteDeviceEvent(calendar, event)
        }
    }

    override suspend fun editGridOccurrence(
        calendar: CalendarCollection,
        expected: CalendarEvent,
        proposal: CalendarEvent
    ): CalendarEvent = withContext(Dispatchers.IO) {
        editGridOccurrenceWork(calendar, expected, proposal)
    }

    internal fun attendeeData(eventId: Long): AndroidAttendeeData {
        // A null cursor gives an empty AndroidAttendeeData.
        val cursor = context.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_TYPE,
                CalendarContract.Attendees.ATTENDEE_STATUS
            ),
            "${CalendarContract.Attendees.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            null
        ) ?: return AndroidAttendeeData()
        return cursor.use {
            val addresses = mutableListOf<String>()
            val optional = mutableSetOf<String>()
            val answers = mutableMapOf<String, InvitationAnswer>()
            while (it.moveToNext()) {
                val email = it.getString(0)?.trim().orEmpty()
                if (email.isBlank()) continue
                // Addresses are deduplicated ignoring case and keep the first spelling. The
                // optional set and the answers map use the exact trimmed text, so different case
                // forms of one address can both appear there.
                if (addresses.none { existing -> existing.equals(email, ignoreCase = true) }) {
                    addresses += email
                }
                if (it.getInt(1) == CalendarContract.Attendees.TYPE_OPTIONAL) optional += email
                // A status with no mapped answer adds nothing. A later row for the same email
                // replaces the earlier answer.
                androidCalendarInvitationAnswer(it.getInt(2))?.let { answer -> answers[email] = answer }
            }
            AndroidAttendeeData(addresses, optional, answers)
        }
    }

    internal fun reminderMinutes(eventId: Long): Int? {
        val cursor = context.contentResolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            "${CalendarContract.Reminders.MINUTES} ASC"
        ) ?: return null
        return cursor.use {
            // Returns null when the event has no reminder rows.
            if (it.moveToFirst()) it.getInt(0) else null
        }
    }

}
