package de.teltedex.caldavmail.protocol;

/**
 * The message could not be built or read before submission; nothing reached the server.
 */
public final class MailPreparationException extends Exception {
    public MailPreparationException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
