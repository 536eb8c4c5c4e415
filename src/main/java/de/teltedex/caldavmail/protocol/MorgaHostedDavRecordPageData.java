/*
 * Groups one page of DAV sync records with its epoch and revision counters, a hasMore flag and the
 * nextAfter cursor for fetching the following page.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** DAV sync page; toString keeps the page contents out of logs. */
public record MorgaHostedDavRecordPageData(
    long epoch, long davRevision, long syncRevision,
    List<MorgaSyncRecordData> records, boolean hasMore, long nextAfter,
    boolean relocationTracking) {
    /**
     * This six-argument form sets relocationTracking to false.
     */
    public MorgaHostedDavRecordPageData(
            long epoch, long davRevision, long syncRevision,
            List<MorgaSyncRecordData> records, boolean hasMore,
            long nextAfter) {
        this(epoch, davRevision, syncRevision, records, hasMore, nextAfter,
            false);
    }

    @Override
    public String toString() {
        return "MorgaHostedDavRecordPageData([redacted])";
    }
}
