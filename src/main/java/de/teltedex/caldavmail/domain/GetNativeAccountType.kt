package de.teltedex.caldavmail.domain

/**
 * The account type a binding's device container lives under, for callers that hold only the kind.
 */
fun getNativeAccountType(kind: DavDeviceKind): String = kind.nativeAccountType
