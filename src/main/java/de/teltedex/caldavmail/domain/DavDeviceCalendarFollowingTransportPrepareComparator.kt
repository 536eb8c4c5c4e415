package de.teltedex.caldavmail.domain

/** Orders mappings by their entity key. */
internal class DavDeviceCalendarFollowingTransportPrepareComparator : Comparator<DavDeviceMapping> {
    /**
     * Equal keys compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(
        a: DavDeviceMapping,
        b: DavDeviceMapping
    ) = compareValues(a.entityKey, b.entityKey)
}
