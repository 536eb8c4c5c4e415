/*
 * Internal error for an invalid DAV response, whose fixed German message asks to fetch again.
 */
package de.teltedex.caldavmail.domain

internal class MorgaDavInvalidResponse : IllegalStateException(
    "Die DAV-Antwort ist ungültig. Bitte erneut abrufen.",
)
