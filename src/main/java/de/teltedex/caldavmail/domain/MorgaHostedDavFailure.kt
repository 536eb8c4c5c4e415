/*
 * Pairs a DAV rejection code with its underlying cause exception.
 */
package de.teltedex.caldavmail.domain

class MorgaHostedDavFailure(val code: String, cause: Throwable) : Exception("DAV-Anfrage abgelehnt: $code", cause)
