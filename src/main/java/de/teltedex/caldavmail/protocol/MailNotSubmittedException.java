package de.teltedex.caldavmail.protocol;

/**
 * Creating or connecting the SMTP transport failed, so the message was certainly not sent and
 * may be retried.
 */
public final class MailNotSubmittedException extends Exception {
    public MailNotSubmittedException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
