/*
 * Creates SMTP transports that require authentication over TLS, using either implicit TLS (smtps)
 * or mandatory STARTTLS (smtp), and connects them with the account credential. For OAuth accounts,
 * create returns OAuthSubmission, which handles the XOAUTH2 exchange and fails the connect unless
 * that exchange ends in success. A transport from create must be passed to connect before use, and
 * SmtpMessageSender does both for every message.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;

import java.util.Properties;

import org.eclipse.angus.mail.smtp.SMTPTransport;

/**
 * Creates only authenticated TLS mail submission sessions.
 */
final class SmtpTransport {
    private SmtpTransport() {
    }

    /**
     * Example: STARTTLS settings give protocol smtp and keys such as mail.smtp.starttls.required.
     * Otherwise the keys start with mail.smtps. and ssl.enable is set.
     */
    static Transport create(ConnectionSettings settings, int timeoutMillis) throws MessagingException {
        boolean startTls = settings.usesSmtpStartTls();
        String protocol = startTls ? "smtp" : "smtps";
        String prefix = "mail." + protocol + ".";
        Properties properties = new Properties();
        properties.setProperty(prefix + "auth", "true");
        properties.setProperty(prefix + "connectiontimeout", Integer.toString(timeoutMillis));
        properties.setProperty(prefix + "timeout", Integer.toString(timeoutMillis));
        properties.setProperty(prefix + "writetimeout", Integer.toString(timeoutMillis));
        MailTlsIdentity.configure(properties, protocol);
        if (startTls) {
            properties.setProperty(prefix + "starttls.enable", "true");
            // With STARTTLS required, the connection fails instead of going on in plain text when
            // the server does not offer STARTTLS.
            properties.setProperty(prefix + "starttls.required", "true");
        } else {
            properties.setProperty(prefix + "ssl.enable", "true");
        }
        if (settings.usesOAuth()) {
            properties.setProperty(prefix + "auth.mechanisms", "XOAUTH2");
            // implicitTls is the inverse of STARTTLS, which matches the smtps protocol.
            return new OAuthSubmission(Session.getInstance(properties), protocol, !startTls);
        }
        return Session.getInstance(properties).getTransport(protocol);
    }

    static void connect(Transport transport, ConnectionSettings settings) throws MessagingException {
        // The credential takes the password slot, and OAuthSubmission receives it as accessToken.
        transport.connect(settings.getSmtpHost(), settings.getSmtpPort(), settings.getUsername(),
                settings.mailCredential());
    }

    static final class OAuthSubmission extends SMTPTransport {
        private static final String XOAUTH2 = "AUTH XOAUTH2";
        /**
         * Set by simpleCommand during super.connect and reset at each connect, so an earlier
         * success cannot carry over.
         */
        private boolean authenticated;

        OAuthSubmission(Session session, String protocol, boolean implicitTls) {
            super(session, new URLName(protocol, null, -1, null, null, null), protocol, implicitTls);
        }

        @Override
        public synchronized void connect(String host, int port, String user, String accessToken)
                throws MessagingException {
            authenticated = false;
            super.connect(host, port, user, accessToken);
            // If super.connect returns without a 235 reply to XOAUTH2, for example because the
            // command was never sent, the connection is closed and treated as failed.
            if (authenticated) {
                return;
            }
            AuthenticationFailedException failure =
                    new AuthenticationFailedException("Der SMTP-Server bietet XOAUTH2 über TLS nicht an.");
            try {
                close();
            } catch (MessagingException closeFailure) {
                // A close failure is attached to the thrown error, so it does not hide the error.
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }

        @Override
        public synchronized int simpleCommand(String command) throws MessagingException {
            // Other commands pass through unchanged; only an XOAUTH2 command carrying an initial
            // response is handled here.
            if (!command.startsWith(XOAUTH2 + " ")) {
                return super.simpleCommand(command);
            }
            if (!isSSL()) {
                throw new AuthenticationFailedException("SMTP-OAuth benötigt TLS.");
            }
            int response;
            // A command longer than 512 characters including CRLF is split. The mechanism is sent
            // alone, and the token follows only after a 334 challenge.
            if (command.length() + 2 > 512) {
                response = super.simpleCommand(XOAUTH2);
                if (response == 334) {
                    response = super.simpleCommand(command.substring(XOAUTH2.length() + 1));
                }
            } else {
                response = super.simpleCommand(command);
            }
            // A 334 here carries an error challenge. An empty reply ends the exchange so that the
            // server sends its final status.
            if (response == 334) {
                response = super.simpleCommand("");
            }
            // Only 235 counts as success, and connect checks this flag afterwards.
            authenticated = response == 235;
            return response;
        }
    }
}
