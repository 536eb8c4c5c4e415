/*
 * Adapts a MorgaCloudService into a suspend (String) -> String that returns plaintextHash of its
 * input.
 */
package de.teltedex.caldavmail.domain

internal class PlaintextHashOfService(private val service: MorgaCloudService) :
    suspend (String) -> String {
    override suspend fun invoke(text: String): String = service.plaintextHash(text)
}
