/*
 * IllegalStateException that wraps a cause and reuses that cause's message.
 */
package de.teltedex.caldavmail.domain

class CalDavSeriesMoveUnsupported(cause: Throwable) : IllegalStateException(cause.message, cause)
