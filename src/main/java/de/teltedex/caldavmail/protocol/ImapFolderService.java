/*
 * Applies one folder change per call: create, rename, delete, or empty. Arguments are validated
 * first, then a store is opened through the injected opener, and try-with-resources closes it.
 * CREATE works on the target name, while all other actions require the source folder to exist.
 * Every failure the server reports becomes a MessagingException with a user-facing message.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Properties;

/** IMAP mailbox mutations: create, rename, delete and empty a folder. */
public final class ImapFolderService {
  public enum Action { CREATE, RENAME, DELETE, EMPTY }

  /**
   * Decides how a connected store is obtained; the public constructor uses connect.
   */
  interface ConnectionOpener { Store open(ConnectionSettings settings) throws Exception; }
  private final ConnectionOpener opener;

  public ImapFolderService() { this(ImapFolderService::connect); }
  ImapFolderService(ConnectionOpener opener) { this.opener = opener; }

  public void execute(ConnectionSettings settings, Action action, String source, String target)
      throws Exception {
    validate(action, source, target);
    try (Store store = opener.open(settings)) {
      Folder folder = store.getFolder(action == Action.CREATE ? target : source);
      if (action == Action.CREATE) {
        if (folder.exists()) throw new MessagingException("Dieser Ordner existiert bereits.");
        // create returns false instead of throwing in some cases, so that result is turned into an
        // error.
        if (!folder.create(Folder.HOLDS_MESSAGES)) {
          throw new MessagingException("Der Ordner konnte nicht erstellt werden.");
        }
        return;
      }
      if (!folder.exists()) throw new MessagingException("Der Ordner wurde nicht gefunden.");
      if (action == Action.RENAME) {
        Folder destination = store.getFolder(target);
        if (destination.exists()) throw new MessagingException(
            "Der Zielordner existiert bereits.");
        if (!folder.renameTo(destination)) {
          throw new MessagingException("Der Ordner konnte nicht verschoben/umbenannt werden.");
        }
      } else if (action == Action.DELETE) {
        // Passing true deletes recursively, including any subfolders.
        if (!folder.delete(true)) {
          throw new MessagingException("Der Ordner konnte nicht vollständig gelöscht werden.");
        }
      } else {
        // A folder that can only hold subfolders has no messages to empty.
        if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
          throw new MessagingException("Dieser IMAP-Ordner kann keine Nachrichten enthalten.");
        }
        folder.open(Folder.READ_WRITE);
        try {
          // A server may open the folder read-only even though write access was requested, and
          // then the delete flags could not be stored.
          if (folder.getMode() != Folder.READ_WRITE) {
            throw new MessagingException(
                "Der IMAP-Server hat den Ordner nur zum Lesen geöffnet.");
          }
          Message[] messages = folder.getMessages();
          if (messages.length > 0) {
            // Every message is flagged \Deleted and then expunged; a nonzero count afterward means
            // other messages arrived meanwhile or some were not removed.
            folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
            folder.expunge();
            if (folder.getMessageCount() != 0) {
              throw new MessagingException(
                  "Der IMAP-Ordner enthält nach dem Leeren noch Nachrichten. "
                      + "Bitte den Ordner aktualisieren.");
            }
          }
        } finally {
          // Closing with false avoids a second expunge; the explicit expunge above already ran.
          folder.close(false);
        }
      }
    }
  }

  /**
   * INBOX, compared case-insensitively, may be emptied but not renamed or deleted; RENAME also
   * needs a valid target that differs from the source.
   */
  static void validate(Action action, String source, String target) {
    if (action == null) throw new IllegalArgumentException("Ordneraktion fehlt.");
    requirePath(action == Action.CREATE ? target : source);
    if (action != Action.CREATE && action != Action.EMPTY && "INBOX".equalsIgnoreCase(source)) {
      throw new IllegalArgumentException(
          "Der Posteingang kann nicht umbenannt, verschoben oder gelöscht werden.");
    }
    if (action == Action.RENAME) {
      requirePath(target);
      if (source.equals(target)) throw new IllegalArgumentException(
          "Quell- und Zielordner sind identisch.");
    }
  }
  private static void requirePath(String value) {
    // Rejects blank names, the literal name "morga-local-outbox", and any name containing a
    // control character (below 32 or 127).
    if (value == null || value.isBlank() || value.equals("morga-local-outbox")
        || value.chars().anyMatch(character -> character < 32 || character == 127)) {
      throw new IllegalArgumentException("Ungültiger IMAP-Ordner.");
    }
  }
  /**
   * If connecting fails, the store is closed before the error is rethrown, so a failed connection
   * leaves no open store behind.
   */
  private static Store connect(ConnectionSettings settings) throws Exception {
    Properties properties = new Properties();
    properties.put("mail.imaps.ssl.enable", "true");
    properties.put("mail.imaps.connectiontimeout", "20000");
    properties.put("mail.imaps.timeout", "20000");
    Store store = ImapTransport.create(Session.getInstance(properties), settings);
    try {
      ImapTransport.connect(store, settings);
      return store;
    } catch (Exception error) {
      try { store.close(); } catch (Exception ignored) {}
      throw error;
    }
  }
}
