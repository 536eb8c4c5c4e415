/*
 * Carries a message's header fields as strings; the six-argument constructor and empty() fill
 * absent fields with empty strings.
 */
package de.teltedex.caldavmail.protocol;

public record MailHeaderInfo(
        String from,
        String to,
        String cc,
        String date,
        String subject,
        String replyTo,
        String messageId,
        String replyReferences
) {
    public MailHeaderInfo(String from, String to, String cc, String date, String subject, String replyTo) {
        this(from, to, cc, date, subject, replyTo, "", "");
    }

    public static MailHeaderInfo empty() {
        return new MailHeaderInfo("", "", "", "", "", "");
    }
}
