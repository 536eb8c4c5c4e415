/*
 * Calls the invitation answering service directly, without screens, against GreenMail and
 * radicale, and then checks the organizer side. A REQUEST is delivered into the inbox and answered
 * with ACCEPTED and KEEP_IN_INBOX, addressed by IMAP UID and UID validity. The test expects one
 * stored event with the attendee ACCEPTED and a METHOD:REPLY mail to the organizer. The reply's
 * calendar part, with its UID rewritten, is then applied to a second imported copy of the event,
 * whose attendee status and ETag must both change. calendarPart searches a mail's part tree for
 * the calendar text.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.activation.DataHandler;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * C6 on GreenMail and radicale: bob's invitation in alice's inbox is accepted; the event is in
 * alice's calendar with her answer, bob gets the REPLY, and a REPLY mailed back to the organizer's
 * stored copy updates that attendee's answer there.
 */
public class InvitationResponseServiceTest {
    /**
     * A single-event REQUEST with one attendee in NEEDS-ACTION; the organizer copy below is made
     * from it by dropping the METHOD line.
     */
    private static final String INVITATION = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REQUEST\r\n"
            + "BEGIN:VEVENT\r\nUID:meet-1@example.test\r\nDTSTAMP:20260101T080000Z\r\nSEQUENCE:0\r\n"
            + "DTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nSUMMARY:Planung\r\n"
            + "ORGANIZER:mailto:bob@example.test\r\n"
            + "ATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:alice@example.test\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    @Test
    public void acceptInvitationFromInbox() throws Exception {
        GreenMail mail = TestServers.greenMail();
        try (TestServers.Radicale dav = new TestServers.Radicale("cal", "VCALENDAR")) {
            String calendar = dav.url("cal");
            ConnectionSettings settings = new ConnectionSettings("alice@example.test", TestServers.USER,
                    TestServers.PASSWORD, "127.0.0.1", mail.getImaps().getPort(), "127.0.0.1",
                    mail.getSmtps().getPort(), calendar, TestServers.USER, TestServers.PASSWORD);
            MimeMessage invitation = new MimeMessage(Session.getInstance(new Properties()));
            invitation.setFrom(new InternetAddress("bob@example.test"));
            invitation.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test");
            invitation.setSubject("Einladung: Planung");
            invitation.setDataHandler(new DataHandler(new ByteArrayDataSource(INVITATION,
                    "text/calendar; charset=UTF-8; method=REQUEST")));
            invitation.saveChanges();
            var alice = mail.getManagers().getUserManager().getUser(TestServers.USER);
            alice.deliver(invitation);
            // The inbox is read back for the delivered message's UID and the folder's UID
            // validity, which respond needs to address the message.
            MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(alice);

            // The first UID is the invitation, since nothing else was delivered. The final
            // callback does nothing.
            InvitationResponseService.Result result = new InvitationResponseService().respond(settings, "INBOX",
                    String.valueOf(inbox.getMessageUids()[0]), inbox.getUidValidity(),
                    InvitationResponseStatus.ACCEPTED, "", InvitationPostProcess.KEEP_IN_INBOX, "", null, null,
                    null, () -> { });

            assertEquals(InvitationResponseStatus.ACCEPTED, result.status());
            List<CalendarEventInfo> stored = new CalDavEventReader().findByUid(settings, calendar, "meet-1@example.test");
            assertEquals(1, stored.size());
            assertEquals("ACCEPTED", stored.get(0).getAttendeeStatus("alice@example.test"));
            // Picks the first received mail whose calendar part contains METHOD:REPLY; orElseThrow
            // fails the test if no such mail was sent.
            MimeMessage reply = Arrays.stream(mail.getReceivedMessages())
                    .filter(message -> calendarPart(message).contains("METHOD:REPLY"))
                    .findFirst().orElseThrow();
            assertEquals("bob@example.test", reply.getAllRecipients()[0].toString());

            // The same reply, filed on the organizer's side, sets alice's answer in the stored copy.
            String organizerCopy = INVITATION.replace("METHOD:REQUEST\r\n", "");
            // Imports the copy under UID meet-2, so it does not clash with the event the service
            // already stored under meet-1. The replace only affects the UID, as no other text
            // contains meet-1.
            new CalDavMailFileImporter().importFile(settings, calendar, organizerCopy.replace("meet-1", "meet-2"),
                    "", () -> { });
            CalendarEventInfo own = new CalDavEventReader().findByUid(settings, calendar, "meet-2@example.test").get(0);
            // Applies the same UID rewrite to the reply, so that it targets the imported copy.
            String raw = calendarPart(reply).replace("meet-1", "meet-2");
            // apply receives the copy's resource URL, the reply text and the attendee address.
            new CalendarMailDavService().apply(settings, own.getResourceUrl(), raw, "alice@example.test");
            CalendarEventInfo updated = new CalDavEventReader().findByUid(settings, calendar, "meet-2@example.test").get(0);
            assertEquals("ACCEPTED", updated.getAttendeeStatus("alice@example.test"));
            // A different ETag shows that the resource was rewritten on the server and not merely
            // read back.
            assertTrue(!updated.getEtag().equals(own.getEtag()));
        } finally {
            mail.stop();
        }
    }

    /** The text/calendar part of a mail, or "" when it has none. */
    private static String calendarPart(Part part) {
        try {
            // A text/calendar part is decoded as UTF-8, whatever charset it declares.
            if (part.isMimeType("text/calendar")) {
                return new String(part.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            // Multiparts are searched depth-first in part order, and the first non-empty calendar
            // text wins. For a mail with a text body followed by a calendar part, the text body
            // yields empty and the calendar part is returned.
            if (part.getContent() instanceof Multipart multipart) {
                for (int index = 0; index < multipart.getCount(); index++) {
                    String found = calendarPart(multipart.getBodyPart(index));
                    if (!found.isEmpty()) return found;
                }
            }
            return "";
        } catch (Exception unreadable) {
            // Any failure while reading a part yields an empty string, so an unreadable part
            // counts as having no calendar text.
            return "";
        }
    }
}
