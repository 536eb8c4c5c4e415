/*
 * Declares a manifest label, a 16 KiB manifest limit and the cloud-id format of 64 lowercase hex
 * characters.
 */
package de.teltedex.caldavmail.domain

private const val ORIGINAL_CLOUD_MANIFEST = "calendar-original-cloud-manifest-v1"

private const val ORIGINAL_CLOUD_MANIFEST_MAX_BYTES = 16 * 1024

internal val originalCloudId = "[a-f0-9]{64}".toRegex()
