package de.teltedex.caldavmail.ui

/** True for the characters of standard base64 data; a quote, bracket or space ends a data URI. */
internal fun Char.isBase64DataCharacter(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '+' || this == '/' || this == '='
