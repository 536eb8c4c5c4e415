package de.teltedex.caldavmail.domain

// Runs the guard's write check before a put.
class PutGuardedWrite(private val checkWrite: suspend () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() {
        // Runs only checkWrite; this class performs no put itself.
        checkWrite()
    }
}
