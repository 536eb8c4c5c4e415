/*
 * Holds one page of synced records, the revision that page reaches, and two flags, as an immutable
 * value built once in the constructor.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** One page of the record log; hasMore asks for the next page from currentRevision. */
public final class MorgaSyncBatchData {
    private final List<MorgaSyncRecordData> records;
    private final long currentRevision;
    private final boolean hasMore;
    private final boolean calendarAtomicUpload;

    public MorgaSyncBatchData(List<MorgaSyncRecordData> records, long currentRevision, boolean hasMore, boolean calendarAtomicUpload) {
        // List.copyOf snapshots the records and throws NullPointerException on a null list or null
        // element. An empty list is accepted.
        this.records = List.copyOf(records);
        this.currentRevision = currentRevision;
        this.hasMore = hasMore;
        this.calendarAtomicUpload = calendarAtomicUpload;
    }

    public List<MorgaSyncRecordData> getRecords() {
        return records;
    }

    public long getCurrentRevision() {
        return currentRevision;
    }

    /**
     * The getter is named after the field, so callers read it as isHasMore rather than hasMore.
     */
    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isCalendarAtomicUpload() {
        return calendarAtomicUpload;
    }
}
