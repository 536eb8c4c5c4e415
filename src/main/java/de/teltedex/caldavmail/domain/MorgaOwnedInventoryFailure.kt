/*
 * An IllegalStateException carrying a string code and an optional cause; its message comes only
 * from the cause, never from the code.
 */
package de.teltedex.caldavmail.domain

class MorgaOwnedInventoryFailure(val code: String, cause: Throwable? = null) : IllegalStateException(cause)
