package de.teltedex.caldavmail.domain

// Orders resources by their member identity within the bound collection.
internal fun List<CalDavResource>.sortedByMemberIdentity(binding: DavDeviceBinding): List<CalDavResource> =
    sortedBy { davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) }
