package de.teltedex.caldavmail.domain

import kotlin.collections.Grouping

// Groups properties by themselves, so equal properties share a key.
class NestedVCardPropertyGrouping(private val source: Iterable<VCardProperty>) : Grouping<VCardProperty, VCardProperty> {
    override fun sourceIterator(): Iterator<VCardProperty> = source.iterator()

    /**
     * Identity key: properties that are equal by equals and hashCode collapse into one group.
     */
    override fun keyOf(value: VCardProperty): VCardProperty = value
}
