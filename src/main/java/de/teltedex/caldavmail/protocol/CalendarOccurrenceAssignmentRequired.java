package de.teltedex.caldavmail.protocol;

import java.util.List;

/**
 * An occurrence reply matched no single stored event: the user has to pick one of candidates,
 * and the retry passes the chosen one back.
 */
public final class CalendarOccurrenceAssignmentRequired extends Exception {
    private final List<CalendarOccurrenceAssignment> candidates;

    public CalendarOccurrenceAssignmentRequired(List<CalendarOccurrenceAssignment> candidates) {
        super("Der Termin muss einem gespeicherten Termin zugeordnet werden.");
        this.candidates = List.copyOf(candidates);
    }

    public List<CalendarOccurrenceAssignment> candidates() {
        return candidates;
    }
}
