/*
 * Finds calendar replies and cancellations in one IMAP folder and pages through it by UID. scan
 * opens a read-only connection, and scanOpenFolder reads a cursor of UIDVALIDITY, highest
 * processed UID and next older UID still to visit, picks up to 100 newer and up to 100 older
 * messages through uidPage, and prefetches their headers. extract then walks each message's MIME
 * tree and hands calendar bodies to the invitation parser, pairing each REPLY or CANCEL with the
 * message's single From address. property and eventPropertyLine read one property line from the
 * VEVENT level of raw calendar text.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.FetchProfile;
import jakarta.mail.FolderClosedException;
import jakarta.mail.StoreClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;

/** Durchsucht ein IMAP-Postfach, auch in verschachtelten MIME-Teilen, nach REPLY- und CANCEL-Signalen. */
public final class CalendarMailScanner {
  /**
   * Limits messages taken per direction in one call and subparts visited per multipart.
   */
  private static final int PAGE = 100;
  /**
   * Calendar bodies above this many bytes are skipped whole.
   */
  private static final int MAX_BYTES = 2_000_000;
  /**
   * Largest valid IMAP UID, an unsigned 32-bit value; also the open upper end of the
   * newest-messages range.
   */
  private static final long MAX_UID = 0xffffffffL;

  /**
   * Single From address of the message and the raw calendar text of one REPLY or CANCEL.
   */
  public record Signal(String sender, String calendar) {}

  /**
   * Cursor to pass into the next scan, plus the signals found in this call.
   */
  public record Page(String cursor, List<Signal> signals) {}

  /** Öffnet den Ordner schreibgeschützt und durchsucht ihn ab dem übergebenen Cursor. */
  public Page scan(ConnectionSettings settings, String inbox, String cursor) throws Exception {
    // With peek set, fetching bodies does not mark messages as seen; both timeouts are in
    // milliseconds.
    Properties props = new Properties();
    props.setProperty("mail.imaps.ssl.enable", "true");
    props.setProperty("mail.imaps.peek", "true");
    props.setProperty("mail.imaps.connectiontimeout", "20000");
    props.setProperty("mail.imaps.timeout", "30000");
    Store store = ImapTransport.create(Session.getInstance(props), settings);
    IMAPFolder folder = null;
    try {
      ImapTransport.connect(store, settings);
      folder = (IMAPFolder) store.getFolder(inbox);
      folder.open(Folder.READ_ONLY);
      return scanOpenFolder(folder, cursor);
    } finally {
      try {
        if (folder != null && folder.isOpen()) folder.close(false);
      } catch (MessagingException ignored) {
        // Read-only folder; a failed close loses nothing, the store is closed below.
      }
      if (store.isConnected()) store.close();
    }
  }

