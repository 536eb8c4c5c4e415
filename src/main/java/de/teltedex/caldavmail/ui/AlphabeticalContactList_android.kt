package de.teltedex.caldavmail.ui

import java.text.Normalizer
import java.util.Locale

/** Sort key that groups accents with their base letters in alphabetical lists. */
fun alphabeticalSortKey(text: String): String {
    // After NFD and stripping marks, "é" and "É" both become "E".
    val normalized = Normalizer.normalize(text.trim().uppercase(Locale.ROOT), Normalizer.Form.NFD)
    return combiningMarks.replace(normalized, "")
}

private val combiningMarks = Regex("\\p{M}+")
