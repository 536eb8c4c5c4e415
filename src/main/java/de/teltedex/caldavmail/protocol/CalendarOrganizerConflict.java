package de.teltedex.caldavmail.protocol;

/**
 * An invitation names another organizer than the stored event. confirmation is the token the
 * user's approval passes back so the retry replaces exactly this organizer.
 */
public final class CalendarOrganizerConflict extends Exception {
    private final String storedOrganizer;
    private final String invitationOrganizer;
    private final String confirmation;

    public CalendarOrganizerConflict(String storedOrganizer, String invitationOrganizer, String confirmation) {
        super("Der Organisator der Einladung weicht vom gespeicherten Termin ab.");
        this.storedOrganizer = storedOrganizer;
        this.invitationOrganizer = invitationOrganizer;
        this.confirmation = confirmation;
    }

    public String storedOrganizer() {
        return storedOrganizer;
    }

    public String invitationOrganizer() {
        return invitationOrganizer;
    }

    public String confirmation() {
        return confirmation;
    }
}