  /**
   * Der Cursor besteht aus UIDVALIDITY, der höchsten verarbeiteten UID und der höchsten noch nicht
   * verarbeiteten älteren UID. Ein fehlender oder ungültiger Cursor beginnt mit den neuesten
   * Nachrichten; ältere Nachrichten werden bei späteren Aufrufen seitenweise rückwärts nachgeholt.
   */
  static Page scanOpenFolder(IMAPFolder folder, String cursor) throws Exception {
    long validity = folder.getUIDValidity();
    // The cursor is keyed to this value, so a folder without one cannot be paged safely.
    if (validity <= 0) throw new MessagingException("IMAP liefert keine gültige Ordnergeneration.");
    // Defaults mean a fresh start: high 0 selects the newest-messages branch, which replaces
    // history.
    long high = 0, history = Long.MAX_VALUE;
    try {
      // The -1 limit keeps trailing empty fields, so "7:500:" still gives three parts and fails in
      // parseLong, landing in the catch.
      String[] parts = cursor.split(":", -1);
      // A different UIDVALIDITY means UIDs were renumbered, so the old cursor is dropped; for
      // example "7:500:300" with validity 7 yields high 500 and history 300.
      if (parts.length == 3 && Long.parseLong(parts[0]) == validity) {
        long parsedHigh = Long.parseLong(parts[1]), parsedHistory = Long.parseLong(parts[2]);
        // Nur plausible Cursorwerte übernehmen, sonst von vorn beginnen.
        if (parsedHigh > 0 && parsedHigh <= MAX_UID && parsedHistory >= 0
            && parsedHistory < parsedHigh) {
          high = parsedHigh;
          history = parsedHistory;
        }
      }
    } catch (NumberFormatException ignored) {}
    int end = folder.getMessageCount();
    // An empty folder keeps the cursor; from a fresh start it is "v:0:9223372036854775807", which
    // the next call rejects as implausible and so restarts.
    if (end == 0) return new Page(validity + ":" + high + ":" + history, List.of());
    List<Map.Entry<Long, Message>> selected = new ArrayList<>();
    if (high == 0) {
      // Takes the last up to 100 sequence numbers; with 250 messages that is 151 to 250.
      List<Map.Entry<Long, Message>> latest =
          uidPage(folder, folder.getMessages(Math.max(1, end - PAGE + 1), end), 1, MAX_UID, false);
      if (!latest.isEmpty()) {
        selected.addAll(latest);
        // Ältere Nachrichten unterhalb der ersten UID werden später nachgeholt.
        history = latest.get(0).getKey() - 1;
      }
    } else {
      // At the largest possible UID nothing newer can exist.
      if (high < MAX_UID) {
        selected.addAll(
            uidPage(folder, folder.getMessagesByUID(high + 1, UIDFolder.LASTUID), high + 1,
                MAX_UID, false));
      }
      // History 0 means the backlog is finished.
      if (history > 0) {
        List<Map.Entry<Long, Message>> older =
            uidPage(folder, folder.getMessagesByUID(1, history), 1, history, true);
        selected.addAll(older);
        // For example, taking UIDs 399 down to 300 sets history to 299; an empty result ends the
        // backlog.
        history = older.isEmpty() ? 0 : older.get(older.size() - 1).getKey() - 1;
      }
    }
    // Prefetches From and content info for all selected messages in one request instead of one per
    // message.
    FetchProfile profile = new FetchProfile();
    profile.add("From");
    profile.add(FetchProfile.Item.CONTENT_INFO);
    if (!selected.isEmpty()) {
      folder.fetch(
          selected.stream().map(Map.Entry::getValue).toArray(Message[]::new), profile);
    }
    List<Signal> signals = new ArrayList<>();
    for (Map.Entry<Long, Message> uidMessage : selected) {
      try {
        // A blank sender skips extraction, but the UID still advances high below.
        String sender = unambiguousSender(uidMessage.getValue());
        if (!sender.isBlank()) extract(uidMessage.getValue(), sender, signals, 0);
      } catch (MessageRemovedException ignored) {
        // Zwischenzeitlich gelöschte Nachricht: UID gilt trotzdem als verarbeitet.
      }
      // UID-Fortschritt ist vom Nachrichteninhalt getrennt: fremde Formate dürfen nie den Scan blockieren.
      high = Math.max(high, uidMessage.getKey());
    }
    // Connection failures rethrown by extract leave this method before the cursor is returned, so
    // those UIDs are scanned again next time.
    return new Page(validity + ":" + high + ":" + history, List.copyOf(signals));
  }

  /**
   * Sorts messages by UID in a TreeMap, skipping expunged and removed ones, and keeps at most 100:
   * the highest when latestFirst is set, returned descending, otherwise the lowest, returned
   * ascending.
   */
  private static List<Map.Entry<Long, Message>> uidPage(
      IMAPFolder folder, Message[] messages, long low, long high, boolean latestFirst)
      throws MessagingException {
    TreeMap<Long, Message> bounded = new TreeMap<>();
    for (Message message : messages) {
      if (message == null || message.isExpunged()) continue;
      long uid;
      try {
        uid = folder.getUID(message);
      } catch (MessageRemovedException removed) {
        continue;
      }
      // An out-of-range UID fails the whole scan rather than corrupting the cursor.
      if (uid <= 0 || uid > MAX_UID) {
        throw new MessagingException("IMAP liefert keine gültige Nachrichten-UID.");
      }
      // UIDs außerhalb des angefragten Bereichs ignorieren.
      if (uid < low || uid > high) continue;
      bounded.put(uid, message);
      // Trimming on every insertion keeps the map at no more than 101 entries regardless of input
      // size.
      if (bounded.size() > PAGE) {
        if (latestFirst) bounded.pollFirstEntry();
        else bounded.pollLastEntry();
      }
    }
    return List.copyOf((latestFirst ? bounded.descendingMap() : bounded).entrySet());
  }

