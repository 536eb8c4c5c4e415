/*
 * Builds and connects the jakarta.mail IMAP store for a mail account, choosing the setup from its
 * connection settings. create writes into the session's Properties and then takes one of three
 * paths: STARTTLS on plain imap, implicit TLS under the given protocol name, or an XOAUTH2-only
 * IMAPSSLStore that checks the server before login. connect then supplies host, port, username and
 * credential from the same settings.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.util.Properties;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

final class ImapTransport {

    private ImapTransport() {
    }

    static IMAPStore create(Session session, ConnectionSettings settings) throws MessagingException {
        // Defaults to implicit TLS.
        return create(session, settings, "imaps");
    }

    static IMAPStore create(Session session, ConnectionSettings settings, String protocol) throws MessagingException {
        Properties properties = session.getProperties();
        if (settings.usesImapStartTls()) {
            // Reuse the imaps settings for the plain imap protocol unless already set
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("mail.imaps.")) {
                    // For example, mail.imaps.timeout becomes mail.imap.timeout, but only when
                    // mail.imap.timeout is not already present.
                    properties.putIfAbsent("mail.imap." + name.substring("mail.imaps.".length()), properties.getProperty(name));
                }
            }
            properties.setProperty("mail.imap.ssl.enable", "false");
            MailTlsIdentity.configure(properties, "imap");
            properties.setProperty("mail.imap.starttls.enable", "true");
            // STARTTLS must be required so the login fails rather than continuing unencrypted when
            // the server does not offer it.
            properties.setProperty("mail.imap.starttls.required", "true");
            return (IMAPStore) session.getStore("imap");
        }
        MailTlsIdentity.configure(properties, "imaps");
        if (!settings.usesOAuth()) {
            // The protocol argument is only used here; the STARTTLS and OAuth paths ignore it.
            return (IMAPStore) session.getStore(protocol);
        }
        properties.setProperty("mail.imaps.ssl.enable", "true");
        properties.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
        // The URLName carries no host or port (-1); these come later from connect.
        return new IMAPSSLStore(session, new URLName("imaps", null, -1, null, null, null)) {
            // Refuse to log in unless the server offers XOAUTH2 over TLS
            @Override
            protected void preLogin(IMAPProtocol protocol) throws ProtocolException {
                if (!protocol.isSSL() || !protocol.hasCapability("AUTH=XOAUTH2")) {
                    throw new ProtocolException("Der IMAP-Server bietet XOAUTH2 über TLS nicht an.");
                }
            }
        };
    }

    static void connect(Store store, ConnectionSettings settings) throws MessagingException {
        store.connect(settings.getImapHost(), settings.getImapPort(), settings.getUsername(), settings.mailCredential());
    }
}
