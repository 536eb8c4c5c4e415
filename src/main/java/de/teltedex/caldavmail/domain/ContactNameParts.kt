/*
 * Holds structured name components of a contact; every part defaults to an empty string.
 */
package de.teltedex.caldavmail.domain

data class ContactNameParts(
    val family: String = "",
    val given: String = "",
    val additional: String = "",
    val prefix: String = "",
    val suffix: String = "",
    val secondaryFamily: String = "",
    val generation: String = "",
)
