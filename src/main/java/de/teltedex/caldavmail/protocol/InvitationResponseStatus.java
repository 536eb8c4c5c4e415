package de.teltedex.caldavmail.protocol;

/**
 * The PARTSTAT values a reply can carry; same names as domain.InvitationAnswer.
 */
public enum InvitationResponseStatus {
    ACCEPTED,
    TENTATIVE,
    DECLINED
}
