/*
 * Orders VaultCardDavAccount values ascending by id through compareValues; equal ids compare as
 * zero.
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.compareValues

private class LocalSnapshotComparator : Comparator<VaultCardDavAccount> {
    override fun compare(a: VaultCardDavAccount, b: VaultCardDavAccount): Int = compareValues(a.id, b.id)
}
