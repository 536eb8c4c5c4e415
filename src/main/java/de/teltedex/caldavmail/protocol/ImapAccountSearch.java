/*
 * Runs a paged, read-only IMAP text search over an account's selectable folders and returns hits
 * newest UID first, with a cursor for resuming. The public search sets timeouts and peek mode,
 * connects, and fixes the folder list on the first page. The static search walks folders from the
 * cursor position and asks searchUids for at most the page's remaining slots in each one. It then
 * reads the headers of the UIDs found. collectUids keeps only the largest UIDs below the bound,
 * plus one extra that signals more results. A UIDVALIDITY change in the resumed folder, or while
 * reading, aborts with SearchGenerationChangedException.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;

/** Read-only, resumable IMAP TEXT search across the selectable mailboxes of an account. */
public final class ImapAccountSearch {
  /**
   * Upper bounds enforced by validate: a page holds 1 to 100 hits and a query has at most 1024
   * characters.
   */
  private static final int MAX_PAGE_SIZE = 100;
  private static final int MAX_QUERY_LENGTH = 1024;
  /** One above the largest 32-bit IMAP UID, i.e. no upper bound for a folder. */
  private static final long NO_UID_BOUND = 4294967296L;

  /** Continuation of a search: folder position, UID bound and the UIDVALIDITY it was taken in. */
  public record Cursor(
      String account, String query, List<MailboxInfo> folders, int folderIndex,
      long beforeUid, long uidValidity) { public Cursor { folders = List.copyOf(folders); } }
  public record Hit(MailboxInfo mailbox, long uidValidity, MessageHeader message) {}
  public record Page(List<Hit> hits, Cursor next, List<String> failedFolders) {
    public Page { hits = List.copyOf(hits); failedFolders = List.copyOf(failedFolders); }
  }
  /** IMAP reported a new UIDVALIDITY generation or became unable to validate it. */
  public static final class SearchGenerationChangedException extends Exception {
    SearchGenerationChangedException() {
      super("Der Ordner wurde geändert. Bitte die Suche neu starten.");
    }
  }

  /**
   * The account key is host:port/username, so a cursor is accepted only for the same server, user
   * and query text; any other cursor is rejected before connecting.
   */
  public Page search(ConnectionSettings settings, String query, Cursor previous, int requestedSize)
      throws Exception {
    validate(query, requestedSize);
    String account = settings.getImapHost() + ':' + settings.getImapPort() + '/' + settings.getUsername();
    if (previous != null && (!account.equals(previous.account()) || !query.equals(previous.query()))) {
      throw new IllegalArgumentException("Die Suchseite gehört zu einer anderen Suche.");
    }
    Properties properties = new Properties();
    for (String scheme : List.of("imap", "imaps")) {
      properties.setProperty("mail." + scheme + ".connectiontimeout", "20000");
      properties.setProperty("mail." + scheme + ".timeout", "20000");
      properties.setProperty("mail." + scheme + ".writetimeout", "20000");
      // With peek enabled, fetching message content does not set the \Seen flag, which keeps the
      // search read-only toward flags.
      properties.setProperty("mail." + scheme + ".peek", "true");
    }
    try (Store store = ImapTransport.create(Session.getInstance(properties), settings)) {
      ImapTransport.connect(store, settings);
      // Only the first page loads and filters the mailbox list; later pages reuse the cursor's
      // list so that folderIndex keeps pointing at the same folder.
      List<MailboxInfo> folders = previous == null
          ? ImapMailboxReader.loadMailboxes(store, settings.getMailboxOverrides(), false).stream()
              .filter(MailboxInfo::isSelectable).toList() : previous.folders();
      return search(store, account, query, folders, previous, requestedSize);
    }
  }

  static Page search(Store store, String account, String query, List<MailboxInfo> folders,
      Cursor previous, int size) throws Exception {
    validate(query, size);
    List<Hit> hits = new ArrayList<>();
    List<String> failed = new ArrayList<>();
    // A resumed search restarts at the cursor's folder; earlier folders are not searched again.
    for (int index = previous == null ? 0 : previous.folderIndex(); index < folders.size(); index++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      MailboxInfo folder = folders.get(index);
      if (!folder.isSelectable()) continue;
      Folder open = store.getFolder(folder.getFullName());
      try {
        open.open(Folder.READ_ONLY);
        long validity = ((UIDFolder) open).getUIDValidity();
        // Only the folder the cursor stopped in uses its UID bound; every other folder starts
        // unbounded, so the range becomes 1:4294967295.
        long before = previous != null && index == previous.folderIndex()
            ? previous.beforeUid() : NO_UID_BOUND;
        // A non-positive UIDVALIDITY is treated as unusable; a cursor uidValidity of 0, as set
        // when moving to the next folder, skips the comparison.
        if (validity <= 0 || (previous != null && index == previous.folderIndex()
            && previous.uidValidity() > 0 && previous.uidValidity() != validity)) {
          throw new SearchGenerationChangedException();
        }
        // A bound of 1 or less would produce the range 1:0, so the command is skipped and the
        // folder yields nothing.
        Uids uids = before <= 1 ? new Uids(new long[0], false)
            : searchUids((IMAPFolder) open, query, before, size - hits.size());
        if (uids.values().length > 0) {
          // getMessagesByUID yields null for UIDs that no longer exist, for example when a message
          // was expunged after the search, and those are dropped.
          Message[] messages = Arrays.stream(((UIDFolder) open).getMessagesByUID(uids.values()))
              .filter(Objects::nonNull).toArray(Message[]::new);
          for (MessageHeader header : ImapMailboxReader.readHeaders(open, messages, Collections.emptyMap(),
              true, folder.getRole() == MailboxRole.SENT, true)) {
            hits.add(new Hit(folder, validity, header));
          }
        }
        // Re-checking after the headers are read ensures that no hits from a changed generation
        // reach the caller.
        if (((UIDFolder) open).getUIDValidity() != validity) {
          throw new SearchGenerationChangedException();
        }
        // The next bound is the smallest UID returned, the last element in descending order: for
        // [90, 75, 60] with more, the next page searches 1:59 in the same folder.
        if (uids.more()) {
          return new Page(hits, new Cursor(account, query, folders, index,
              uids.values()[uids.values().length - 1], validity), failed);
        }
        // When the page is full and folders remain, the next page starts the following folder
        // unbounded, with validity 0 meaning none is recorded yet.
        if (hits.size() >= size && index + 1 < folders.size()) {
          return new Page(hits, new Cursor(account, query, folders, index + 1, NO_UID_BOUND, 0L), failed);
        }
      } catch (SearchGenerationChangedException error) {
        throw error;
      } catch (Exception error) {
        failed.add(folder.getFullName());
      } finally {
        // Closing with false expunges nothing, which matches the read-only open.
        if (open.isOpen()) open.close(false);
      }
    }
    // A null next cursor means every remaining folder has been searched.
    return new Page(hits, null, failed);
  }

