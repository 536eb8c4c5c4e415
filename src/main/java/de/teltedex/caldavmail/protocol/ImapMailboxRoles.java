/*
 * Resolves which IMAP folder plays a given mailbox role, with user overrides from
 * ConnectionSettings taking precedence over automatic detection. classify decides a folder's role,
 * override validates a configured path, and find combines both by scanning every folder on the
 * store.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.Map;

import org.eclipse.angus.mail.imap.IMAPFolder;

final class ImapMailboxRoles {
    private ImapMailboxRoles() {
    }

    static boolean samePath(String left, String right) {
        // Matches exactly, except that INBOX matches in any letter case, as IMAP treats that name
        // case-insensitively.
        return left.equals(right) || "INBOX".equalsIgnoreCase(left) && "INBOX".equalsIgnoreCase(right);
    }

    static MailboxRole classify(String folderName, String[] attributes, Map<MailboxRole, String> overrides) {
        for (Map.Entry<MailboxRole, String> override : overrides.entrySet()) {
            if (samePath(folderName, override.getValue())) return override.getKey();
        }
        MailboxRole detected = MailboxClassifier.classify(folderName, attributes);
        // A role overridden elsewhere is not assigned by detection. With SENT mapped to
        // "Gesendet", a folder "Sent" detected as SENT becomes CUSTOM, so each overridden role
        // maps to one folder.
        return overrides.containsKey(detected) ? MailboxRole.CUSTOM : detected;
    }

    static Folder override(Store store, ConnectionSettings settings, MailboxRole role) throws MessagingException {
        String mailboxPath = settings.getMailboxOverrides().get(role);
        // No override is configured, so callers fall back to their default lookup.
        if (mailboxPath == null) return null;
        Folder folder = store.getFolder(mailboxPath);
        // A configured but unusable path fails with an error instead of silently falling back.
        if (!folder.exists() || (folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
            throw new MessagingException("Der zugeordnete IMAP-Ordner wurde nicht gefunden oder ist nicht auswählbar: "
                    + mailboxPath);
        }
        if (folder instanceof IMAPFolder) {
            for (String attribute : ((IMAPFolder) folder).getAttributes()) {
                if ("\\Noselect".equalsIgnoreCase(attribute) || "\\NonExistent".equalsIgnoreCase(attribute)) {
                    throw new MessagingException("Der zugeordnete IMAP-Ordner ist nicht auswählbar: " + mailboxPath);
                }
            }
        }
        return folder;
    }

    static Folder find(Store store, ConnectionSettings settings, MailboxRole role) throws Exception {
        Folder override = override(store, settings, role);
        if (override != null) {
            return override;
        }
        // Without an override, the first message-holding folder whose classification matches wins,
        // in the order list returns.
        for (Folder folder : store.getDefaultFolder().list("*")) {
            if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                String[] attributes = folder instanceof IMAPFolder ? ((IMAPFolder) folder).getAttributes() : null;
                if (classify(folder.getFullName(), attributes, settings.getMailboxOverrides()) == role) {
                    return folder;
                }
            }
        }
        // No matching folder yields null.
        return null;
    }
}
