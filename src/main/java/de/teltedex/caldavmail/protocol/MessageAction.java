package de.teltedex.caldavmail.protocol;

/**
 * Picked by constant name from domain.MailSwipeAction, so both enums keep the same names.
 */
public enum MessageAction {
    DELETE,
    TOGGLE_READ
}
