package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.loadMorgaPublicTranslations(): MorgaTranslationSnapshot =
    withContext(Dispatchers.IO) {
        publicTranslations().toDomain()
    }

suspend fun MorgaCloudClient.loadMorgaAdminTranslations(session: MorgaCloudSession): MorgaTranslationSnapshot =
    adminRequest {
        adminTranslations(session.accessToken).toDomain()
    }

suspend fun MorgaCloudClient.saveMorgaTranslation(
    session: MorgaCloudSession,
    revision: Long,
    key: String,
    values: Map<String, String>,
): MorgaTranslationSnapshot =
    adminRequest {
        updateTranslation(session.accessToken, revision, key, values).toDomain()
    }

/**
 * Copies each field one to one; each language entry becomes a MorgaLanguagePack in code, label,
 * flag, direction order.
 */
internal fun MorgaCloudClient.TranslationSnapshot.toDomain(): MorgaTranslationSnapshot =
    MorgaTranslationSnapshot(
        revision = revision(),
        overrides = overrides(),
        catalogs = catalogs(),
        languages = languages().map { MorgaLanguagePack(it.code(), it.label(), it.flag(), it.direction()) },
        packs = packs(),
    )

suspend fun MorgaCloudClient.listMorgaAdminAccounts(session: MorgaCloudSession): List<MorgaAdminAccount> =
    adminRequest {
        listAdminAccounts(session.accessToken).map {
            MorgaAdminAccount(it.id(), it.email(), it.displayName(), it.role(), it.plan(), it.verifiedActive())
        }
    }

suspend fun MorgaCloudClient.updateMorgaAdminAccount(
    session: MorgaCloudSession,
    account: MorgaAdminAccount,
    role: String,
    plan: String,
): MorgaAdminAccount =
    adminRequest {
        // Sends both the account's current role and plan and the requested ones.
        val updated = updateAdminAccount(session.accessToken, account.id, account.role, role, account.plan, plan)
        // Keeps id, email, display name and verification from the local copy; only role and plan
        // come from the server's reply.
        account.copy(role = updated.role(), plan = updated.plan())
    }

// Runs the request on the IO dispatcher; HTTP 401 asks for a new cloud sign-in, other HTTP errors carry the server's error code.
private suspend fun <T> adminRequest(request: () -> T): T =
    withContext(Dispatchers.IO) {
        // Only HttpException is caught; any other exception leaves unchanged.
        try {
            request()
        } catch (failure: MorgaCloudClient.HttpException) {
            when (failure.status) {
                401 -> throw CloudSignInRequired(failure)
                else -> throw MorgaAdminFailure(failure.errorCode, failure)
            }
        }
    }
