package de.teltedex.caldavmail.protocol;

/**
 * The server holds another version of the event than the one the edit was based on (a changed
 * ETag or SEQUENCE). actualSequence is -1 when only the ETag told; uid is "" when unknown.
 */
public final class CalendarEventVersionChangedException extends Exception {
    private final String uid;
    private final long expectedSequence;
    private final long actualSequence;

    public CalendarEventVersionChangedException(String uid, long expectedSequence, long actualSequence) {
        super("Der Termin wurde inzwischen geändert. Bitte neu laden und erneut bearbeiten.");
        this.uid = uid == null ? "" : uid;
        this.expectedSequence = expectedSequence;
        this.actualSequence = actualSequence;
    }

    public String getUid() {
        return uid;
    }

    public long getExpectedSequence() {
        return expectedSequence;
    }

    public long getActualSequence() {
        return actualSequence;
    }
}
