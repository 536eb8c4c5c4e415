/*
 * Lists the three replies an invitation can be answered with.
 */
package de.teltedex.caldavmail.domain

enum class InvitationAnswer {
    ACCEPTED,
    TENTATIVE,
    DECLINED,
}
