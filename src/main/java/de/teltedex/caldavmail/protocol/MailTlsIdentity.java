package de.teltedex.caldavmail.protocol;

import java.util.Properties;

/**
 * The TLS rules every IMAP and SMTP session shares: the server's certificate must chain to a
 * trusted root (the platform trust store) and name the host that was dialled, and only TLS 1.2
 * or newer is spoken.
 */
final class MailTlsIdentity {
    private MailTlsIdentity() {
    }

    /**
     * protocol is the Jakarta Mail protocol name ("imaps", "imap", "smtps", "smtp") whose
     * properties are set; it applies to implicit TLS and to STARTTLS alike.
     */
    static void configure(Properties properties, String protocol) {
        String prefix = "mail." + protocol + ".ssl.";
        properties.setProperty(prefix + "checkserveridentity", "true");
        properties.setProperty(prefix + "protocols", "TLSv1.3 TLSv1.2");
        // No trust-all or custom socket factory: trust comes from the platform's trust store.
        properties.remove(prefix + "trust");
        properties.remove(prefix + "socketFactory");
        properties.remove(prefix + "socketFactory.class");
    }
}
