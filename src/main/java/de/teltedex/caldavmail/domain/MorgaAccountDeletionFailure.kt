/*
 * Failure raised when deleting a Morga account fails with a server error code.
 */
package de.teltedex.caldavmail.domain

class MorgaAccountDeletionFailure(val code: String, cause: Throwable) : IllegalStateException(cause)
