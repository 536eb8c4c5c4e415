/*
 * Runs the IMAP and SMTP classes directly against a GreenMail server, without Android or UI.
 * Before each test a fresh server is started, settings are built for the correct password, and the
 * Drafts, Sent and Trash folders are created. Each test delivers its own mails through the deliver
 * helper and checks the results through the readers and services. Most IMAP calls take the UID
 * validity of a snapshot loaded earlier in the same test.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** M3-M8 against GreenMail over IMAPS/SMTPS; the certificate is trusted through the JVM only. */
public class MailProtocolTest {
    /**
     * Replaced before each test and stopped after it, so no test sees another's mails or folders.
     */
    private GreenMail mail;
    private ConnectionSettings settings;

    @Before
    public void start() throws Exception {
        mail = TestServers.greenMail();
        settings = TestServers.mailSettings(mail, TestServers.PASSWORD);
        // These folders must exist in advance: drafts are saved to Drafts, sent mail is filed in
        // Sent, and deleting moves to Trash, whose role the folder list must report.
        for (String folder : List.of("Drafts", "Sent", "Trash")) {
            mail.getManagers().getImapHostManager().createMailbox(
                    mail.getManagers().getUserManager().getUser(TestServers.USER), folder);
        }
    }

    @After
    public void stop() {
        mail.stop();
    }

