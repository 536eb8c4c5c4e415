package de.teltedex.caldavmail.domain

/** Prüft den Konto-Guard und dass der Tresorschlüssel noch dem erwarteten Schlüssel entspricht. */
private class HostedDavEngineGuard(
    private val actorGuard: suspend () -> Unit,
    private val controller: MorgaCloudController,
    private val key: String,
) {
    suspend operator fun invoke() {
        actorGuard()
        // A missing vault state yields null, which never equals key, so that fails too.
        check(controller.vaultStateStore.load()?.vaultKey == key) { "Der MOrga-Tresor wurde zwischenzeitlich geändert." }
    }
}
