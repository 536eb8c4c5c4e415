package de.teltedex.caldavmail.domain

object CollectionCodec {
    fun encode(state: CollectionSnapshot): String = CollectionFields.encode(*buildList {
        add("collection-v1")
        add(state.cursor.toString())
        // Each record is nested as one length-prefixed string of ten fields. A missing conflict
        // is written as an empty ninth field; the tenth is the minimum format version.
        state.records.forEach { record ->
            add(CollectionFields.encode(record.type, record.id, record.payload, record.revision.toString(), record.version.toString(), record.dirty.toString(), record.deleted.toString(), record.enabled.toString(), record.conflict?.let { CollectionFields.encode(it.revision.toString(), it.payload, it.deleted.toString(), it.formatVersion.toString()) }.orEmpty(), record.minimumFormatVersion.toString()))
        }
    }.toTypedArray())

    fun decode(raw: String): CollectionSnapshot {
        val values = CollectionFields.decode(raw)
        // The version tag must come first, followed by the cursor. Every later entry is one
        // record.
        require(values.size >= 2 && values[0] == "collection-v1")
        val cursor = values[1].toLong()
        val records = values.drop(2).map { row ->
            val f = CollectionFields.decode(row)
            // Records stored before the format versions were kept have nine fields and a
            // three-field conflict; their versions read back as 1.
            require(f.size == 9 || f.size == 10)
            // An empty ninth field decodes to no conflict. toBooleanStrict accepts only "true" or
            // "false".
            CollectionRecord(f[0], f[1], f[2], f[3].toLong(), f[4].toLong(), f[5].toBooleanStrict(), f[6].toBooleanStrict(), f[7].toBooleanStrict(), f[8].takeIf { it.isNotEmpty() }?.let { c ->
                val p = CollectionFields.decode(c)
                require(p.size == 3 || p.size == 4)
                CollectionRemote(p[0].toLong(), p[1], p[2].toBooleanStrict(), p.getOrNull(3)?.toInt() ?: 1)
            }, f.getOrNull(9)?.toInt() ?: 1)
        }
        return CollectionSnapshot(cursor, records)
    }
}
