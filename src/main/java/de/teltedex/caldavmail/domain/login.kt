package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import android.os.Build

/**
 * Email is trimmed but the password is not; trimming the device label drops an edge space when
 * either Build field is blank.
 */
internal suspend fun MorgaCloudClient.login(email: String, password: String, existingDeviceId: String?): MorgaCloudSession =
    AndroidMorgaCloudService.client.login(
        email.trim(),
        password,
        "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        "android",
        androidAppVersion(),
        existingDeviceId,
    ).toDomain()
