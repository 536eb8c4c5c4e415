/*
 * Maps a mailbox to a role, first by IMAP special-use flags taken in array order, so the first
 * recognized flag wins. It then falls back to the lowercased last path segment, compared against
 * English and German names, and returns CUSTOM when nothing matches.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Locale;

final class MailboxClassifier {
    private MailboxClassifier() {}

    static MailboxRole classify(String fullPath, String[] imapFlags) {
        if (imapFlags != null) {
            for (String flag : imapFlags) {
                if ("\\Inbox".equalsIgnoreCase(flag)) return MailboxRole.INBOX;
                if ("\\Drafts".equalsIgnoreCase(flag)) return MailboxRole.DRAFTS;
                if ("\\Sent".equalsIgnoreCase(flag)) return MailboxRole.SENT;
                if ("\\Trash".equalsIgnoreCase(flag)) return MailboxRole.TRASH;
                if ("\\Archive".equalsIgnoreCase(flag)) return MailboxRole.ARCHIVE;
            }
        }
        // A null path becomes empty, so without a matching flag it yields CUSTOM.
        String path = fullPath == null ? "" : fullPath.trim().toLowerCase(java.util.Locale.ROOT);
        // Slash and backslash both count as hierarchy separators, so "INBOX\Sent" gives leaf
        // "sent" and role SENT.
        String leaf = path.replace('\\', '/');
        int separator = leaf.lastIndexOf('/');
        if (separator >= 0) leaf = leaf.substring(separator + 1);
        if (leaf.equals("inbox") || leaf.equals("posteingang")) return MailboxRole.INBOX;
        // Both umlaut and transliterated German spellings are accepted.
        if (leaf.equals("draft") || leaf.equals("drafts") || leaf.equals("entwürfe")
                || leaf.equals("entwuerfe")) return MailboxRole.DRAFTS;
        if (leaf.equals("sent") || leaf.equals("gesendet") || leaf.equals("sent items")
                || leaf.equals("gesendete elemente")) return MailboxRole.SENT;
        if (leaf.equals("trash") || leaf.equals("deleted") || leaf.equals("papierkorb")
                || leaf.equals("gelöscht") || leaf.equals("geloescht")) return MailboxRole.TRASH;
        if (leaf.equals("archive") || leaf.equals("archiv")) return MailboxRole.ARCHIVE;
        return MailboxRole.CUSTOM;
    }
}
