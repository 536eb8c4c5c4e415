/*
 * Carries a plaintext string together with a vault key and a hash string of that plaintext.
 */
package de.teltedex.caldavmail.domain

data class MorgaOpenedVault(val plaintext: String, val vaultKey: String, val plaintextHash: String)
