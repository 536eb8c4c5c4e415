package de.teltedex.caldavmail.domain

// Runs the guard's write check before a delete.
class DeleteGuardedWrite(private val checkWrite: suspend () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() {
        // Any exception thrown by checkWrite propagates unchanged to whoever invoked this.
        checkWrite()
    }
}
