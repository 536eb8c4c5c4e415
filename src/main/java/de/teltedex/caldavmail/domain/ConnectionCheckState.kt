/*
 * Holds one connection check's outcome, message text and optional status code.
 */
package de.teltedex.caldavmail.domain

data class ConnectionCheckState(
    val success: Boolean,
    val detail: String,
    val statusCode: Int? = null
)
