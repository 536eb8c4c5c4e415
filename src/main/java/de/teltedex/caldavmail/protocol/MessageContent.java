/*
 * Immutable parsed message body that the MIME parser hands to its callers, with a nested
 * Attachment type for each listed part. Both constructors end in the ten-argument one. That
 * constructor turns null strings into "", null lists into empty lists and null headers into
 * MailHeaderInfo.empty(), so only invitation can stay null. Both lists are copied into
 * unmodifiable lists, so later changes to the caller's lists do not show here.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/**
 * A parsed message body. text is the plain text (converted from the HTML when the message has
 * none); html is "" for plain-text messages; invitation is null unless a text/calendar part parsed.
 */
public final class MessageContent {
    private final String text;
    private final boolean convertedFromHtml;
    private final boolean truncated;
    private final List<Attachment> attachments;
    private final List<InlineResource> inlineResources;
    private final CalendarInvitation invitation;
    private final String html;
    private final String senderAddress;
    private final String recipientAddresses;
    private final MailHeaderInfo headers;

    public MessageContent(String text, boolean convertedFromHtml, boolean truncated, List<Attachment> attachments,
                          List<InlineResource> inlineResources, CalendarInvitation invitation, String html,
                          String senderAddress, String recipientAddresses) {
        // Used when no header block is at hand; the headers then are MailHeaderInfo.empty().
        this(text, convertedFromHtml, truncated, attachments, inlineResources, invitation, html,
                senderAddress, recipientAddresses, MailHeaderInfo.empty());
    }

    public MessageContent(String text, boolean convertedFromHtml, boolean truncated, List<Attachment> attachments,
                          List<InlineResource> inlineResources, CalendarInvitation invitation, String html,
                          String senderAddress, String recipientAddresses, MailHeaderInfo headers) {
        this.text = text == null ? "" : text;
        this.convertedFromHtml = convertedFromHtml;
        this.truncated = truncated;
        // List.copyOf throws NullPointerException for a null element, so every attachment and
        // inline resource passed in must be non-null. The stored lists reject changes with
        // UnsupportedOperationException.
        this.attachments = attachments == null ? List.of() : List.copyOf(attachments);
        this.inlineResources = inlineResources == null ? List.of() : List.copyOf(inlineResources);
        this.invitation = invitation;
        this.html = html == null ? "" : html;
        this.senderAddress = senderAddress == null ? "" : senderAddress;
        this.recipientAddresses = recipientAddresses == null ? "" : recipientAddresses;
        // Callers can always call methods on getHeaders(), because a missing header block is
        // stored as MailHeaderInfo.empty() and not as null.
        this.headers = headers == null ? MailHeaderInfo.empty() : headers;
    }

    public String getText() {
        return text;
    }

    public boolean isConvertedFromHtml() {
        return convertedFromHtml;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public List<InlineResource> getInlineResources() {
        return inlineResources;
    }

    public CalendarInvitation getInvitation() {
        return invitation;
    }

    public String getHtml() {
        return html;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getRecipientAddresses() {
        return recipientAddresses;
    }

    public MailHeaderInfo getHeaders() {
        return headers;
    }

    /**
     * partId is the part's position in the MIME tree ("2.1" is the first child of the second
     * part), which MimeMessageParser.writeAttachment resolves again. Inline images are listed
     * with inline set, so the reader can still offer them for saving.
     */
    public static final class Attachment {
        /**
         * Dotted, 1-based positions from the parser; a single-part message uses "1" for its only
         * body.
         */
        private final String partId;
        private final String fileName;
        private final String mimeType;
        /**
         * Byte size as the parser reports it: part.getSize() clamped at 0, so 0 also stands for an
         * unknown size.
         */
        private final int size;
        /**
         * True for images that had a Content-ID and no attachment disposition; those are also
         * offered as inline resources when they fit the inline byte limit.
         */
        private final boolean inline;

        public Attachment(String partId, String fileName, String mimeType, int size, boolean inline) {
            this.partId = partId;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.size = size;
            this.inline = inline;
        }

        public String getPartId() {
            return partId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getSize() {
            return size;
        }

        public boolean isInline() {
            return inline;
        }
    }
}
