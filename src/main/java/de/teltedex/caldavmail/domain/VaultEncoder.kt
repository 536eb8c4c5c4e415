/*
 * Appends each field as its length, a colon and the text, so "abc" becomes "3:abc". Numbers and
 * booleans use the same form.
 */
package de.teltedex.caldavmail.domain

internal class VaultEncoder {
    private val target = StringBuilder()

    fun value(value: String) {
        target.append(value.length).append(':').append(value)
    }

    fun int(value: Int) = value(value.toString())
    fun long(value: Long) = value(value.toString())
    fun bool(value: Boolean) = value(if (value) "1" else "0")
    fun finish(): String = target.toString()
}
