/*
 * Sorts VaultCardDavAccount entries ascending by id; accounts with equal ids compare as zero.
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.compareValues

private class MergeVaultSnapshotsComparator : Comparator<VaultCardDavAccount> {
    override fun compare(a: VaultCardDavAccount, b: VaultCardDavAccount): Int = compareValues(a.id, b.id)
}
