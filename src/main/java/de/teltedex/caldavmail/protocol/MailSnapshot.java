/*
 * Holds an immutable copy of one mailbox listing (its mailboxes, message headers, UIDVALIDITY and
 * UIDNEXT), where UIDNEXT is raised past every listed numeric UID so it never trails the messages
 * actually seen.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

public final class MailSnapshot {
    private final List<MailboxInfo> mailboxes;
    private final List<MessageHeader> messages;
    private final long uidValidity;
    private final long uidNext;

    public MailSnapshot(List<MailboxInfo> mailboxes, List<MessageHeader> messages, long uidValidity) {
        this(mailboxes, messages, uidValidity, 0);
    }

    public MailSnapshot(List<MailboxInfo> mailboxes,
                        List<MessageHeader> messages,
                        long uidValidity,
                        long uidNext) {
        this.mailboxes = List.copyOf(mailboxes);
        this.messages = List.copyOf(messages);
        this.uidValidity = uidValidity;
        // UIDNEXT is kept only when both it and UIDVALIDITY are positive; otherwise it is stored
        // as zero, which the three-argument constructor always causes.
        this.uidNext = uidValidity > 0 && uidNext > 0 ? observedUidNext(uidNext, this.messages) : 0;
    }

    public List<MailboxInfo> getMailboxes() {
        return mailboxes;
    }

    public List<MessageHeader> getMessages() {
        return messages;
    }

    public long getUidValidity() {
        return uidValidity;
    }

    /** Zero means no positive UIDVALIDITY and UIDNEXT were known. */
    public long getUidNext() {
        return uidNext;
    }

    private static long observedUidNext(long advertised, List<MessageHeader> listed) {
        long next = advertised;
        for (MessageHeader header : listed) {
            try {
                long uid = Long.parseLong(header.getUid());
                // Only UIDs in the unsigned 32-bit range count; with an advertised value of 10 and
                // listed UIDs 7 and 12, next ends at 13.
                if (uid > 0 && uid <= 0xffff_ffffL) next = Math.max(next, uid + 1);
            } catch (NumberFormatException ignored) {
                // Non-numeric UIDs are ignored.
            }
        }
        return next;
    }
}
