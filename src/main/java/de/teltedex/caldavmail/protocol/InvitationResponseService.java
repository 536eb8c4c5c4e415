package de.teltedex.caldavmail.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;

/**
 * Answers an invitation that arrived by mail: the answer goes into the own calendar (the CalDAV
 * collection of the account, or the local calendar through a {@link LocalCalendarWriter}), an
 * iTIP REPLY goes to the organizer, and the invitation mail is filed as the account's preferences
 * say. Cancellations are only filed.
 */
public final class InvitationResponseService {
    private static final int IO_TIMEOUT_MS = 20_000;

    /** Stores the answered invitation (the raw calendar with the own PARTSTAT) in a local calendar. */
    @FunctionalInterface
    public interface LocalCalendarWriter {
        void write(String calendar, InvitationResponseStatus status) throws Exception;
    }

    /** What a cancellation mail must announce to be filed as the cancellation of this event. */
    public record CancellationIdentity(String uid, int sequence, String recurrenceId, String organizer) { }

    /** The answer sent, a line for the user, and whether the invitation mail left the inbox. */
    public record Result(InvitationResponseStatus status, String detail, boolean moved) {
        public boolean wasMoved() {
            return moved;
        }
    }

    /** A reply mail ready for the outbox: its subject and the Base64 of its RFC 822 bytes. */
    public record PreparedReply(String subject, String encodedMime) { }

    /** The occurrence of a stored series an answer is for. */
    public record SeriesOccurrence(String uid, String recurrenceId, String organizer, int sequence,
            long startEpochMillis, long endEpochMillis) { }

    /** A calendar (its text) and the own answer to it, for one reply that covers several. */
    public record CalendarReplyComponent(String calendar, InvitationResponseStatus status) { }

