package de.teltedex.caldavmail.domain

enum class ContactUpgradeVerification {
    LOCAL,
    SERVER,
    PENDING,
    NORMALIZED_TO_V3,
}
