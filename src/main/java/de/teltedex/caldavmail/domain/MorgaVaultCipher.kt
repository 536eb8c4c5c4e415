/*
 * Holds one encrypted vault payload: format version, algorithm name, nonce, ciphertext, tag and
 * content hash.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultCipher(
    val vaultId: String,
    val formatVersion: Int,
    val algorithm: String,
    val nonce: String,
    val cipherText: String,
    val tag: String,
    val contentHash: String,
)
