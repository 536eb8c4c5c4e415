/*
 * Accepts any string with one or more characters, whitespace included.
 */
package de.teltedex.caldavmail.domain

object NotEmptyString : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotEmpty()
}
