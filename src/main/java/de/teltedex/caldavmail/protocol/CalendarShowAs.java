/*
 * Classifies raw iCalendar text into one of three availability values by unfolding the text,
 * scanning only the direct properties of the first VEVENT, and then choosing by a fixed
 * precedence.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Locale;

/**
 * Same constant names and order as domain.CalendarShowAs, which maps to it by name.
 */
public enum CalendarShowAs {
    FREE,
    TENTATIVE,
    BUSY;

    /**
     * Reads the first VEVENT: the Microsoft busy status wins, then STATUS:TENTATIVE, then
     * TRANSP:TRANSPARENT; anything else is BUSY, the iCalendar default.
     */
    public static CalendarShowAs fromCalendar(String raw) {
        if (raw == null) return BUSY;
        // Undoes line folding, where a long line continues after a line break plus one space or
        // tab, so a folded property value is read whole.
        String unfolded = raw.replace("\r\n ", "").replace("\r\n\t", "")
                .replace("\n ", "").replace("\n\t", "");
        String busyStatus = "";
        String status = "";
        String transparency = "";
        // depth counts components nested inside the event, such as a VALARM; properties are read
        // only at depth 0, and an END at depth 0 closes the event and ends the scan, so later
        // VEVENTs are never read.
        int depth = 0;
        boolean inEvent = false;
        for (String line : unfolded.split("\r?\n")) {
            String upper = line.trim().toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                if (!inEvent && upper.equals("BEGIN:VEVENT")) inEvent = true;
                else if (inEvent) depth++;
                continue;
            }
            if (upper.startsWith("END:") && inEvent) {
                if (depth == 0) break;
                depth--;
                continue;
            }
            if (!inEvent || depth != 0) continue;
            int colon = upper.indexOf(':');
            if (colon <= 0) continue;
            // Parameters after ';' are dropped, and the whole line was upper-cased, so
            // transp;x=1:transparent still counts as TRANSPARENT.
            String name = upper.substring(0, colon).split(";", 2)[0];
            String value = upper.substring(colon + 1).trim();
            if (name.equals("X-MICROSOFT-CDO-BUSYSTATUS")) busyStatus = value;
            else if (name.equals("STATUS")) status = value;
            else if (name.equals("TRANSP")) transparency = value;
        }
        switch (busyStatus) {
            case "FREE":
                return FREE;
            case "TENTATIVE":
                return TENTATIVE;
            case "BUSY":
            // OOF also maps to BUSY; an empty or unknown busy status falls through to the next
            // checks.
            case "OOF":
                return BUSY;
            default:
                break;
        }
        // STATUS:TENTATIVE together with TRANSP:TRANSPARENT and no busy status gives TENTATIVE,
        // because status is checked before transparency.
        if (status.equals("TENTATIVE")) return TENTATIVE;
        return transparency.equals("TRANSPARENT") ? FREE : BUSY;
    }
}