    /**
     * Reads the invitation of message messageUid in mailboxId (only while the mailbox still has
     * uidValidity), stores the answer, sends the reply and files the mail. The calendar is written
     * before the reply is sent, so an organizer conflict (the calendar holds the UID under another
     * organizer and confirmedOrganizerChange does not name the new one) sends nothing.
     */
    public Result respond(ConnectionSettings settings, String mailboxId, String messageUid, long uidValidity,
            InvitationResponseStatus status, String comment, InvitationPostProcess postProcess,
            String processedFolder, LocalCalendarWriter localWriter, String confirmedOrganizerChange,
            CalendarOccurrenceAssignment confirmedOccurrence, Runnable onReplySent) throws Exception {
        long uid = positiveUid(messageUid);
        String self = settings.getEmailAddress();
        IMAPStore store = connect(settings);
        try {
            CalendarInvitation invitation = invitation(store, mailboxId, uid, uidValidity);
            if (invitation == null || !invitation.isActionableRequest()) {
                throw new IllegalArgumentException("Die Nachricht enthält keine beantwortbare Einladung.");
            }
            String answered = InvitationResponseComposer.receivedInvitationCalendar(
                    invitation.getRawCalendar(), self, status);
            if (localWriter != null) {
                localWriter.write(answered, status);
            } else if (settings.getCalendarUrl() != null && !settings.getCalendarUrl().isBlank()) {
                storeInCalendar(settings, invitation, withoutMethod(answered), confirmedOrganizerChange);
            }
            sendReply(settings, invitation, InvitationResponseComposer.reply(invitation, self, status, comment),
                    status);
            onReplySent.run();
            boolean moved = file(store, settings, mailboxId, uid, uidValidity, postProcess, processedFolder);
            return new Result(status, InvitationResponseComposer.responseLabel(status) + ": "
                    + invitation.getSummary(), moved);
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * Files the cancellation mail messageUid when it still is the CANCEL of the given event (same
     * UID, organizer and occurrence, sequence not older); true when the mail was moved.
     */
    public boolean fileCancellation(ConnectionSettings settings, String mailboxId, String messageUid,
            long uidValidity, CancellationIdentity identity, InvitationPostProcess postProcess,
            String processedFolder) throws Exception {
        long uid = positiveUid(messageUid);
        IMAPStore store = connect(settings);
        try {
            CalendarInvitation invitation = invitation(store, mailboxId, uid, uidValidity);
            boolean same = invitation != null
                    && "CANCEL".equalsIgnoreCase(invitation.getMethod())
                    && invitation.getUid().equals(identity.uid())
                    && invitation.getOrganizer().equalsIgnoreCase(identity.organizer())
                    && invitation.getSequence() >= identity.sequence()
                    && CalendarMailDavService.sameRecurrence(invitation.getRecurrenceId(),
                            CalendarMailDavService.recurrenceTimeZone(invitation),
                            identity.recurrenceId(), CalendarMailDavService.recurrenceTimeZone(invitation));
            if (!same) throw new IllegalArgumentException("Die Absage passt nicht mehr zur Nachricht.");
            return file(store, settings, mailboxId, uid, uidValidity, postProcess, processedFolder);
        } finally {
            closeQuietly(store);
        }
    }

    /** The REPLY to an event given as calendar text (no server resource), as an outbox mail. */
    public PreparedReply prepareCalendarReply(ConnectionSettings settings, String calendar,
            InvitationResponseStatus status, String comment, String submissionId) throws Exception {
        CalendarInvitation invitation = ICalendarInvitationParser.parseFileEvent(calendar);
        return prepared(settings.getEmailAddress(), invitation, status, "REPLY",
                InvitationResponseComposer.reply(invitation, settings.getEmailAddress(), status, comment), submissionId);
    }

    /** One REPLY from actor answering several calendars at once, as an outbox mail. */
    public PreparedReply prepareCalendarReplies(String actor, List<CalendarReplyComponent> components,
            String comment, String submissionId) throws Exception {
        List<InvitationResponseComposer.ReplyComponent> parts = new ArrayList<>();
        for (CalendarReplyComponent component : components) {
            parts.add(new InvitationResponseComposer.ReplyComponent(
                    ICalendarInvitationParser.parseFileEvent(component.calendar()), component.status()));
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("Keine Antwort vorhanden.");
        return prepared(actor, parts.get(0).invitation(), parts.get(0).status(), "REPLY",
                InvitationResponseComposer.replies(parts, actor, comment), submissionId);
    }

    /**
     * Sets the own answer in the stored CalDAV resource (the whole series when recurring, else the
     * one occurrence) over the version just read. notifyOrganizer only says whether the caller
     * mails the organizer itself; the stored copy keeps its scheduling parameters either way.
     */
    public void respondToCalendarEvent(ConnectionSettings settings, String resourceUrl,
            InvitationResponseStatus status, String comment, boolean notifyOrganizer, String recurrenceId,
            long occurrenceStartEpochMillis, long occurrenceEndEpochMillis, boolean recurring) throws Exception {
        CalDavMailFileImporter importer = new CalDavMailFileImporter();
        CalDavEventReader.CalendarResourceInfo stored = importer.readOriginalResource(settings, resourceUrl,
                resourceUrl, "", () -> { });
        String answered = InvitationResponseComposer.calendarWithSelfPartstat(stored.data(),
                settings.getEmailAddress(), status, recurrenceId, occurrenceStartEpochMillis,
                occurrenceEndEpochMillis, recurring);
        importer.replaceOriginalResource(settings, resourceUrl, stored, answered, "", () -> { }, true);
    }

    /** respondToCalendarEvent, then the REPLY for the organizer as an outbox mail. */
    public PreparedReply prepareCalendarEventReply(ConnectionSettings settings, String resourceUrl,
            InvitationResponseStatus status, String comment, String recurrenceId, long occurrenceStartEpochMillis,
            long occurrenceEndEpochMillis, boolean recurring, String submissionId) throws Exception {
        respondToCalendarEvent(settings, resourceUrl, status, comment, true, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, recurring);
        CalendarInvitation invitation = storedInvitation(settings, resourceUrl);
        String reply = recurring || recurrenceId == null || recurrenceId.isBlank()
                ? InvitationResponseComposer.reply(invitation, settings.getEmailAddress(), status, comment)
                : InvitationResponseComposer.reply(invitation, settings.getEmailAddress(), status, comment,
                        recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis);
        return prepared(settings.getEmailAddress(), invitation, status, "REPLY", reply, submissionId);
    }

    /** Sets the own answer for one occurrence of the stored series. */
    public void respondToSeriesOccurrence(ConnectionSettings settings, String resourceUrl,
            SeriesOccurrence occurrence, InvitationResponseStatus status, String comment, boolean notifyOrganizer)
            throws Exception {
        respondToCalendarEvent(settings, resourceUrl, status, comment, notifyOrganizer, occurrence.recurrenceId(),
                occurrence.startEpochMillis(), occurrence.endEpochMillis(), false);
    }

    /** respondToSeriesOccurrence, then the organizer's REPLY for that occurrence. */
    public PreparedReply prepareSeriesOccurrenceReply(ConnectionSettings settings, String resourceUrl,
            SeriesOccurrence occurrence, InvitationResponseStatus status, String comment, String submissionId)
            throws Exception {
        return prepareCalendarEventReply(settings, resourceUrl, status, comment, occurrence.recurrenceId(),
                occurrence.startEpochMillis(), occurrence.endEpochMillis(), false, submissionId);
    }

    /** A COUNTER proposing other times for the stored event, as an outbox mail; the server copy stays. */
    public PreparedReply prepareCalendarEventProposal(ConnectionSettings settings, String resourceUrl,
            InvitationResponseStatus status, long proposedStartEpochMillis, long proposedEndEpochMillis,
            String comment, String recurrenceId, long occurrenceStartEpochMillis, long occurrenceEndEpochMillis,
            boolean recurring, String submissionId) throws Exception {
        CalendarInvitation invitation = storedInvitation(settings, resourceUrl);
        String counter = InvitationResponseComposer.counter(invitation, settings.getEmailAddress(), status,
                proposedStartEpochMillis, proposedEndEpochMillis, comment,
                recurring || recurrenceId == null ? "" : recurrenceId);
        return prepared(settings.getEmailAddress(), invitation, status, "COUNTER", counter, submissionId);
    }

    /** A COUNTER (accepting, with other times) for an invitation given as calendar text. */
    public PreparedReply prepareCalendarProposal(ConnectionSettings settings, String calendar,
            long proposedStartEpochMillis, long proposedEndEpochMillis, String comment, String recurrenceId,
            String submissionId) throws Exception {
        CalendarInvitation invitation = ICalendarInvitationParser.parseFileEvent(calendar);
        String counter = InvitationResponseComposer.counter(invitation, settings.getEmailAddress(),
                InvitationResponseStatus.ACCEPTED, proposedStartEpochMillis, proposedEndEpochMillis, comment,
                recurrenceId == null ? "" : recurrenceId);
        return prepared(settings.getEmailAddress(), invitation, InvitationResponseStatus.ACCEPTED, "COUNTER",
                counter, submissionId);
    }

    private static CalendarInvitation storedInvitation(ConnectionSettings settings, String resourceUrl)
            throws Exception {
        return ICalendarInvitationParser.parseFileEvent(new CalDavMailFileImporter()
                .readOriginalResource(settings, resourceUrl, resourceUrl, "", () -> { }).data());
    }

    /** The mail from sender to the organizer carrying the calendar text with the iTIP method. */
    private static PreparedReply prepared(String sender, CalendarInvitation invitation,
            InvitationResponseStatus status, String method, String calendar, String submissionId) throws Exception {
        String subject = InvitationResponseComposer.responseLabel(status) + ": " + invitation.getSummary();
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(sender, true));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(invitation.getOrganizer(), true));
        message.setSubject(subject, StandardCharsets.UTF_8.name());
        message.setContent(calendarBody(subject, calendar, method));
        message.setHeader("X-MOrga-Submission-ID", submissionId);
        message.saveChanges();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        return new PreparedReply(subject, Base64.getEncoder().encodeToString(output.toByteArray()));
    }

    private static MimeMultipart calendarBody(String text, String calendar, String method) throws Exception {
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(text, StandardCharsets.UTF_8.name());
        MimeBodyPart calendarPart = new MimeBodyPart();
        calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendar.getBytes(StandardCharsets.UTF_8),
                "text/calendar; charset=UTF-8; method=" + method)));
        MimeMultipart content = new MimeMultipart("alternative");
        content.addBodyPart(plain);
        content.addBodyPart(calendarPart);
        return content;
    }

    private static CalendarInvitation invitation(IMAPStore store, String mailboxId, long uid, long uidValidity)
            throws Exception {
        IMAPFolder folder = (IMAPFolder) store.getFolder(mailboxId);
        folder.open(Folder.READ_ONLY);
        try {
            if (folder.getUIDValidity() != uidValidity) {
                throw new IllegalStateException("Der Ordner wurde inzwischen neu aufgebaut.");
            }
            Message message = folder.getMessageByUID(uid);
            if (message == null) throw new IllegalStateException("Die Nachricht ist nicht mehr vorhanden.");
            return MimeMessageParser.parse(message).getInvitation();
        } finally {
            folder.close(false);
        }
    }

    /** New UID: created; stored UID: replaced, unless its organizer differs and is not confirmed. */
    private static void storeInCalendar(ConnectionSettings settings, CalendarInvitation invitation, String calendar,
            String confirmedOrganizerChange) throws Exception {
        CalDavMailFileImporter importer = new CalDavMailFileImporter();
        CalDavMailFileImporter.ImportResult created = importer.importFile(settings, settings.getCalendarUrl(),
                calendar, invitation.getUid(), () -> { });
        if (created.imported()) return;
        String stored = created.events().isEmpty() ? "" : created.events().get(0).getOrganizer();
        if (!stored.isBlank() && !stored.equalsIgnoreCase(invitation.getOrganizer())
                && !invitation.getOrganizer().equalsIgnoreCase(confirmedOrganizerChange)) {
            throw new CalendarOrganizerConflict(stored, invitation.getOrganizer(), invitation.getOrganizer());
        }
        importer.replaceFile(settings, settings.getCalendarUrl(), calendar, invitation.getUid(),
                created.existingVersion(), () -> { });
    }

    /** A stored calendar object carries no iTIP METHOD (RFC 4791 4.1). */
    private static String withoutMethod(String calendar) {
        StringBuilder result = new StringBuilder();
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            if (line.toUpperCase(Locale.ROOT).startsWith("METHOD:")) continue;
            result.append(line).append("\r\n");
        }
        return result.toString();
    }

    private static void sendReply(ConnectionSettings settings, CalendarInvitation invitation, String reply,
            InvitationResponseStatus status) throws Exception {
        Session session = Session.getInstance(new Properties());
        String label = InvitationResponseComposer.responseLabel(status);
        String text = label + ": " + invitation.getSummary();
        MimeMessage message = SmtpMessageSender.createMessage(session, settings, invitation.getOrganizer(), "", "",
                text, text);
        message.setContent(calendarBody(text, reply, "REPLY"));
        message.saveChanges();
        Transport transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
        try {
            SmtpMessageSender.submit(transport, settings, message);
        } finally {
            try {
                transport.close();
            } catch (Exception ignored) {
                // Closing after a submission changes nothing for the reply.
            }
        }
    }

    /** Keeps, trashes or moves the answered mail; true when it left the mailbox. */
    private static boolean file(IMAPStore store, ConnectionSettings settings, String mailboxId, long uid,
            long uidValidity, InvitationPostProcess postProcess, String processedFolder) throws Exception {
        switch (postProcess) {
            case MOVE_TO_TRASH:
                return ImapMessageActionService.moveToTrashIfCurrent(store, settings, mailboxId, uid, uidValidity);
            case MOVE_TO_FOLDER:
                if (processedFolder == null || processedFolder.isBlank()) return false;
                ImapMessageActionService.transfer(store, mailboxId, uid, processedFolder, true, uidValidity);
                return true;
            default:
                return false;
        }
    }

    private static IMAPStore connect(ConnectionSettings settings) throws Exception {
        Properties properties = new Properties();
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        IMAPStore store = ImapTransport.create(Session.getInstance(properties), settings);
        ImapTransport.connect(store, settings);
        return store;
    }

    private static long positiveUid(String value) {
        long uid = Long.parseLong(value == null ? "" : value.trim());
        if (uid < 1) throw new IllegalArgumentException("Ungültige Nachrichten-UID.");
        return uid;
    }

    private static void closeQuietly(IMAPStore store) {
        try {
            store.close();
        } catch (Exception ignored) {
            // The answer is complete; a failed logout changes nothing.
        }
    }
}
