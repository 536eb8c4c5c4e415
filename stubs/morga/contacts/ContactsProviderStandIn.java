/*
 * Imitates the platform contacts provider with an in-memory SQLite database built in onCreate,
 * which must run before any other call. Each insert, update and delete resolves its URI to a code,
 * reads the sync-adapter flag and narrows the selection to the URI's id and account. After
 * changing a raw contact or its data row it calls touch to keep version, dirty and display_name in
 * step, and it notifies observers when rows changed.
 */
package morga.contacts;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not ship. An in-memory SQLite database with what the app reads and
 * writes: raw_contacts, data (a view joined with its raw contact's account, source id, version
 * and flags), data/emails (the email rows with the contact's display name), contacts (one per
 * live raw contact) and settings. The provider's sync-adapter rules hold: a caller-is-sync-adapter
 * URI must name account_name and account_type and filters raw contacts by them; an app's change
 * of a raw contact or its data marks it dirty, an app's delete only marks it deleted (the sync
 * adapter's delete removes it); every change of a raw contact or its data raises its version; a
 * raw contact's display_name follows its structured name. Groups are not kept: the app uses none.
 * Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts").
 */
public class ContactsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    private static final String SYNC_ADAPTER = "caller_is_syncadapter";
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATUM = 4, EMAILS = 5,
            CONTACTS = 6, CONTACT = 7, SETTINGS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATUM);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
                + "version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
                + "starred INTEGER DEFAULT 0, display_name TEXT, aggregation_mode INTEGER DEFAULT 0, "
                + "raw_contact_is_read_only INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, "
                + "raw_contact_is_user_profile INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, "
                + "is_super_primary INTEGER DEFAULT 0, is_read_only INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        for (int i = 1; i <= 4; i++) data.append(", data_sync").append(i).append(" TEXT");
        db.execSQL(data.append(')').toString());
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, "
                + "ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
                + "UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id, raw_contacts.account_name, "
                + "raw_contacts.account_type, raw_contacts.data_set, raw_contacts.sourceid, raw_contacts.version, "
                + "raw_contacts.dirty, raw_contacts.deleted, raw_contacts.starred, raw_contacts.display_name, "
                + "raw_contacts.sync1, raw_contacts.sync2, raw_contacts.sync3, raw_contacts.sync4 "
                + "FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
        // Each raw contact is its own contact here, with the contact _id equal to the raw contact
        // _id and lookup its id as text. The platform provider instead aggregates matching raw
        // contacts into one contact and gives it a generated lookup key.
        db.execSQL("CREATE VIEW contacts_view AS SELECT contact_id AS _id, display_name, "
                + "display_name AS display_name_alt, display_name AS sort_key, CAST(_id AS TEXT) AS lookup, _id AS name_raw_contact_id, starred, "
                + "EXISTS (SELECT 1 FROM data WHERE raw_contact_id = raw_contacts._id "
                + "AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number "
                + "FROM raw_contacts WHERE deleted = 0");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null in this stub. The platform provider returns a MIME type, such as
        // vnd.android.cursor.dir/raw_contact for raw_contacts.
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
        isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        switch (match) {
            case RAW_CONTACTS: case RAW_CONTACT:
                return db.query("raw_contacts", projection, withAccount(uri, where), args, null, null, sort);
            case DATA: case DATUM:
                return db.query("data_view", projection, withAccount(uri, where), args, null, null, sort);
            case EMAILS:
                String emails = "mimetype='vnd.android.cursor.item/email_v2' AND deleted=0";
                return db.query("data_view", projection, where == null || where.isEmpty() ? emails
                        : emails + " AND (" + where + ")", args, null, null, sort);
            case CONTACTS: case CONTACT:
                return db.query("contacts_view", projection, where, args, null, null, sort);
            default:
                return db.query("settings", projection, where, args, null, null, sort);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues row = new ContentValues(values);
        long id;
        if (match == RAW_CONTACTS) {
            if (!row.containsKey("account_name") && uri.getQueryParameter("account_name") != null) {
                row.put("account_name", uri.getQueryParameter("account_name"));
                row.put("account_type", uri.getQueryParameter("account_type"));
            }
            if (!syncAdapter) row.put("dirty", 1);
            id = db.insertOrThrow("raw_contacts", null, row);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            // The platform provider's aggregator picks contact_id and may join this raw contact to
            // an existing contact. Here it is always set to the new row's own _id.
            db.update("raw_contacts", contact, "_id=?", new String[] {Long.toString(id)});
        } else if (match == DATA) {
            Long raw = row.getAsLong("raw_contact_id");
            require(raw != null && exists(raw), "data needs an existing raw_contact_id");
            id = db.insertOrThrow("data", null, row);
            touch(raw, syncAdapter);
        } else if (match == SETTINGS) {
            id = db.insertOrThrow("settings", null, row);
        } else {
            throw new IllegalArgumentException("cannot insert into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        int count;
        if (match == RAW_CONTACTS || match == RAW_CONTACT) {
            List<Long> raws = ids("raw_contacts", "_id", withAccount(uri, where), args);
            ContentValues row = new ContentValues(values);
            for (long raw : raws) {
                db.update("raw_contacts", row, "_id=?", new String[] {Long.toString(raw)});
                // A value given for dirty is kept as given.
                touch(raw, syncAdapter || row.containsKey("dirty"));
            }
            count = raws.size();
        } else if (match == DATA || match == DATUM) {
            List<Long> rows = ids("data", "_id", where, args);
            for (long datum : rows) {
                db.update("data", values, "_id=?", new String[] {Long.toString(datum)});
                touch(rawOf(datum), syncAdapter);
            }
            count = rows.size();
        } else if (match == SETTINGS) {
            count = db.update("settings", values, where, args);
        } else {
            throw new IllegalArgumentException("cannot update " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int match = match(uri);
        boolean syncAdapter = isSyncAdapter(uri);
        String where = withId(uri, match, selection);
        int count = 0;
        if (match == RAW_CONTACTS || match == RAW_CONTACT) {
            for (long raw : ids("raw_contacts", "_id", withAccount(uri, where), args)) {
                String[] id = {Long.toString(raw)};
                if (syncAdapter) {
                    db.delete("data", "raw_contact_id=?", id);
                    count += db.delete("raw_contacts", "_id=?", id);
                } else {
                    // An app's delete waits for the account's sync adapter to remove the row.
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    count += db.update("raw_contacts", deleted, "_id=?", id);
                    touch(raw, false);
                }
            }
        } else if (match == DATA || match == DATUM) {
            for (long datum : ids("data", "_id", where, args)) {
                long raw = rawOf(datum);
                count += db.delete("data", "_id=?", new String[] {Long.toString(datum)});
                touch(raw, syncAdapter);
            }
        } else if (match == SETTINGS) {
            count = db.delete("settings", where, args);
        } else {
            throw new IllegalArgumentException("cannot delete from " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    /** Raises the raw contact's version, marks an app's change dirty and renews its display name. */
    private void touch(long raw, boolean syncAdapter) {
        String[] id = {Long.toString(raw)};
        // display_name takes data1 of the newest structured-name row, and becomes null when there
        // is none. The platform provider also falls back to other data, such as a nickname, email
        // or phone number, when no name is present.
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
                + ", display_name = (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND "
                + "mimetype = 'vnd.android.cursor.item/name' ORDER BY _id DESC LIMIT 1) WHERE _id = ?", id);
    }

    private boolean exists(long raw) {
        return !ids("raw_contacts", "_id", "_id=?", new String[] {Long.toString(raw)}).isEmpty();
    }

    private long rawOf(long datum) {
        List<Long> raw = ids("data", "raw_contact_id", "_id=?", new String[] {Long.toString(datum)});
        return raw.isEmpty() ? -1 : raw.get(0);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("unknown URI " + uri);
        return match;
    }

    private static String withId(Uri uri, int match, String selection) {
        if (match != RAW_CONTACT && match != DATUM && match != CONTACT) return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? id : id + " AND (" + selection + ")";
    }

    /** A sync adapter's URI sees only its own account's rows. */
    private static String withAccount(Uri uri, String selection) {
        String name = uri.getQueryParameter("account_name");
        String type = uri.getQueryParameter("account_type");
        if (name == null || type == null) return selection;
        String account = "account_name=" + android.database.DatabaseUtils.sqlEscapeString(name)
                + " AND account_type=" + android.database.DatabaseUtils.sqlEscapeString(type);
        return selection == null || selection.isEmpty() ? account : account + " AND (" + selection + ")";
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

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private List<Long> ids(String table, String column, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(table, new String[] {column}, where, args, null, null, null)) {
            while (cursor.moveToNext()) if (!cursor.isNull(0)) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }
}
