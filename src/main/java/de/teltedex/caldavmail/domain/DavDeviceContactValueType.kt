/*
 * Names the kinds of value a device contact field may take.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactValueType { NULL, TEXT, INTEGER, REAL, BINARY, BINARY_SHA256 }
