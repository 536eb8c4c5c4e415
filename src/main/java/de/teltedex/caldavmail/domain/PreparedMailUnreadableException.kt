/*
 * Wraps the failure to read a prepared mail before SMTP sending.
 */
package de.teltedex.caldavmail.domain

class PreparedMailUnreadableException(cause: Throwable) : Exception(
    "Prepared mail could not be read before SMTP",
    cause,
)
