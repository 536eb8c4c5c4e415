/*
 * Holds a mail table's column order, hidden set and user-set widths as an immutable value, where
 * each edit returns a copy. measuredWidths turns that state into widths for the visible columns
 * only. encode and decode round-trip it through comma-separated name:shown:width tokens.
 */
package de.teltedex.caldavmail.ui

import kotlin.math.roundToInt

data class DesktopMailTableLayout(
    val order: List<DesktopMailColumn> = DesktopMailColumn.entries,
    val hidden: Set<DesktopMailColumn> = emptySet(),
    val widths: Map<DesktopMailColumn, Int> = emptyMap(),
) {
    val visible: List<DesktopMailColumn> get() = order.filterNot(hidden::contains)

    fun setVisible(column: DesktopMailColumn, show: Boolean): DesktopMailTableLayout =
        if (show) copy(hidden = hidden - column)
        else if (column !in hidden && visible.size > 1) copy(hidden = hidden + column) else this

    fun move(column: DesktopMailColumn, target: DesktopMailColumn): DesktopMailTableLayout {
        if (column == target) return this
        val targetIndex = order.indexOf(target)
        // targetIndex is read before removal, so in [A,B,C] moving A onto C gives [B,C,A], while
        // moving C onto A gives [C,A,B].
        val updated = order.toMutableList().also { it.remove(column); it.add(targetIndex, column) }
        return copy(order = updated)
    }

    fun resize(column: DesktopMailColumn, width: Int): DesktopMailTableLayout =
        copy(widths = widths + (column to width.coerceIn(72, 1200)))

    fun measuredWidths(available: Float): Map<DesktopMailColumn, Int> {
        val columns = visible
        val automatic = columns.filterNot(widths::containsKey)
        val result = widths.toMutableMap()
        // This is the space left for columns without a set width, and it is never below 72 for
        // each such column.
        var remaining = (available.toInt() - columns.sumOf { widths[it] ?: 0 }).coerceAtLeast(automatic.size * 72)
        // Lightest columns first, so those falling below the minimum get pinned to it before the rest is shared
        val flexible = automatic.sortedBy { it.weight }.toMutableList()
        var totalWeight = flexible.sumOf { it.weight.toDouble() }
        // Example: remaining 300 and weights 1 and 4 (total 5) give 300*1/5 = 60, which is below
        // 72, so that column is pinned at 72 and the other gets 228.
        while (flexible.isNotEmpty() && remaining * flexible.first().weight / totalWeight < 72) {
            val column = flexible.removeAt(0)
            result[column] = 72
            remaining -= 72
            totalWeight -= column.weight
        }
        var used = 0
        var cumulativeWeight = 0.0
        for (column in flexible) {
            cumulativeWeight += column.weight
            // Rounding cumulative boundaries rather than each share makes the shares add up
            // exactly to remaining.
            val boundary = (remaining * cumulativeWeight / totalWeight).roundToInt()
            result[column] = boundary - used
            used = boundary
        }
        // Each visible column is either in widths or was assigned above, so getValue finds it.
        return columns.associateWith { result.getValue(it) }
    }

    fun encode(): String =
        order.joinToString(",") { "${it.name}:${if (it in hidden) 0 else 1}:${widths[it] ?: 0}" }

    companion object {
        fun decode(encoded: String?): DesktopMailTableLayout {
            val entries = encoded.orEmpty()
                .split(',')
                .mapNotNull { token ->
                    val parts = token.split(':')
                    val column = DesktopMailColumn.entries.firstOrNull { it.name == parts.first() }
                    // Tokens with the wrong part count or an unknown name are dropped, and
                    // distinctBy keeps the first token for each column.
                    if (parts.size == 3 && column != null) Triple(column, parts[1], parts[2].toIntOrNull()) else null
                }.distinctBy { it.first }
            val order = entries.map { it.first}
                .let { saved -> saved + DesktopMailColumn.entries.filterNot(saved::contains) }
            return DesktopMailTableLayout(
                order = order,
                hidden = entries.filter { it.second == "0" }.map { it.first }.toSet()
                    .takeUnless { it.size == order.size }.orEmpty(),
                widths = entries.mapNotNull { (column, _, width) ->
                    width?.takeIf { it in 72..1200 }?.let { column to it }
                }.toMap(),
            )
        }
    }
}
