/*
 * Every query on an instances URI first deletes the whole Instances table and rebuilds it for just
 * the asked range. Rows from an earlier range are gone, and their ids are new each time. The
 * platform provider keeps expanded instances between queries.
 */
package morga.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Android's calendar provider (CalendarContract, authority com.android.calendar),
 * which Robolectric does not ship. An in-memory SQLite database with the tables the app reads and
 * writes: Calendars, Events (a view joined with its calendar's columns), Instances (computed from
 * Events for the asked range: plain events, RRULE with FREQ/INTERVAL/COUNT/UNTIL, EXDATE and
 * exceptions), Reminders, Attendees and ExtendedProperties. The provider's sync-adapter rules
 * hold: a caller-is-sync-adapter URI must name account_name and account_type; only sync adapters
 * create calendars, write extended properties and the sync columns (_sync_id, sync_data*,
 * cal_sync*, dirty); an app's change marks the event dirty, an app's delete of a synced event only
 * marks it deleted; a new event naming no organizer gets its calendar's ownerAccount. Tests register it with Robolectric.setupContentProvider(CalendarProviderStandIn.class,
 * "com.android.calendar").
 */
public class CalendarProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final String SYNC_ADAPTER = "caller_is_syncadapter";
    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, EXCEPTION = 5,
            INSTANCES = 6, REMINDERS = 7, REMINDER = 8, ATTENDEES = 9, ATTENDEE = 10,
            PROPERTIES = 11, PROPERTY = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT);
        MATCHER.addURI(AUTHORITY, "exception/#", EXCEPTION);
        // Only this form of the instances URI is matched. The platform provider's whenbyday and
        // search instances URIs, colors, syncstate and the entity URIs all throw
        // IllegalArgumentException here.
        MATCHER.addURI(AUTHORITY, "instances/when/*/*", INSTANCES);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE);
        MATCHER.addURI(AUTHORITY, "extendedproperties", PROPERTIES);
        MATCHER.addURI(AUTHORITY, "extendedproperties/#", PROPERTY);
    }
    private static final String[] CALENDAR_COLUMNS = {
        "account_name", "account_type", "_sync_id", "dirty", "mutators", "name",
        "calendar_displayName", "calendar_color", "calendar_color_index", "calendar_access_level",
        "visible", "sync_events", "calendar_location", "calendar_timezone", "ownerAccount",
        "isPrimary", "canOrganizerRespond", "canModifyTimeZone", "canPartiallyUpdate",
        "maxReminders", "allowedReminders", "allowedAvailability", "allowedAttendeeTypes",
        "deleted", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4", "cal_sync5", "cal_sync6",
        "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10",
    };
    private static final String[] EVENT_COLUMNS = {
        "calendar_id", "_sync_id", "dirty", "mutators", "deleted", "title", "eventLocation",
        "description", "eventColor", "eventColor_index", "eventStatus", "selfAttendeeStatus",
        "dtstart", "dtend", "eventTimezone", "eventEndTimezone", "duration", "allDay",
        "accessLevel", "availability", "hasAlarm", "hasExtendedProperties", "rrule", "rdate",
        "exrule", "exdate", "original_id", "original_sync_id", "originalInstanceTime",
        "originalAllDay", "lastDate", "hasAttendeeData", "guestsCanModify",
        "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer", "isOrganizer",
        "customAppPackage", "customAppUri", "uid2445", "lastSynced", "sync_data1", "sync_data2",
        "sync_data3", "sync_data4", "sync_data5", "sync_data6", "sync_data7", "sync_data8",
        "sync_data9", "sync_data10",
    };
    /** Calendar columns the Events and Instances views carry along, as the platform's view does. */
    private static final String[] JOINED_CALENDAR_COLUMNS = {
        "account_name", "account_type", "calendar_displayName", "calendar_color",
        "calendar_access_level", "visible", "sync_events", "calendar_timezone", "ownerAccount",
        "maxReminders", "allowedReminders", "allowedAvailability", "allowedAttendeeTypes",
        "canOrganizerRespond", "canModifyTimeZone", "isPrimary", "cal_sync1", "cal_sync2",
        "cal_sync3", "cal_sync4", "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9",
        "cal_sync10",
    };

    /** Columns the platform declares INTEGER, so "calendar_id=?" with a string argument matches. */
    private static final Set<String> INTEGER_COLUMNS = new HashSet<>(java.util.Arrays.asList(
        "dirty", "deleted", "calendar_color", "calendar_access_level", "visible", "sync_events",
        "isPrimary", "canOrganizerRespond", "canModifyTimeZone", "canPartiallyUpdate",
        "maxReminders", "calendar_id", "eventColor", "eventStatus", "selfAttendeeStatus", "dtstart",
        "dtend", "allDay", "accessLevel", "availability", "hasAlarm", "hasExtendedProperties",
        "original_id", "originalInstanceTime", "originalAllDay", "lastDate", "hasAttendeeData",
        "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "isOrganizer",
        "lastSynced", "event_id", "minutes", "method", "attendeeRelationship", "attendeeType",
        "attendeeStatus"));

    /** The platform's column defaults, so rows read back as the real provider's would. */
    private static final java.util.Map<String, String> DEFAULTS = new java.util.HashMap<>();
    static {
        for (String zero : new String[] {"deleted", "lastSynced", "hasAlarm", "hasExtendedProperties",
                "hasAttendeeData", "guestsCanModify", "selfAttendeeStatus", "accessLevel", "availability",
                "allDay", "sync_events", "canPartiallyUpdate"}) {
            DEFAULTS.put(zero, "0");
        }
        for (String one : new String[] {"guestsCanInviteOthers", "guestsCanSeeGuests", "visible",
                "canOrganizerRespond", "canModifyTimeZone"}) {
            DEFAULTS.put(one, "1");
        }
        DEFAULTS.put("maxReminders", "5");
        DEFAULTS.put("allowedReminders", "'0,1'");
        DEFAULTS.put("allowedAvailability", "'0,1'");
        DEFAULTS.put("allowedAttendeeTypes", "'0,1,2'");
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL(table("Calendars", CALENDAR_COLUMNS));
        db.execSQL(table("Events", EVENT_COLUMNS));
        db.execSQL(table("Reminders", new String[] {"event_id", "minutes", "method"}));
        db.execSQL(table("Attendees", new String[] {
            "event_id", "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType",
            "attendeeStatus", "attendeeIdentity", "attendeeIdNamespace",
        }));
        db.execSQL(table("ExtendedProperties", new String[] {"event_id", "name", "value"}));
        db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                + "\"begin\" INTEGER, \"end\" INTEGER, startDay INTEGER, endDay INTEGER, "
                + "startMinute INTEGER, endMinute INTEGER)");
        StringBuilder view = new StringBuilder("CREATE VIEW EventsView AS SELECT Events.*");
        for (String column : JOINED_CALENDAR_COLUMNS) view.append(", Calendars.").append(column);
        view.append(" FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
        db.execSQL(view.toString());
        return true;
    }

    private static String table(String name, String[] columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", \"").append(column).append(INTEGER_COLUMNS.contains(column) ? "\" INTEGER" : "\" TEXT");
            if (DEFAULTS.containsKey(column)) sql.append(" DEFAULT ").append(DEFAULTS.get(column));
        }
        return sql.append(')').toString();
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any URI, where the platform provider answers with directory and
        // item types for events and reminders, among others.
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The platform applies a batch in one transaction: all of it or nothing.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        int match = match(uri);
        if (match == INSTANCES) {
            expandInstances(Long.parseLong(uri.getPathSegments().get(2)),
                    Long.parseLong(uri.getPathSegments().get(3)));
            StringBuilder sql = new StringBuilder("SELECT Instances._id AS _id, event_id, \"begin\", "
                    + "\"end\", startDay, endDay, startMinute, endMinute");
            for (String column : EVENT_COLUMNS) sql.append(", EventsView.\"").append(column).append('"');
            for (String column : JOINED_CALENDAR_COLUMNS) sql.append(", EventsView.").append(column);
            sql.append(" FROM Instances JOIN EventsView ON EventsView._id = Instances.event_id");
            return db.query("(" + sql + ")", projection, selection, args, null, null,
                    sort == null ? "\"begin\" ASC" : sort);
        }
        String source = match == EVENTS || match == EVENT ? "EventsView" : tableOf(match);
        return db.query(source, projection, withId(uri, match, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        if (match == CALENDARS) {
            require(syncAdapter, "only a sync adapter may create a calendar");
            row.put("account_name", uri.getQueryParameter("account_name"));
            row.put("account_type", uri.getQueryParameter("account_type"));
        } else if (match == EVENTS || match == EXCEPTION) {
            // No event field is checked or derived before the row is stored. The platform provider
            // refuses an app's event that lacks dtstart, eventTimezone, or both dtend and
            // duration, and it fills lastDate from the recurrence; here such rows go in as given.
            if (!syncAdapter) {
                checkNoSyncColumns(row);
                row.put("dirty", 1);
            }
            if (match == EXCEPTION) {
                long original = ContentUris.parseId(uri);
                try (Cursor parent = db.query("Events", new String[] {"calendar_id", "_sync_id"},
                        "_id=?", new String[] {Long.toString(original)}, null, null, null)) {
                    require(parent.moveToFirst(), "no event " + original);
                    row.put("calendar_id", parent.getLong(0));
                    row.put("original_id", original);
                    row.put("original_sync_id", parent.getString(1));
                }
                if (!syncAdapter) markDirty(original);
            } else if (!row.containsKey("organizer")) {
                // As the platform does: a new event that names no organizer gets its calendar's owner.
                try (Cursor calendar = db.query("Calendars", new String[] {"ownerAccount"}, "_id=?",
                        new String[] {row.getAsString("calendar_id")}, null, null, null)) {
                    if (calendar.moveToFirst() && !calendar.isNull(0)) row.put("organizer", calendar.getString(0));
                }
            }
        } else if (match == PROPERTIES) {
            require(syncAdapter, "only a sync adapter may write extended properties");
        } else if (match == REMINDERS || match == ATTENDEES) {
            if (!syncAdapter) markDirty(row.getAsLong("event_id"));
        } else {
            throw new IllegalArgumentException("cannot insert into " + uri);
        }
        long id = db.insertOrThrow(tableOf(match == EXCEPTION ? EVENTS : match), null, row);
        if (match == REMINDERS) touchEvent(row.getAsLong("event_id"), "hasAlarm");
        if (match == ATTENDEES) touchEvent(row.getAsLong("event_id"), "hasAttendeeData");
        if (match == PROPERTIES) touchEvent(row.getAsLong("event_id"), "hasExtendedProperties");
        notifyChange(uri);
        Uri base = match == CALENDARS ? Uri.parse("content://" + AUTHORITY + "/calendars")
                : match == EVENTS || match == EXCEPTION ? Uri.parse("content://" + AUTHORITY + "/events")
                : uri.buildUpon().clearQuery().build();
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        String where = withId(uri, match, selection);
        if (match == EVENTS || match == EVENT) {
            if (!syncAdapter) {
                checkNoSyncColumns(row);
                row.put("dirty", 1);
            }
        } else if (match == PROPERTIES || match == PROPERTY) {
            require(syncAdapter, "only a sync adapter may write extended properties");
        } else if ((match == REMINDERS || match == REMINDER || match == ATTENDEES || match == ATTENDEE)
                && !syncAdapter) {
            for (long event : ids(tableOf(match), "event_id", where, args)) markDirty(event);
        } else if (match != CALENDARS && match != CALENDAR && match != REMINDERS && match != REMINDER
                && match != ATTENDEES && match != ATTENDEE) {
            throw new IllegalArgumentException("cannot update " + uri);
        }
        int count = db.update(tableOf(match), row, where, args);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        int count = 0;
        if (match == CALENDARS || match == CALENDAR) {
            for (long calendar : ids("Calendars", "_id", where, args)) {
                for (long event : ids("Events", "_id", "calendar_id=?", new String[] {Long.toString(calendar)})) {
                    deleteEventRows(event);
                }
                count += db.delete("Calendars", "_id=?", new String[] {Long.toString(calendar)});
            }
        } else if (match == EVENTS || match == EVENT) {
            for (long event : ids("Events", "_id", where, args)) {
                String syncId = string("Events", "_sync_id", event);
                if (syncAdapter || syncId == null || syncId.isEmpty()) {
                    count += deleteEventRows(event);
                } else {
                    // An app's delete of a synced event waits for the sync adapter to remove it.
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    deleted.put("dirty", 1);
                    count += db.update("Events", deleted, "_id=?", new String[] {Long.toString(event)});
                }
            }
        } else {
            if (match == PROPERTIES || match == PROPERTY) {
                require(syncAdapter, "only a sync adapter may write extended properties");
            } else if (!syncAdapter) {
                for (long event : ids(tableOf(match), "event_id", where, args)) markDirty(event);
            }
            count = db.delete(tableOf(match), where, args);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    private int deleteEventRows(long event) {
        String[] id = {Long.toString(event)};
        for (String child : new String[] {"Reminders", "Attendees", "ExtendedProperties"}) {
            db.delete(child, "event_id=?", id);
        }
        for (long exception : ids("Events", "_id", "original_id=?", id)) deleteEventRows(exception);
        return db.delete("Events", "_id=?", id);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("unknown URI " + uri);
        return match;
    }

    private static String tableOf(int match) {
        switch (match) {
            case CALENDARS: case CALENDAR: return "Calendars";
            case EVENTS: case EVENT: case EXCEPTION: return "Events";
            case REMINDERS: case REMINDER: return "Reminders";
            case ATTENDEES: case ATTENDEE: return "Attendees";
            case PROPERTIES: case PROPERTY: return "ExtendedProperties";
            default: throw new IllegalArgumentException("no table for " + match);
        }
    }

    private static String withId(Uri uri, int match, String selection) {
        if (match != CALENDAR && match != EVENT && match != REMINDER && match != ATTENDEE && match != PROPERTY) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? id : id + " AND (" + selection + ")";
    }

    /** The platform rejects a sync-adapter URI that does not name its account. */
    private static boolean isSyncAdapter(Uri uri) {
        boolean syncAdapter = "true".equalsIgnoreCase(uri.getQueryParameter(SYNC_ADAPTER));
        if (syncAdapter) {
            require(uri.getQueryParameter("account_name") != null
                    && uri.getQueryParameter("account_type") != null,
                    "a sync adapter must name account_name and account_type");
        }
        return syncAdapter;
    }

    private static void checkNoSyncColumns(ContentValues values) {
        for (String key : values.keySet()) {
            require(!key.equals("_sync_id") && !key.equals("dirty") && !key.startsWith("sync_data")
                    && !key.startsWith("cal_sync"), "only a sync adapter may write " + key);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private void markDirty(Long event) {
        if (event == null) return;
        ContentValues dirty = new ContentValues();
        dirty.put("dirty", 1);
        db.update("Events", dirty, "_id=?", new String[] {Long.toString(event)});
    }

    private void touchEvent(Long event, String flag) {
        if (event == null) return;
        ContentValues values = new ContentValues();
        values.put(flag, 1);
        db.update("Events", values, "_id=?", new String[] {Long.toString(event)});
    }

    private List<Long> ids(String table, String column, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(table, new String[] {column}, where, args, null, null, null)) {
            while (cursor.moveToNext()) if (!cursor.isNull(0)) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    private String string(String table, String column, long id) {
        try (Cursor cursor = db.query(table, new String[] {column}, "_id=?",
                new String[] {Long.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Notifies the exact URI of the change, id and query included, where the platform provider
     * notifies the authority's root URI instead.
     */
    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Fills Instances with the occurrences of every live event that meet [from, to). */
    private void expandInstances(long from, long to) {
        db.delete("Instances", null, null);
        Set<String> replaced = new HashSet<>();
        try (Cursor exceptions = db.query("Events", new String[] {"original_id", "originalInstanceTime"},
                "original_id IS NOT NULL", null, null, null, null)) {
            while (exceptions.moveToNext()) replaced.add(exceptions.getLong(0) + "@" + exceptions.getLong(1));
        }
        // RDATE and EXRULE are not read, so their added or removed occurrences never appear,
        // unlike on the platform provider.
        try (Cursor events = db.query("Events", new String[] {"_id", "dtstart", "dtend", "duration",
                "rrule", "exdate", "eventTimezone", "allDay", "eventStatus", "original_id"},
                "deleted IS NULL OR deleted=0", null, null, null, null)) {
            while (events.moveToNext()) {
                long id = events.getLong(0);
                if (events.isNull(1)) continue;
                if (!events.isNull(9) && !events.isNull(8) && events.getInt(8) == 2) continue;
                long start = events.getLong(1);
                long length = events.isNull(2) ? durationMillis(events.getString(3)) : events.getLong(2) - start;
                ZoneId zone = events.getInt(7) == 1 || events.isNull(6) ? ZoneOffset.UTC : ZoneId.of(events.getString(6));
                Set<Long> excluded = exdates(events.getString(5));
                for (long begin : occurrences(start, events.getString(4), zone, to)) {
                    if (begin + Math.max(length, 1) <= from || begin >= to) continue;
                    if (excluded.contains(begin) || replaced.contains(id + "@" + begin)) continue;
                    ContentValues row = new ContentValues();
                    row.put("event_id", id);
                    row.put("begin", begin);
                    row.put("end", begin + length);
                    // Day and minute columns are taken in the event's own zone, or in UTC for
                    // all-day events. The platform documents them relative to the local time zone,
                    // so the two differ for a timed event whose zone is not the device's.
                    ZonedDateTime local = Instant.ofEpochMilli(begin).atZone(zone);
                    ZonedDateTime localEnd = Instant.ofEpochMilli(begin + length).atZone(zone);
                    row.put("startDay", julianDay(local));
                    row.put("endDay", julianDay(localEnd));
                    row.put("startMinute", local.getHour() * 60 + local.getMinute());
                    row.put("endMinute", localEnd.getHour() * 60 + localEnd.getMinute());
                    db.insert("Instances", null, row);
                }
            }
        }
    }

    private static long julianDay(ZonedDateTime time) {
        return time.toLocalDate().toEpochDay() + 2440588;
    }

    private static List<Long> occurrences(long start, String rrule, ZoneId zone, long to) {
        List<Long> result = new ArrayList<>();
        if (rrule == null || rrule.isEmpty()) {
            result.add(start);
            return result;
        }
        String frequency = "DAILY";
        int interval = 1;
        int count = Integer.MAX_VALUE;
        long until = Long.MAX_VALUE;
        for (String part : rrule.split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length < 2) continue;
            switch (pair[0].toUpperCase(Locale.ROOT)) {
                case "FREQ": frequency = pair[1].toUpperCase(Locale.ROOT); break;
                case "INTERVAL": interval = Integer.parseInt(pair[1]); break;
                case "COUNT": count = Integer.parseInt(pair[1]); break;
                case "UNTIL": until = parseTime(pair[1]); break;
                // Rule parts other than FREQ, INTERVAL, COUNT and UNTIL, such as BYDAY or WKST,
                // are skipped. So FREQ=WEEKLY;BYDAY=MO,WE gives one occurrence a week on the
                // start's weekday, where RFC 5545 expands each listed day.
                default: break;
            }
        }
        ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
        for (int index = 0; index < count && result.size() < 5000; index++) {
            long step = (long) index * interval;
            ZonedDateTime next;
            switch (frequency) {
                case "WEEKLY": next = first.plusWeeks(step); break;
                // Each step adds whole months or years to the first start, so a monthly rule from
                // January 31 gives February 28 or 29 here, where RFC 5545 skips months that lack
                // the day; a yearly rule from February 29 does likewise.
                case "MONTHLY": next = first.plusMonths(step); break;
                case "YEARLY": next = first.plusYears(step); break;
                // RFC 5545 also defines HOURLY, MINUTELY and SECONDLY; here these and any unknown
                // frequency step by days.
                default: next = first.plusDays(step); break;
            }
            long millis = next.toInstant().toEpochMilli();
            if (millis > until || millis >= to) break;
            result.add(millis);
        }
        return result;
    }

    private static Set<Long> exdates(String exdate) {
        Set<Long> result = new HashSet<>();
        if (exdate == null) return result;
        for (String value : exdate.replace(';', ',').split(",")) {
            String trimmed = value.contains(":") ? value.substring(value.indexOf(':') + 1) : value;
            if (!trimmed.trim().isEmpty()) result.add(parseTime(trimmed.trim()));
        }
        return result;
    }

    private static long parseTime(String value) {
        if (value.length() == 8) {
            return java.time.LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        // A time without a trailing Z is read as UTC too, and an EXDATE's TZID parameter is
        // dropped along with everything before the colon, where RFC 5545 takes such a time in the
        // event's zone or the named zone. So EXDATE;TZID=Asia/Tokyo:20240105T100000 removes the
        // occurrence at 10:00 UTC, not the one at 10:00 in Tokyo.
        String local = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
        return java.time.LocalDateTime.parse(local, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static long durationMillis(String duration) {
        if (duration == null || duration.isEmpty()) return 0;
        String value = duration.startsWith("P") && !duration.startsWith("PT") && duration.endsWith("S")
                ? "PT" + duration.substring(1) : duration;
        try {
            return java.time.Duration.parse(value).toMillis();
        } catch (RuntimeException notTime) {
            return java.time.Period.parse(duration).getDays() * 86_400_000L;
        }
    }
}
