/*
 * Stores one MorgaVaultState as a JSON object under the single entry name "morga-vault-state-v1"
 * in the secure text storage. save builds that object with one snake_case key per state field and
 * replaces the entry, load parses it back, and clear deletes it.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps the unlocked vault's key and last known revision in the device's secure storage, so the
 * vault opens again after a restart without the password. The key never leaves this storage.
 */
class EncryptedMorgaVaultStateStore(
    private val storage: SecureTextStorage,
) : MorgaVaultStateStore {
    /**
     * No entry gives null. Invalid JSON, or a missing required key (getValue), throws from here.
     * An absent baseline key and a JSON null baseline both load as null.
     */
    override suspend fun load(): MorgaVaultState? =
        storage.read("morga-vault-state-v1")?.let { raw ->
            val root = Json.parseToJsonElement(raw).jsonObject
            MorgaVaultState(
                userId = root.getValue("user_id").jsonPrimitive.content,
                vaultId = root.getValue("vault_id").jsonPrimitive.content,
                vaultKey = root.getValue("vault_key").jsonPrimitive.content,
                revision = root.getValue("revision").jsonPrimitive.long,
                plaintextHash = root.getValue("plaintext_hash").jsonPrimitive.content,
                baseline = root["baseline"]?.takeUnless { it == JsonNull }?.jsonPrimitive?.contentOrNull,
            )
        }

    override suspend fun save(state: MorgaVaultState) {
        storage.write(
            "morga-vault-state-v1",
            buildJsonObject {
                put("user_id", state.userId)
                put("vault_id", state.vaultId)
                put("vault_key", state.vaultKey)
                put("revision", state.revision)
                put("plaintext_hash", state.plaintextHash)
                // A null baseline is written as JSON null, which load turns back into null.
                put("baseline", state.baseline)
            }.toString(),
        )
    }

    override suspend fun clear() {
        storage.delete("morga-vault-state-v1")
    }
}
