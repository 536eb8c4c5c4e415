/*
 * One run of translated text, shown as a link when target is set.
 */
package de.teltedex.caldavmail.ui

data class TranslationTextPart(val text: String, val target: String? = null)
