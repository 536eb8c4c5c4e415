/*
 * Serializes the queue of pending calendar mutations to one string and back. encode writes a
 * version tag, an item count, then each mutation's fields in a fixed order through a
 * length-prefixed Encoder. decode reads them back through a Decoder whose single cursor advances
 * field by field, so the read order must match the write order exactly. The event is nested as one
 * field encoded by CalendarEventStoreCodec. Older version tags are still read, and the fields
 * those versions lack get defaults.
 */
package de.teltedex.caldavmail.domain

object CalendarMutationQueueCodec {
    private const val VERSION = "calendar-mutation-queue-v4"
    private const val SERIES_MOVE_VERSION = "calendar-mutation-queue-v3"
    private const val PREVIOUS_VERSION = "calendar-mutation-queue-v2"
    private const val ORIGINAL_VERSION = "calendar-mutation-queue-v1"

    fun encode(items: List<PendingCalendarMutation>): String = Encoder().apply {
        value(VERSION)
        int(items.size)
        for (item in items) {
            value(item.id)
            value(item.type.name)
            value(item.accountEmail)
            value(item.calendar.url)
            value(item.calendar.displayName)
            bool(item.calendar.isVisible)
            value(item.calendar.sourceAccount)
            value(item.calendar.sourceType)
            bool(item.calendar.isWritable)
            value(item.sourceId)
            // The whole event record becomes one outer field, and its length prefix spans the
            // record, so any colons inside it cannot shift the outer field boundaries.
            value(CalendarEventStoreCodec.encodeRecord(StoredCalendarEvent(item.id, item.sourceId, item.event)))
            // A null answer is written as an empty string, and decode turns a blank value back
            // into null.
            value(item.answer?.name.orEmpty())
            value(item.comment)
            bool(item.notifyOrganizer)
            value(item.recurrenceScope.name)
            long(item.proposedStartEpochMillis)
            long(item.proposedEndEpochMillis)
            long(item.createdAtEpochMillis)
            int(item.attemptCount)
            value(item.lastError)
            value(item.seriesFingerprint)
            bool(item.seriesCopyFallback)
            value(item.replyBatchId)
            int(item.replyBatchSize)
            bool(item.replyReviewRequired)
        }
    }.finish()

    fun decode(raw: String): List<PendingCalendarMutation> {
        val decoder = Decoder(raw)
        val version = decoder.value()
        // encode only ever writes VERSION, so the three older tags are accepted here but never
        // produced.
        require(version == VERSION || version == SERIES_MOVE_VERSION || version == PREVIOUS_VERSION || version == ORIGINAL_VERSION) { "Nicht unterstützte Kalender-Warteschlange." }
        // count rejects a value outside 0..10000 before any item is built, so a corrupt count
        // cannot request a huge list.
        return List(decoder.count(10000)) { _ ->
            PendingCalendarMutation(
                id = decoder.value(),
                type = CalendarMutationType.valueOf(decoder.value()),
                accountEmail = decoder.value(),
                calendar = CalendarCollection(
                    url = decoder.value(),
                    displayName = decoder.value(),
                    isVisible = decoder.bool(),
                    sourceAccount = decoder.value(),
                    sourceType = decoder.value(),
                    isWritable = decoder.bool(),
                ),
                sourceId = decoder.value(),
                event = CalendarEventStoreCodec.decodeRecord(decoder.value(), 0L, false).event,
                answer = decoder.value().takeIf { it.isNotBlank() }?.let(InvitationAnswer::valueOf),
                comment = decoder.value(),
                notifyOrganizer = decoder.bool(),
                recurrenceScope = CalendarRecurrenceScope.valueOf(decoder.value()),
                proposedStartEpochMillis = decoder.long(),
                proposedEndEpochMillis = decoder.long(),
                createdAtEpochMillis = decoder.long(),
                attemptCount = decoder.int(),
                lastError = decoder.value(),
                // Fields added in later queue versions fall back to defaults for older data.
                seriesFingerprint = if (version != ORIGINAL_VERSION) decoder.value() else "",
                seriesCopyFallback = (version == SERIES_MOVE_VERSION || version == VERSION) && decoder.bool(),
                replyBatchId = if (version == VERSION) decoder.value() else "",
                replyBatchSize = if (version == VERSION) decoder.count(10000) else 0,
                replyReviewRequired = version == VERSION && decoder.bool(),
            )
        }
    }

    // Each field is written as its length, a colon, then the raw text.
    private class Encoder {
        private val output = StringBuilder()
        /**
         * The length is String.length in UTF-16 chars, which matches the substring arithmetic in
         * Decoder. For example, "abc" becomes "3:abc" and an empty string becomes "0:".
         */
        fun value(value: String) { output.append(value.length).append(':').append(value) }
        fun int(value: Int) = value(value.toString())
        fun long(value: Long) = value(value.toString())
        /**
         * Decoder.bool treats any text other than "1" as false.
         */
        fun bool(value: Boolean) = value(if (value) "1" else "0")
        fun finish(): String = output.toString()
    }

    private class Decoder(private val source: String) {
        private var position = 0
        fun value(): String {
            val separator = source.indexOf(':', position)
            require(separator >= 0) { "Die Kalender-Warteschlange ist beschädigt." }
            // This reads the digits between the cursor and the next colon. Non-numeric text throws
            // NumberFormatException rather than the message below.
            val length = source.substring(position, separator).toInt()
            require(length >= 0 && separator + 1 + length <= source.length) { "Die Kalender-Warteschlange ist beschädigt." }
            // For example, with position 0 in "3:abc1:1", separator is 1 and length is 3, so this
            // returns "abc" and moves position to 5.
            return source.substring(separator + 1, separator + 1 + length).also { position = separator + 1 + length }
        }
        fun int(): Int = value().toInt()
        fun long(): Long = value().toLong()
        fun bool(): Boolean = value() == "1"
        /**
         * The require has no message, so an out-of-range count throws IllegalArgumentException
         * with the default text.
         */
        fun count(max: Int): Int = int().also { require(it in 0..max) }
    }
}
