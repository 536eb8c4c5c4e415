/*
 * Supplies the running app's package name as the account namespace.
 */
package de.teltedex.caldavmail.domain

internal fun androidAccountNamespace(): String =
    AndroidStorageEnvironment.applicationContext().packageName
