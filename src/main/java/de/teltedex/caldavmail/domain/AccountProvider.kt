/*
 * Lists the fixed set of seven provider values that an account can carry, including OTHER.
 */
package de.teltedex.caldavmail.domain

enum class AccountProvider {
    STRATO,
    GOOGLE,
    MICROSOFT,
    APPLE,
    OTHER,
    NETCOLOGNE,
    NETAACHEN
}
