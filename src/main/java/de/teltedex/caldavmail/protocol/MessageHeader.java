/*
 * Immutable row of a message list: uid and mailbox id, sender, subject, preview, two timestamps in
 * epoch milliseconds, read and starred flags, recipients and attachment facts. The constructor
 * stores every value as given except recipientAddresses, where null becomes "". Two attachment
 * facts sit side by side: the boolean returned by hasAttachments and the nullable byte total.
 */
package de.teltedex.caldavmail.protocol;

/**
 * One row of a message list. attachmentBytes is null when the body structure was not read;
 * displayAtEpochMillis is the Date header for Sent folders and the arrival time otherwise.
 */
public final class MessageHeader {
    private final String uid;
    private final String mailboxId;
    private final String senderName;
    private final String senderAddress;
    private final String subject;
    private final String preview;
    private final long receivedAtEpochMillis;
    private final boolean read;
    private final boolean starred;
    private final String recipientAddresses;
    /**
     * Boxed so that null can mean the body structure was not read; a plain long would force a
     * number in that case.
     */
    private final Long attachmentBytes;
    private final boolean attachments;
    private final long displayAtEpochMillis;

    public MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject,
                         String preview, long receivedAtEpochMillis, boolean read, boolean starred,
                         String recipientAddresses, Long attachmentBytes, boolean attachments,
                         long displayAtEpochMillis) {
        this.uid = uid;
        this.mailboxId = mailboxId;
        // Sender name and address, subject and preview are stored without null checks, so they
        // come back null when the caller passed null.
        this.senderName = senderName;
        this.senderAddress = senderAddress;
        this.subject = subject;
        this.preview = preview;
        this.receivedAtEpochMillis = receivedAtEpochMillis;
        this.read = read;
        this.starred = starred;
        // Only recipients are normalized, so getRecipientAddresses never returns null.
        this.recipientAddresses = recipientAddresses == null ? "" : recipientAddresses;
        this.attachmentBytes = attachmentBytes;
        this.attachments = attachments;
        this.displayAtEpochMillis = displayAtEpochMillis;
    }

    public String getUid() {
        return uid;
    }

    public String getMailboxId() {
        return mailboxId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getPreview() {
        return preview;
    }

    public long getReceivedAtEpochMillis() {
        return receivedAtEpochMillis;
    }

    public long getDisplayAtEpochMillis() {
        return displayAtEpochMillis;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean hasAttachments() {
        return attachments;
    }

    public String getRecipientAddresses() {
        return recipientAddresses;
    }

    public Long getAttachmentBytes() {
        return attachmentBytes;
    }
}
