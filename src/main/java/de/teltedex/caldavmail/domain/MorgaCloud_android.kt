package de.teltedex.caldavmail.domain

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport
import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaCloudSessionData
import de.teltedex.caldavmail.protocol.MorgaCloudVaultData
import de.teltedex.caldavmail.protocol.MorgaOpenedVaultData
import de.teltedex.caldavmail.protocol.MorgaPreparedVaultData
import de.teltedex.caldavmail.protocol.MorgaSyncBatchData
import de.teltedex.caldavmail.protocol.MorgaVaultCipherData
import de.teltedex.caldavmail.protocol.MorgaVaultKeyWrappingData
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

fun defaultMorgaCloudService(): MorgaCloudService = AndroidMorgaCloudService

fun currentMorgaEpochMillis(): Long = System.currentTimeMillis()

suspend fun deriveTeamCalendarFileKey(
    calendarId: String,
    base64: String,
    vaultKey: String,
): String = withContext(Dispatchers.Default) {
    // Runs on Dispatchers.Default, so the key computation never blocks a main or IO dispatcher
    // that calls this suspend function.
    CalendarAttachmentSupport.teamFileKey(calendarId, base64, vaultKey)
}

suspend fun requestPlatformPushRegistration(): Boolean = suspendCancellableCoroutine { continuation ->
    if (FirebaseApp.getApps(AndroidStorageEnvironment.applicationContext()).isEmpty()) {
        continuation.resume(false)
        return@suspendCancellableCoroutine
    }
    // The token value itself is discarded, and success only yields true. The isActive checks stop
    // a cancelled coroutine from being resumed. A Firebase failure is rethrown to the caller as
    // the task's exception.
    FirebaseMessaging.getInstance().token
        .addOnSuccessListener {
            if (continuation.isActive) continuation.resume(true)
        }
        .addOnFailureListener { error ->
            if (continuation.isActive) continuation.resumeWithException(error)
        }
}

internal fun MorgaCloudClient.TeamCalendarSharing.toDomain(): TeamCalendarSharing = TeamCalendarSharing(
    members = members().map { member ->
        TeamCalendarMember(
            id = member.accountId(),
            name = member.name(),
            email = member.email(),
            role = TeamCalendarRole.entries.single { it.wire == member.role() },
            timeBuffers = CalendarShareTimeBuffers(
                beforeMinutes = member.buffers().beforeMinutes(),
                afterMinutes = member.buffers().afterMinutes(),
            ),
        )
    },
    rotationRequired = rotationRequired(),
    sharedBuffers = sharedBuffers()?.let { buffers ->
        CalendarShareTimeBuffers(
            beforeMinutes = buffers.beforeMinutes(),
            afterMinutes = buffers.afterMinutes(),
        )
    },
    sharedBufferRevision = sharedBufferRevision(),
)

/**
 * Records are converted one by one in their received order, and the revision and paging flag are
 * copied unchanged.
 */
internal fun MorgaSyncBatchData.toDomain(): MorgaSyncBatch = MorgaSyncBatch(
    records = records.map { it.toDomainRecord() },
    currentRevision = currentRevision,
    hasMore = isHasMore,
    isCalendarAtomicUpload = isCalendarAtomicUpload,
)

internal fun MorgaCloudSessionData.toDomain(): MorgaCloudSession = MorgaCloudSession(
    userId = userId,
    email = email,
    displayName = displayName,
    deviceId = deviceId,
    accessToken = accessToken,
    refreshToken = refreshToken,
    accessExpiresAtEpochMillis = accessExpiresAtEpochMillis,
    refreshExpiresAtEpochMillis = refreshExpiresAtEpochMillis,
    accountPlan = accountPlan,
)

internal fun MorgaCloudVaultData.toDomain(): MorgaRemoteVault = MorgaRemoteVault(
    cipher = cipher.toDomain(),
    revision = revision,
    updatedAt = updatedAt,
    keyWrappings = keyWrappings.map { it.toDomain() },
)

internal fun MorgaPreparedVaultData.toDomain(): MorgaPreparedVault = MorgaPreparedVault(
    cipher = cipher.toDomain(),
    keyWrapping = keyWrapping.toDomain(),
    vaultKey = vaultKey,
    plaintextHash = plaintextHash,
)

internal fun MorgaOpenedVaultData.toDomain(): MorgaOpenedVault = MorgaOpenedVault(
    plaintext = plaintext,
    vaultKey = vaultKey,
    plaintextHash = plaintextHash,
)

internal fun MorgaVaultCipherData.toDomain(): MorgaVaultCipher = toDomainCipher()

internal fun MorgaVaultKeyWrappingData.toDomain(): MorgaVaultKeyWrapping = MorgaVaultKeyWrapping(
    id = id,
    type = type,
    deviceId = deviceId,
    kdfAlgorithm = kdfAlgorithm,
    kdfSalt = kdfSalt,
    kdfIterations = kdfIterations,
    kdfKeyLength = kdfKeyLength,
    wrapAlgorithm = wrapAlgorithm,
    wrapNonce = wrapNonce,
    wrappedKey = wrappedKey,
)

/**
 * Arguments are positional, so they must follow the protocol constructor's parameter order of
 * cipher, revision, update time and wrappings.
 */
internal fun MorgaRemoteVault.toProtocol(): MorgaCloudVaultData = MorgaCloudVaultData(
    cipher.toProtocol(),
    revision,
    updatedAt,
    keyWrappings.map { it.toProtocol() },
)

/**
 * Positional as well: cipher, wrapping, vault key, then plaintext hash. Swapping the two strings
 * would compile if their types match, but it would corrupt the data.
 */
internal fun MorgaPreparedVault.toProtocol(): MorgaPreparedVaultData = MorgaPreparedVaultData(
    cipher.toProtocol(),
    keyWrapping.toProtocol(),
    vaultKey,
    plaintextHash,
)

internal fun MorgaVaultCipher.toProtocol(): MorgaVaultCipherData = toProtocolCipher()

internal fun MorgaVaultKeyWrapping.toProtocol(): MorgaVaultKeyWrappingData = toProtocolWrapping()
