package de.teltedex.caldavmail.domain

/** The extension form of [vCardParameters] the device-contact projection calls on a header. */
fun String.vCardParameters(): List<Pair<String, String>> = vCardParameters(this)

/** The extension form of [vCardParameterSegments]. */
fun String.vCardParameterSegments(): List<String> = vCardParameterSegments(this)