  /** Sends one direct TEXT search and returns only the newest bounded UID set. */
  static Uids searchUids(IMAPFolder folder, String query, long beforeUid, int limit) throws Exception {
    return (Uids) folder.doCommand(protocol -> {
      Argument arguments = new Argument();
      // CHARSET UTF-8 is declared only when the query contains a character above ASCII; plain
      // ASCII queries use the server's default charset.
      if (!query.chars().allMatch(character -> character < 128)) {
        arguments.writeAtom("CHARSET");
        arguments.writeAtom("UTF-8");
      }
      // UNDELETED skips messages flagged \Deleted, and the UID range limits results to UIDs below
      // the bound.
      arguments.writeAtom("UNDELETED");
      arguments.writeAtom("UID");
      arguments.writeAtom("1:" + (beforeUid - 1L));
      arguments.writeAtom("TEXT");
      try {
        arguments.writeString(query, "UTF-8");
      } catch (UnsupportedEncodingException error) {
        throw new ProtocolException("UTF-8 ist nicht verfügbar.");
      }
      Response[] responses = protocol.command("UID SEARCH", arguments);
      TreeSet<Long> newestFirst = new TreeSet<>();
      boolean found = false;
      for (int index = 0; index < responses.length; index++) {
        Response response = responses[index];
        if (!(response instanceof IMAPResponse imapResponse) || !imapResponse.keyEquals("SEARCH")) {
          continue;
        }
        found = true;
        // Keeping limit + 1 UIDs lets the code tell whether more results exist beyond this page.
        collectUids(imapResponse.getRest(), beforeUid, limit + 1, newestFirst);
        // Consumed SEARCH responses are nulled so that the response handlers get only the other
        // untagged responses, such as EXISTS or EXPUNGE.
        responses[index] = null;
      }
      protocol.notifyResponseHandlers(responses);
      // The last response is the tagged completion, and handleResult raises an error on NO or BAD.
      protocol.handleResult(responses[responses.length - 1]);
      if (!found) throw new ProtocolException("IMAP SEARCH-Antwort fehlt.");
      // Example with limit 3 and kept set {10, 20, 30, 40}: the size 4 exceeds 3, 10 is dropped,
      // and the result is [40, 30, 20] with more set to true.
      boolean more = newestFirst.size() > limit;
      if (more) newestFirst.pollFirst();
      return new Uids(newestFirst.descendingSet().stream().mapToLong(value -> value).toArray(), more);
    });
  }

  /**
   * Every token must be decimal digits within 1..4294967295, or the whole reply is rejected; UIDs
   * at or above the bound are ignored even if the server returns them, and the set is capped by
   * evicting its smallest value.
   */
  static void collectUids(String rest, long beforeUid, int maximumSet, TreeSet<Long> values)
      throws ProtocolException {
    Matcher matcher = Pattern.compile("\\S+").matcher(rest);
    while (matcher.find()) {
      String token = matcher.group();
      final long value;
      try {
        if (!token.matches("[0-9]+")) {
          throw new NumberFormatException();
        }
        value = Long.parseLong(token);
        if (value < 1 || value > 0xffff_ffffL) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException error) { throw new ProtocolException("Ungültige IMAP-Suchkennung."); }
      if (value >= beforeUid) continue;
      values.add(value);
      if (values.size() > maximumSet) values.pollFirst();
    }
  }

  /**
   * values are ordered from the highest UID to the lowest.
   */
  record Uids(long[] values, boolean more) {}
  /**
   * CR, LF and NUL are rejected in the query along with blank or overlong text, and the size must
   * lie in 1..100.
   */
  private static void validate(String query, int size) {
    if (query == null || query.isBlank() || query.length() > MAX_QUERY_LENGTH
        || query.indexOf('\r') >= 0 || query.indexOf('\n') >= 0 || query.indexOf('\0') >= 0
        || size < 1 || size > MAX_PAGE_SIZE) {
      throw new IllegalArgumentException("Ungültige Suchanfrage.");
    }
  }
}