    /**
     * Without parts the mail is plain text, "Hallo " plus the subject; with parts it is mixed,
     * holding a related part with HTML and an inline image, then a PDF attachment.
     */
    private void deliver(String subject, boolean withParts) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("bob@example.test"));
        message.setRecipients(MimeMessage.RecipientType.TO, "alice@example.test");
        message.setSubject(subject);
        if (!withParts) {
            message.setText("Hallo " + subject);
        } else {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart html = new MimeBodyPart();
            html.setText("<p>Logo <img src=\"cid:logo@x\"></p>", "UTF-8", "html");
            MimeBodyPart image = new MimeBodyPart();
            image.setDataHandler(new jakarta.activation.DataHandler(
                    new ByteArrayDataSource(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "image/png")));
            // The angle brackets belong to the Content-ID header; the HTML refers to the same id
            // through cid: without them.
            image.setContentID("<logo@x>");
            image.setDisposition("inline");
            related.addBodyPart(html);
            related.addBodyPart(image);
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(related);
            MimeBodyPart pdf = new MimeBodyPart();
            pdf.setDataHandler(new jakarta.activation.DataHandler(
                    new ByteArrayDataSource("%PDF-1".getBytes(), "application/pdf")));
            pdf.setFileName("doc.pdf");
            pdf.setDisposition("attachment");
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(body);
            mixed.addBodyPart(pdf);
            message.setContent(mixed);
        }
        // saveChanges writes the MIME headers before delivery.
        message.saveChanges();
        mail.getManagers().getUserManager().getUser(TestServers.USER).deliver(message);
    }

    @Test
    public void foldersListAndBatch() throws Exception {
        deliver("eins", false);
        deliver("zwei", false);
        List<MailboxInfo> folders = new ImapMailboxReader().listFolders(settings);
        assertEquals(MailboxRole.INBOX, folders.get(0).getRole());
        assertTrue(folders.stream().anyMatch(f -> f.getRole() == MailboxRole.TRASH));
        MailSnapshot inbox = new ImapMailboxReader().load(settings, 10);
        assertEquals(2, inbox.getMessages().size());
        // The mail delivered second comes first, so the list is newest first.
        assertEquals("zwei", inbox.getMessages().get(0).getSubject());
        // Empty sets and the snapshot's UID validity; both delivered UIDs must be live, and one
        // loaded body must hold the plain text of the first mail.
        MessageBatchResult batch = new ImapMessageBatchReader().loadAll(settings, "INBOX", Set.of(), Set.of(),
                Set.of(), inbox.getUidValidity());
        assertEquals(2, batch.getLiveUids().size());
        assertTrue(batch.getLoadedMessages().values().stream().anyMatch(c -> c.getText().equals("Hallo eins")));
        // Exactly one hit for the second subject, with a limit of 10.
        ImapAccountSearch.Page found = new ImapAccountSearch().search(settings, "zwei", null, 10);
        assertEquals(1, found.hits().size());
    }

    @Test
    public void contentWithInlineImageAndAttachment() throws Exception {
        deliver("teile", true);
        MailSnapshot inbox = new ImapMailboxReader().load(settings, 10);
        String uid = inbox.getMessages().get(0).getUid();
        MessageContent content = new ImapMessageContentReader().load(settings, "INBOX", uid, false, Set.of(),
                inbox.getUidValidity());
        // The inline image becomes the one inline resource, and its cid reference in the HTML is
        // rewritten to the reader's local image address ending in its key.
        assertEquals(1, content.getInlineResources().size());
        String key = content.getInlineResources().get(0).getKey();
        assertTrue(content.getHtml().contains("https://mail.invalid/_morga_image/" + key));
        // The first attachment that is not inline is the PDF.
        MessageContent.Attachment pdf = content.getAttachments().stream()
                .filter(a -> !a.isInline()).findFirst().orElseThrow();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Streams the part into the buffer by its part id; the bytes must equal what was
        // delivered.
        new ImapMessageContentReader().downloadAttachment(settings, "INBOX", uid, pdf.getPartId(),
                pdf.getFileName(), pdf.getMimeType(), bytes, inbox.getUidValidity());
        assertEquals("%PDF-1", bytes.toString());
    }

    @Test
    public void actionsMarkAndMoveToTrash() throws Exception {
        deliver("weg", false);
        MailSnapshot inbox = new ImapMailboxReader().load(settings, 10);
        String uid = inbox.getMessages().get(0).getUid();
        ImapMessageActionService actions = new ImapMessageActionService();
        // The mail starts unread, so one toggle reports it read; DELETE removes it from INBOX,
        // which is then empty while Trash holds one message.
        assertTrue(actions.execute(settings, "INBOX", uid, MessageAction.TOGGLE_READ, inbox.getUidValidity()).isRead());
        assertTrue(actions.execute(settings, "INBOX", uid, MessageAction.DELETE, inbox.getUidValidity()).isRemoved());
        assertTrue(new ImapMailboxReader().load(settings, 10).getMessages().isEmpty());
        assertEquals(1, new ImapMailboxReader().load(settings, 10, "Trash").getMessages().size());
    }

    @Test
    public void draftSaveLoadAndSend() throws Exception {
        ImapDraftService drafts = new ImapDraftService();
        ImapDraftService.Draft saved = drafts.save(settings, new ImapDraftService.Draft("d1", "bob@example.test",
                "", "", "Entwurf", "Text", "", "", "", null, "", "", 0L, ""));
        // A saved draft lands in Drafts and comes back with its id and body by the returned UID
        // and UID validity.
        assertEquals("Drafts", saved.getMailboxId());
        ImapDraftService.Draft loaded = drafts.load(settings, "Drafts", saved.getUid(), saved.getUidValidity());
        assertEquals("d1", loaded.getId());
        assertEquals("Text", loaded.getBody());
        // Saving again replaces the stored copy; the old UID is gone afterwards.
        ImapDraftService.Draft resaved = drafts.save(settings, loaded);
        // The earlier copy still names the UID that was just replaced, so saving it again is
        // refused as a conflict.
        assertThrows(ImapDraftService.DraftConflictException.class, () -> drafts.save(settings, loaded));

        SmtpMessageSender sender = new SmtpMessageSender();
        // The draft is prepared first and then sent from the queue; removing it afterwards leaves
        // Drafts empty.
        assertTrue(sender.sendQueued(settings, drafts.prepare(settings, resaved)));
        drafts.remove(settings, resaved);
        // Waits up to 5000 ms for one received mail before checking its subject and the copy in
        // Sent.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals("Entwurf", mail.getReceivedMessages()[0].getSubject());
        assertEquals(1, new ImapMailboxReader().load(settings, 10, "Sent").getMessages().size());
        assertTrue(new ImapMailboxReader().load(settings, 10, "Drafts").getMessages().isEmpty());
        // A direct send with no draft must return a result carrying the message.
        assertNotNull(sender.send(settings, "bob@example.test", "", "", "Direkt", "Hallo").getMessage());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ConnectionSettings wrong = TestServers.mailSettings(mail, "falsch");
        ConnectionTester tester = new ConnectionTester();
        // IMAP and SMTP both fail with the wrong password, while IMAP succeeds with the right one,
        // so the failures come from the password alone.
        assertFalse(tester.checkImap(wrong).isSuccess());
        assertFalse(tester.checkSmtp(wrong).isSuccess());
        assertTrue(tester.checkImap(settings).isSuccess());
        // A send with the wrong password throws rather than returning a result.
        assertThrows(MailNotSubmittedException.class,
                () -> new SmtpMessageSender().send(wrong, "bob@example.test", "", "", "x", "y"));
    }
}
