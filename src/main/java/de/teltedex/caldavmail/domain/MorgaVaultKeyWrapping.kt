/*
 * Describes one wrapped key with its KDF and wrap parameters; the device id, KDF algorithm, salt
 * and wrap nonce may be null.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultKeyWrapping(
    val id: String,
    val type: String,
    val deviceId: String?,
    val kdfAlgorithm: String?,
    val kdfSalt: String?,
    val kdfIterations: Int,
    val kdfKeyLength: Int,
    val wrapAlgorithm: String,
    val wrapNonce: String?,
    val wrappedKey: String,
)
