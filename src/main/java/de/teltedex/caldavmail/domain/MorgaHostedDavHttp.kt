/*
 * Runs hosted DAV calls through injected suspend functions, wrapping each public operation in an
 * account check before and after it. The secondary constructor binds those functions to a cloud
 * service and session, while the primary one lets callers supply them directly. The record,
 * download and upload functions default to ones that throw IllegalStateException. JSON requests
 * come back as raw text, are parsed and handed to a caller-supplied decoder.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class MorgaHostedDavHttp(
    private val send: suspend (MorgaDavRequest) -> String,
    private val requireCurrentAccount: suspend () -> Unit,
    private val readRecords: suspend (String, Long, Long, Int, Long?) -> MorgaDavPrivatePage = { _, _, _, _, _ ->
        throw IllegalStateException("DAV-Datensatzabruf fehlt.")
    },
    private val getFile: suspend (Map<String, String>) -> MorgaVaultCipher = {
        throw IllegalStateException("DAV-Dateiabruf fehlt.")
    },
    private val putFile: suspend (Map<String, String>, MorgaVaultCipher) -> Unit = { _, _ ->
        throw IllegalStateException("DAV-Dateisicherung fehlt.")
    },
) {
    constructor(service: MorgaCloudService, session: MorgaCloudSession, requireCurrentAccount: suspend () -> Unit) : this(
        send = { value ->
            service.hostedDavRequest(
                session,
                value.method,
                value.endpoint,
                value.query,
                value.body?.toString(),
                value.changes,
            )
        },
        requireCurrentAccount = requireCurrentAccount,
        readRecords = { collection, epoch, after, limit, expected ->
            service.hostedDavRecords(session, collection, epoch, after, limit, expected)
        },
        getFile = { query -> service.downloadHostedDavFile(session, query) },
        putFile = { query, cipher -> service.uploadHostedDavFile(session, query, cipher) },
    )

    // Checks the current account before and after the load.
    suspend fun <T> guarded(load: suspend () -> T): T {
        requireCurrentAccount()
        val result = load()
        // If this second check throws, the already loaded result is discarded instead of being
        // returned.
        requireCurrentAccount()
        return result
    }

    suspend fun <T> request(
        value: MorgaDavRequest,
        decode: (JsonObject) -> T,
    ): T {
        // This call sits outside the try, so account-check and transport failures propagate
        // unchanged rather than becoming MorgaDavInvalidResponse.
        val raw = guarded { send(value) }
        return try {
            decode(Json.parseToJsonElement(raw).jsonObject)
        } catch (e: IllegalArgumentException) {
            throw MorgaDavInvalidResponse()
        } catch (e: IllegalStateException) {
            throw MorgaDavInvalidResponse()
        } catch (e: NoSuchElementException) {
            throw MorgaDavInvalidResponse()
        }
    }

    suspend fun records(
        collection: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expected: Long?,
    ): MorgaDavPrivatePage = guarded {
        readRecords(collection, epoch, after, limit, expected)
    }

    suspend fun downloadFile(query: Map<String, String>): MorgaVaultCipher = guarded { getFile(query) }

    suspend fun uploadFile(query: Map<String, String>, cipher: MorgaVaultCipher) = guarded {
        putFile(query, cipher)
    }
}
