/*
 * Reports the outcome of a message action: whether the message was removed, its read state, and
 * optionally where it was transferred.
 */
package de.teltedex.caldavmail.protocol;

public final class MessageActionResult {
    private final boolean removed;
    private final boolean read;
    private final TransferTarget transferTarget;

    MessageActionResult(boolean removed, boolean read) {
        // The two-argument form leaves the transfer target null.
        this(removed, read, null);
    }

    MessageActionResult(boolean removed, boolean read, TransferTarget transferTarget) {
        this.removed = removed;
        this.read = read;
        this.transferTarget = transferTarget;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isRead() {
        return read;
    }

    public TransferTarget getTransferTarget() {
        return transferTarget;
    }

    public record TransferTarget(String mailboxId, long uidValidity, long uid) {}
}
