/*
 * Builds MIME mail messages, submits them over SMTP and then tries to file a copy in the IMAP Sent
 * folder. Plain mail goes through send, which builds the message, opens a transport, submits it
 * and appends the copy. Preparation failures are wrapped as MailPreparationException and
 * connection failures as MailNotSubmittedException, while a failed Sent copy only changes the
 * result text. Calendar mail is first turned by prepareCalendar into a Base64-encoded RFC-822
 * message, which sendQueued or submitQueued decode and submit, leaving the Sent copy to
 * ImapDraftService. Each submission opens and closes its own transport, and no connection state is
 * kept between calls.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class SmtpMessageSender {
    /**
     * Timeout in milliseconds for SMTP connect, read and write, and for the IMAPS connect and read
     * properties built in mailProperties.
     */
    private static final int IO_TIMEOUT_MS = 20_000;

    /**
     * Returns a result only after SMTP submission has succeeded. A failure to store the Sent copy
     * is swallowed and reported through the German result text instead of an exception.
     */
    public SmtpMessageSendResult send(ConnectionSettings settings, String to, String cc, String bcc,
                                      String subject, String body) throws Exception {
        Session session = Session.getInstance(mailProperties());
        MimeMessage message;
        Transport transport = null;
        try {
            // Any failure while building the message, such as an unparsable address or no
            // recipients, becomes MailPreparationException, which keeps it apart from the
            // MailNotSubmittedException used for transport failures.
            message = createMessage(session, settings, to, cc, bcc, subject, body);
        } catch (Exception error) {
            throw new MailPreparationException(error);
        }
        try {
            try {
                transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
            } catch (Exception error) {
                throw new MailNotSubmittedException(error);
            }
            // Exceptions from sendMessage itself propagate unwrapped. The finally block closes the
            // transport either way, before any Sent copy is attempted.
            submit(transport, settings, message);
        } finally {
            closeQuietly(transport);
        }
        try {
            // Reached only after a successful submission, so nothing is copied to Sent unless the
            // server accepted the message.
            appendToSent(settings, message);
            return new SmtpMessageSendResult("Nachricht gesendet.");
        } catch (Exception sentCopyError) {
            return new SmtpMessageSendResult("Nachricht gesendet; die Kopie konnte nicht im Ordner \u201aGesendet\u2018 gespeichert werden.");
        }
    }

    /**
     * Checks the recipients before connecting, so a message without recipients fails as a
     * preparation error and no SMTP session is opened. A connect or authentication failure becomes
     * MailNotSubmittedException.
     */
    static void submit(Transport transport, ConnectionSettings settings, MimeMessage message) throws Exception {
        Address[] recipients;
        try {
            recipients = message.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                throw new MessagingException("Message has no recipients");
            }
        } catch (MessagingException error) {
            throw new MailPreparationException(error);
        }
        try {
            SmtpTransport.connect(transport, settings);
        } catch (Exception error) {
            throw new MailNotSubmittedException(error);
        }
        // The envelope uses the full recipient list gathered above, which for a MimeMessage
        // includes Bcc addresses.
        transport.sendMessage(message, recipients);
    }

    /**
     * Submits an already prepared RFC-822 message and then stores it in Sent.
     */
    public boolean sendQueued(ConnectionSettings settings, String encodedMime) throws Exception {
        // Submission failures propagate. Only the Sent append is guarded, and if it fails the
        // method returns false instead of throwing.
        submitQueued(settings, encodedMime);
        try {
            new ImapDraftService().appendSent(settings, encodedMime);
            return true;
        } catch (Exception sentCopyError) {
            return false;
        }
    }

    /** Submits a queued message without storing a Sent copy. */
    public void submitQueued(ConnectionSettings settings, String encodedMime) throws Exception {
        MimeMessage message;
        Transport transport = null;
        try {
            // A message that cannot be decoded counts as a preparation error, the same way send
            // treats a message that cannot be built.
            message = ImapDraftService.decode(encodedMime);
        } catch (Exception error) {
            throw new MailPreparationException(error);
        }
        try {
            try {
                transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
            } catch (Exception error) {
                throw new MailNotSubmittedException(error);
            }
            submit(transport, settings, message);
        } finally {
            closeQuietly(transport);
        }
    }

    /**
     * Sends to the event's own attendees, with the bare title as subject and no comment.
     */
    public SmtpMessageSendResult sendCalendarInvitation(ConnectionSettings settings,
                                                        CalendarEventPayload event) throws Exception {
        return sendCalendarMessage(settings, event, event.getAttendees(), "REQUEST", event.getTitle(), "", "Einladung");
    }

    /**
     * Uses the same REQUEST method as an invitation. Only the subject prefix and label differ, and
     * the caller chooses the recipients.
     */
    public SmtpMessageSendResult sendCalendarUpdate(ConnectionSettings settings, CalendarEventPayload event,
                                                    List<String> recipients) throws Exception {
        return sendCalendarMessage(settings, event, recipients, "REQUEST",
                "Aktualisierung: " + event.getTitle(), "", "Aktualisierung");
    }

    /**
     * Uses CANCEL and passes the note both into the text body and into the calendar data as its
     * comment.
     */
    public SmtpMessageSendResult sendCalendarCancellation(ConnectionSettings settings, CalendarEventPayload event,
                                                          List<String> recipients, String cancellationNote) throws Exception {
        return sendCalendarMessage(settings, event, recipients, "CANCEL", "Absage: " + event.getTitle(),
                cancellationNote, "Absage");
    }

    private SmtpMessageSendResult sendCalendarMessage(ConnectionSettings settings, CalendarEventPayload event,
                                                      List<String> recipients, String method, String subject,
                                                      String comment, String label) throws Exception {
        // A new random UUID is used as the submission ID on every call, so two sends of the same
        // event carry different IDs.
        String encoded = prepareCalendar(settings, event, recipients, method, subject, comment,
                label, UUID.randomUUID().toString());
        // Goes through the queued path, so the Sent copy is stored by ImapDraftService from the
        // encoded string, not from a MimeMessage.
        boolean stored = sendQueued(settings, encoded);
        // A missing Sent copy still reports the label as sent, with a note that the copy is
        // pending.
        return new SmtpMessageSendResult(label + (stored ? " gesendet."
                : " gesendet; Gesendet-Kopie ausstehend."));
    }

    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients,
                                  String method, String subject, String comment, String label,
                                  String submissionId) throws Exception {
        // Defaults entireEvent to true.
        return prepareCalendar(settings, event, recipients, method, subject, comment, label,
                submissionId, true);
    }

    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients,
                                  String method, String subject, String comment, String label,
                                  String submissionId, boolean entireEvent) throws Exception {
        // Defaults series to empty, which makes the single event be written by CalDavEventWriter.
        return prepareCalendar(settings, event, recipients, method, subject, comment, label,
                submissionId, entireEvent, Collections.emptyList());
    }

    /**
     * Returns the complete RFC-822 message as Base64, ready for sendQueued or submitQueued. The
     * body is multipart/alternative with plain text and iCalendar, wrapped in multipart/mixed only
     * when there are file attachments.
     */
    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients,
                                  String method, String subject, String comment, String label,
                                  String submissionId, boolean entireEvent,
                                  List<CalendarFileCodec.ExportEvent> series) throws Exception {
        // Rejects null or empty recipients up front with an attendee-specific message; a null list
        // would otherwise fail in String.join.
        if (recipients == null || recipients.isEmpty()) {
            throw new IllegalArgumentException("Mindestens ein Teilnehmer ist erforderlich.");
        }
        Session session = Session.getInstance(mailProperties());
        // All recipients go into the To header as one comma-separated string, which createMessage
        // parses strictly. Cc and Bcc stay empty.
        String recipientHeader = String.join(", ", recipients);
        String defaultText = label + ": " + event.getTitle();
        // A non-blank comment gives the label and title, a blank line, then the trimmed comment.
        // Otherwise the description is used, or the label and title if the description is blank.
        // Example: label Absage, title Team and comment " Ill " give "Absage: Team", a blank line,
        // then "Ill".
        String textBody = comment != null && !comment.isBlank() ? defaultText + "\n\n" + comment.trim()
                : (event.getDescription().isBlank() ? defaultText : event.getDescription());
        // The plain text body set by createMessage is replaced by setContent below. The call is
        // used here for sender, recipients, subject and date.
        MimeMessage message = createMessage(session, settings, recipientHeader, "", "",
                subject, textBody);
        // With no series, the single event is written by CalDavEventWriter; otherwise every series
        // component is written together by CalendarFileCodec.
        String calendar = series.isEmpty()
                ? new CalDavEventWriter().compose(event, method, comment, entireEvent)
                : CalendarFileCodec.writeScheduling(series, method, comment, entireEvent);

        MimeBodyPart text = new MimeBodyPart();
        text.setText(textBody, StandardCharsets.UTF_8.name());
        MimeBodyPart calendarPart = new MimeBodyPart();
        // The method parameter in the content type repeats the iTIP method (REQUEST or CANCEL), so
        // mail clients treat the part as a scheduling message.
        calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendar.getBytes(StandardCharsets.UTF_8),
                "text/calendar; charset=UTF-8; method=" + method)));
        calendarPart.setFileName(label + ".ics");
        // In multipart/alternative a client shows one part, and the last part is the preferred
        // one, so the calendar part is added after the text.
        MimeMultipart content = new MimeMultipart("alternative");
        content.addBodyPart(text);
        content.addBodyPart(calendarPart);
        List<CalendarAttachmentData> attachments = event.getAttachments();
        // For a series, attachments are collected from every component and deduplicated by name,
        // type and data in first-seen order. The event's own list is then not used.
        if (!series.isEmpty()) {
            LinkedHashMap<AttachmentKey, CalendarAttachmentData> unique = new LinkedHashMap<>();
            for (CalendarFileCodec.ExportEvent component : series) {
                for (CalendarAttachmentData attachment : component.event().getAttachments()) {
                    unique.putIfAbsent(new AttachmentKey(attachment.getFileName(), attachment.getMimeType(),
                            attachment.getBase64Data()), attachment);
                }
            }
            attachments = List.copyOf(unique.values());
        }
        if (attachments.isEmpty()) {
            message.setContent(content);
        } else {
            // The alternative part goes first inside mixed, so the files sit beside the invitation
            // and are not taken as alternatives to it.
            MimeBodyPart invitation = new MimeBodyPart();
            invitation.setContent(content);
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(invitation);
            for (CalendarAttachmentData attachment : attachments) {
                // Attachments are held as Base64, and their declared size is passed to
                // CalendarAttachmentSupport.decode together with the data.
                byte[] bytes = CalendarAttachmentSupport.decode(attachment.getBase64Data(),
                        attachment.getSize());
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, attachment.getMimeType())));
                file.setFileName(attachment.getFileName());
                file.setDisposition("attachment");
                mixed.addBodyPart(file);
            }
            message.setContent(mixed);
        }
        // The submission ID is carried inside the encoded message, so the queued form and the
        // message finally submitted have the same value.
        message.setHeader("X-MOrga-Submission-ID", submissionId);
        // saveChanges is needed again because the content changed after createMessage. It updates
        // the MIME headers before writeTo.
        message.saveChanges();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        // ImapDraftService.decode reads this Base64 form back in submitQueued.
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    /**
     * Throws IllegalArgumentException when To, Cc and Bcc together give no address. The sender
     * address is also parsed strictly.
     */
    static MimeMessage createMessage(Session session, ConnectionSettings settings, String to,
                                     String cc, String bcc, String subject, String body) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(settings.getEmailAddress(), true));
        addRecipients(message, Message.RecipientType.TO, to);
        addRecipients(message, Message.RecipientType.CC, cc);
        addRecipients(message, Message.RecipientType.BCC, bcc);
        Address[] recipients = message.getAllRecipients();
        if (recipients == null || recipients.length == 0) {
            throw new IllegalArgumentException("Mindestens ein Empfänger ist erforderlich.");
        }
        // The subject is trimmed and a null subject becomes empty. Subject and body are both
        // encoded as UTF-8.
        message.setSubject(subject == null ? "" : subject.trim(), StandardCharsets.UTF_8.name());
        message.setText(body != null ? body : "", StandardCharsets.UTF_8.name());
        message.setSentDate(new Date());
        message.saveChanges();
        return message;
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, String value)
            throws Exception {
        // Null or blank input adds nothing. Otherwise strict parsing reads a comma-separated list,
        // so a value holding two addresses adds two recipients of that type.
        String normalized = value == null ? "" : value.trim();
        if (!normalized.isEmpty()) {
            message.addRecipients(type, InternetAddress.parse(normalized, true));
        }
    }

    /**
     * Opens its own IMAP store, finds the Sent folder by its role and appends the message. A
     * missing folder is thrown as an error, so send reports the copy as not stored.
     */
    private static void appendToSent(ConnectionSettings settings, MimeMessage message) throws Exception {
        Store store = null;
        Folder sent = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            sent = ImapMailboxRoles.find(store, settings, MailboxRole.SENT);
            if (sent == null) {
                throw new Exception("Kein Gesendet-Ordner gefunden.");
            }
            // The seen flag is set before the append so the copy does not show up as unread in
            // Sent.
            message.setFlag(Flags.Flag.SEEN, true);
            sent.appendMessages(new Message[]{message});
        } finally {
            // The folder is closed before the store that owns it.
            closeQuietly(sent);
            closeQuietly(store);
        }
    }

    /**
     * Sessions built from these properties are used only for building messages and for the IMAP
     * copy. SMTP sessions get their own properties in SmtpTransport.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        return properties;
    }

    /**
     * Close errors are ignored, so cleanup in a finally block cannot replace an earlier exception.
     */
    private static void closeQuietly(Transport transport) {
        try {
            if (transport != null && transport.isConnected()) {
                transport.close();
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * close(false) closes the folder without expunging deleted messages.
     */
    private static void closeQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception ignored) {
        }
    }
}
