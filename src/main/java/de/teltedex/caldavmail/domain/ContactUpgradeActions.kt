/*
 * Steps for upgrading contacts: revalidate, back up bytes, save, and verify items. flush does
 * nothing unless overridden.
 */
package de.teltedex.caldavmail.domain

interface ContactUpgradeActions {
    suspend fun revalidate(items: List<ContactUpgradeItem>)
    suspend fun backup(bytes: ByteArray): Boolean
    suspend fun save(item: ContactUpgradeItem)
    suspend fun flush() {}
    suspend fun verify(item: ContactUpgradeItem): ContactUpgradeVerification
}
