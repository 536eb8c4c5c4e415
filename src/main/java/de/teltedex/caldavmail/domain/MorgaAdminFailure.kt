/*
 * Carries the server's error code for a failed administration request, along with the exception
 * that caused it.
 */
package de.teltedex.caldavmail.domain

class MorgaAdminFailure(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(cause)
