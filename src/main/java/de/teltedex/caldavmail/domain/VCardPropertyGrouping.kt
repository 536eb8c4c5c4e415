package de.teltedex.caldavmail.domain

import kotlin.collections.Grouping

// Groups properties by themselves, so equal properties share a key.
class VCardPropertyGrouping(private val source: Iterable<VCardProperty>) : Grouping<VCardProperty, VCardProperty> {
    override fun sourceIterator(): Iterator<VCardProperty> = source.iterator()

    /**
     * The key is the property itself, so grouping depends on VCardProperty equals and hashCode.
     */
    override fun keyOf(value: VCardProperty): VCardProperty = value
}
