package de.teltedex.caldavmail.protocol;

/**
 * Same constant names as domain.MailTlsMode. DEFAULT means implicit TLS unless the port is a
 * STARTTLS port; there is no plaintext mode.
 */
public enum MailTlsMode {
    DEFAULT,
    TLS,
    STARTTLS
}
