/*
 * Holds one vCard property as its name, header text and value.
 */
package de.teltedex.caldavmail.domain

data class VCardProperty(val name: String, val header: String, val value: String)
