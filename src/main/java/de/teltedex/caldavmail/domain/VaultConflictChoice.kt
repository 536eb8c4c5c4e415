/*
 * Two choices, DEVICE or VAULT, for settling a vault conflict.
 */
package de.teltedex.caldavmail.domain

enum class VaultConflictChoice { DEVICE, VAULT }
