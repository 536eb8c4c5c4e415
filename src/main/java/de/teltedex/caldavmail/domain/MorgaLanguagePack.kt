/*
 * Describes a language by code and label, with an empty flag and left-to-right direction unless
 * given.
 */
package de.teltedex.caldavmail.domain

data class MorgaLanguagePack(
    val code: String,
    val label: String,
    val flag: String = "",
    val direction: String = "ltr",
)
