package de.teltedex.caldavmail.domain

/** The remote view a device operation writes through, bound to the account and collection checked for it. */
internal fun davCalendarRemoteHandle(
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    collection: CalendarCollection,
    operation: DavDeviceOperation,
    source: DavDeviceCalendarSourceReader,
    bindingId: String,
    expected: DavDeviceBinding,
    operationSource: DavDeviceSource,
): DavDeviceCalendarRemote = DavDeviceCalendarSourceReaderRemote(
    reader, account, collection, operation, source, bindingId, expected, operationSource,
)
