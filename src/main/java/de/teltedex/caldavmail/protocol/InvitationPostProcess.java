package de.teltedex.caldavmail.protocol;

/**
 * What happens to an invitation mail once it has been answered or filed. The constants carry the
 * names of the domain's ProcessedInvitationDestination, which callers map by name.
 */
public enum InvitationPostProcess {
    KEEP_IN_INBOX,
    MOVE_TO_TRASH,
    MOVE_TO_FOLDER,
}