  /**
   * Returns the address only when there is exactly one From header holding exactly one non-group
   * address; otherwise, or when parsing fails under strict rules, it returns an empty string.
   */
  private static String unambiguousSender(Message message) throws MessagingException {
    String[] headers = message.getHeader("From");
    if (headers == null || headers.length != 1) return "";
    try {
      InternetAddress[] addresses = InternetAddress.parseHeader(headers[0], true);
      return addresses.length == 1 && !addresses[0].isGroup() ? addresses[0].getAddress() : "";
    } catch (AddressException malformed) {
      return "";
    }
  }

  /**
   * Recursively collects REPLY and CANCEL calendars from a part, visiting multipart children up to
   * depth 12 and at most 100 per level; only text/calendar parts or files ending in .ics,
   * case-insensitive, are read.
   */
  static void extract(Part part, String sender, List<Signal> signals, int depth) throws Exception {
    // Die Schachteltiefe ist begrenzt; fehlerhaft kodierte Teile werden übersprungen.
    if (depth > 12) return;
    try {
      if (part.isMimeType("multipart/*")) {
        Object contentObject = part.getContent();
        // Content that is not a Multipart object is skipped without being read further.
        if (contentObject instanceof Multipart multipart) {
          for (int i = 0, count = Math.min(multipart.getCount(), PAGE); i < count; i++) {
            extract(multipart.getBodyPart(i), sender, signals, depth + 1);
          }
        }
        return;
      }
      if (!part.isMimeType("text/calendar")) {
        String name = part.getFileName();
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".ics")) return;
      }
      // Bei ganzen IMAP-Nachrichten entfällt die Vorabprüfung der Größe; die Leseschranke greift dennoch.
      if (!(part instanceof IMAPMessage) && part.getSize() > MAX_BYTES) return;
      byte[] bytes;
      try (InputStream stream = part.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        // At most MAX_BYTES+1 bytes are read so oversize is detectable; with 1,999,000 buffered
        // the next read asks for min(8192, 1001) bytes, reaching 2,000,001 and stopping.
        while (out.size() <= MAX_BYTES
            && (read = stream.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - out.size())))
                != -1) {
          out.write(buffer, 0, read);
        }
        bytes = out.toByteArray();
      }
      if (bytes.length > MAX_BYTES) return;
      // Bytes are decoded as UTF-8 whatever charset the part declares.
      String raw = new String(bytes, StandardCharsets.UTF_8);
      for (CalendarInvitation invitation : ICalendarInvitationParser.parseAll(raw)) {
        // The method comparison is exact and case-sensitive.
        if (invitation.getMethod().equals("REPLY") || invitation.getMethod().equals("CANCEL")) {
          signals.add(new Signal(sender, invitation.getRawCalendar()));
        }
      }
    } catch (FolderClosedException | StoreClosedException closed) {
      // Verbindungsabbruch: nicht als verarbeitet werten.
      throw closed;
    } catch (IOException failed) {
      // Beim Lesen des Inhalts meldet Angus den Abbruch als IOException mit FolderClosedException.
      if (failed.getCause() instanceof FolderClosedException) throw failed;
    } catch (Exception ignored) {
      // Fehlerhaft kodierter oder nicht lesbarer Teil: überspringen.
    }
  }

  public CalendarInvitation parse(String calendar) throws Exception {
    return ICalendarInvitationParser.parse(calendar);
  }

  /**
   * Returns the trimmed text after the separator that the parser finds in the matched line.
   */
  public static String property(String raw, String name) {
    String line = eventPropertyLine(raw, name);
    return line.substring(ICalendarInvitationParser.valueSeparator(line) + 1).trim();
  }

  /**
   * Unfolds continuation lines first so a folded property counts as one line, then tracks nesting
   * so only lines directly inside a VEVENT match, never those of nested components such as alarms;
   * returns the first match or an empty string.
   */
  static String eventPropertyLine(String raw, String name) {
    int depth = 0;
    for (String line : ICalendarInvitationParser.unfold(raw).replace("\r", "").split("\n")) {
      if (depth == 0) {
        // Outside a VEVENT only its BEGIN line matters; VCALENDAR lines are ignored.
        if (line.equalsIgnoreCase("BEGIN:VEVENT")) depth = 1;
      } else if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
        depth++;
      } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
        depth--;
      } else if (depth == 1) {
        int colon = ICalendarInvitationParser.valueSeparator(line);
        // Parameters are cut off before comparing, so "ATTENDEE;CN=X:..." matches the name
        // ATTENDEE; a separator at index 0 never matches.
        if (colon > 0 && line.substring(0, colon).split(";", 2)[0].equalsIgnoreCase(name)) {
          return line;
        }
      }
    }
    return "";
  }
}
