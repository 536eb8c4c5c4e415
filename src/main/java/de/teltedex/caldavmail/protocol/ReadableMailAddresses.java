/*
 * Splits a mail address header into name and address pairs for display and never throws on bad
 * input. Groups are flattened into their members, and a member without a usable address keeps its
 * Unicode text as the name with an empty address. If parsing fails or yields nothing, the whole
 * header becomes one entry with an empty address.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.List;

public final class ReadableMailAddresses {
    private ReadableMailAddresses() {}

    public static List<Entry> parse(String header) {
        if (header.isBlank()) return List.of();
        try {
            var entries = new ArrayList<Entry>();
            // Parses in non-strict mode, so loosely formed headers are still accepted.
            for (var address : InternetAddress.parseHeader(header, false)) {
                var group = address.isGroup() ? address.getGroup(false) : null;
                if (group == null) add(entries, address);
                else for (var member : group) add(entries, member);
            }
            return entries.isEmpty() ? List.of(new Entry(header, "")) : entries;
        } catch (AddressException ignored) {
            return List.of(new Entry(header, ""));
        }
    }

    private static void add(List<Entry> entries, InternetAddress address) {
        String mailbox = address.getAddress();
        String name = address.getPersonal();
        if (mailbox == null || !mailbox.contains("@")
                || mailbox.chars().anyMatch(Character::isISOControl)) {
            entries.add(new Entry(address.toUnicodeString(), ""));
            return;
        }
        entries.add(new Entry(name == null ? "" : name, mailbox));
    }

    public record Entry(String name, String address) {}
}
