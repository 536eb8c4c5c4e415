/*
 * Android contact source that builds a raw contact's display-photo URI as a sync adapter for the
 * binding's account. It reads that photo into memory and checks it against an expected binary
 * value.
 */
@file:JvmName("DavDeviceContactContents_androidKt")

package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import java.io.ByteArrayOutputStream
import kotlin.io.use

fun defaultDavDeviceContactContents(): DavDeviceContactContents = AndroidDavDeviceContactContents

internal fun davContactDisplayPhotoUri(binding: DavDeviceBinding, rawId: Long): Uri = Uri.withAppendedPath(
    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
    RawContacts.DisplayPhoto.CONTENT_DIRECTORY,
).buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, DAV_DEVICE_CONTACT_ACCOUNT_TYPE)
    .appendQueryParameter(RawContacts.ACCOUNT_NAME, binding.nativeAccountName).build()

/**
 * Throws IllegalArgumentException when the resolver returns no stream.
 */
fun readDavDeviceContactDisplayPhoto(binding: DavDeviceBinding, rawId: Long, expected: DavDeviceContactValue): ByteArray =
    requireNotNull(
        AndroidStorageEnvironment.applicationContext().contentResolver.openInputStream(
            davContactDisplayPhotoUri(binding, rawId),
        ),
    ).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // The limit is checked before each write. For example, 128 full reads of 8192 bytes reach
        // exactly 1,048,576 and pass, but any further bytes fail.
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Photos are capped at 1 MiB.
            check(output.size().toLong() + count <= 1_048_576L) { "contacts.device_photo_too_large" }
            output.write(buffer, 0, count)
        }
        // After reading, the bytes must match the expected size and digest, or the call fails with
        // contacts.source_changed.
        output.toByteArray()
    }.also { check(expected.matchesBinary(it)) { "contacts.source_changed" } }
