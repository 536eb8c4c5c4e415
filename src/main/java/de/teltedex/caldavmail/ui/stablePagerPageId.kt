package de.teltedex.caldavmail.ui

/**
 * The pager adapter's stable item id for a page id: a 64-bit FNV-1a hash of the id's characters, so
 * the same message keeps its id across page list updates (RecyclerView's stable ids are Longs).
 */
internal fun stablePagerPageId(id: String): Long {
    var hash = -0x340d631b7bdddcdbL
    id.forEach { character ->
        hash = hash xor character.code.toLong()
        hash *= 0x100000001b3L
    }
    return hash
}
