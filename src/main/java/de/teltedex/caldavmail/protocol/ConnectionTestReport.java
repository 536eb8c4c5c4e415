/*
 * Bundles the IMAP, SMTP and CalDAV checks; isSuccessful ANDs them in that order and stops at the
 * first failure.
 */
package de.teltedex.caldavmail.protocol;

/**
 * One check per service; the report is successful only when all three are.
 */
public final class ConnectionTestReport {
    private final ConnectionCheck imap;
    private final ConnectionCheck smtp;
    private final ConnectionCheck calDav;

    /**
     * All three must be non-null, since isSuccessful calls each of them.
     */
    public ConnectionTestReport(ConnectionCheck imap, ConnectionCheck smtp, ConnectionCheck calDav) {
        this.imap = imap;
        this.smtp = smtp;
        this.calDav = calDav;
    }

    public ConnectionCheck getImap() {
        return imap;
    }

    public ConnectionCheck getSmtp() {
        return smtp;
    }

    public ConnectionCheck getCalDav() {
        return calDav;
    }

    public boolean isSuccessful() {
        return imap.isSuccess() && smtp.isSuccess() && calDav.isSuccess();
    }
}
