/*
 * Lists the kinds of operation recorded against a device mirror, covering containers, pulls,
 * pushes and calendar setup.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationKind {
    CREATE_CONTAINER,
    DELETE_CONTAINER,
    PULL_UPSERT,
    PULL_DELETE,
    PUSH_UPSERT,
    PUSH_DELETE,
    CONFIGURE_CALENDAR,
    PUSH_CREATE,
    PUSH_FOLLOWING,
    RETAIN_CALENDAR_UNMAPPED,
}
