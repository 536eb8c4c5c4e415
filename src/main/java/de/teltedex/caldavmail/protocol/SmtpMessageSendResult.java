package de.teltedex.caldavmail.protocol;

/**
 * The message says whether the Sent copy was stored as well.
 */
public final class SmtpMessageSendResult {
    private final String message;

    public SmtpMessageSendResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
