/*
 * Lets an implementation rewrite sync changes against stored records, then receive the apply
 * result.
 */
package de.teltedex.caldavmail.domain

internal interface CollectionInventoryAnnotations {
    suspend fun annotate(records: List<CollectionRecord>, changes: List<MorgaSyncChange>): List<MorgaSyncChange>
    fun acknowledged(result: MorgaSyncApplyResult)
}
