/*
 * Derives reply and forward fields: email addresses from a header-style string, and subjects with
 * a Re: or Fwd: prefix unless a known prefix is already there.
 */
package de.teltedex.caldavmail.ui

internal fun normalizedEmailAddresses(value: String): String {
    val bracketed = Regex("<([^<>@\\s]+@[^<>\\s]+)>")
        .findAll(value)
        .map { it.groupValues[1] }
        .toList()
    if (bracketed.isNotEmpty()) return bracketed.distinct().joinToString(",")
    return value.split(',', ';').map { it.trim() }.filter { it.contains('@') }.distinct().joinToString(",")
}

internal fun replySubject(subject: String): String =
    if (subject.startsWith("Re:", ignoreCase = true)) subject else "Re: $subject"

internal fun forwardSubject(subject: String): String =
    if (subject.startsWith("Fwd:", ignoreCase = true) || subject.startsWith("Wg:", ignoreCase = true)) {
        subject
    } else {
        "Fwd: $subject"
    }
