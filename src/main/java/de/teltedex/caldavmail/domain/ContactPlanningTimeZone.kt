/*
 * Pairs a raw time zone value with a type tag that says how to read it.
 */
package de.teltedex.caldavmail.domain

data class ContactPlanningTimeZone(
    val value: String,
    val valueType: String,
)
