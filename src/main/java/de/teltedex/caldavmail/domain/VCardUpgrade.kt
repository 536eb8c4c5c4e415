/*
 * Plans and applies a vCard 4 upgrade for contacts. Execution revalidates, backs up the original
 * cards, revalidates again, saves the items needing a write, flushes once and verifies only the
 * saved items, collecting each contact's outcome by id instead of aborting.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

// Upper bound for the combined size of the original cards written to the backup.
private const val MAX_BACKUP_BYTES = 33_554_432L

fun planContactVCardUpgrade(contacts: List<AddressBookContact>): ContactUpgradePlan {
    // Ids must be unique because outcomes are keyed by contact id.
    if (contacts.map { it.id }.toSet().size != contacts.size) {
        throw IllegalArgumentException("contacts.upgrade_changed")
    }
    return ContactUpgradePlan(contacts.map { contact ->
        val preview = if (contact.conflict) VCardUpgradePreview(null, listOf("conflict"), false)
        else previewVCard4Upgrade(contact.card)
        // A conversion that changes the card's UID rejects the whole plan.
        preview.converted?.let { if (it.uid != contact.card.uid) throw IllegalArgumentException("contacts.upgrade_changed") }
        ContactUpgradeItem(contact, preview)
    })
}

fun originalVCardUpgradeBackup(items: List<ContactUpgradeItem>): ByteArray {
    var total = 0L
    val chunks = items.map { item ->
        val raw = item.contact.card.raw
        // This checks the character count first; the exact limit applies to the encoded bytes
        // below.
        if (total + raw.length > MAX_BACKUP_BYTES) throw IllegalArgumentException("contacts.upgrade_backup_too_large")
        // Each card ends with a line break so concatenated cards stay separate: a trailing \r gets
        // \n, and no terminator gets \r\n.
        val ending = if (raw.endsWith('\n')) "" else if (raw.endsWith('\r')) "\n" else "\r\n"
        (raw + ending).encodeToByteArray().also {
            total += it.size
            if (total > MAX_BACKUP_BYTES) throw IllegalArgumentException("contacts.upgrade_backup_too_large")
        }
    }
    return ByteArray(total.toInt()).also { output ->
        var offset = 0; chunks.forEach { it.copyInto(output, offset); offset += it.size }
    }
}

suspend fun executeContactVCardUpgrade(plan: ContactUpgradePlan, actions: ContactUpgradeActions): ContactUpgradeResult {
    if (!plan.canApply) throw IllegalArgumentException("contacts.upgrade_not_ready")
    actions.revalidate(plan.items)
    // A refused backup stops before any save and returns an empty result with the final flag set
    // to true.
    if (!actions.backup(originalVCardUpgradeBackup(plan.items))) return ContactUpgradeResult(emptyList(), emptyMap(), emptyMap(), true)
    actions.revalidate(plan.items)

    val saved = mutableListOf<String>()
    val verified = mutableMapOf<String, ContactUpgradeVerification>()
    val failures = mutableMapOf<String, String>()

    plan.items.filter { it.needsWrite }.forEach { item ->
        try {
            actions.save(item)
            saved.add(item.contact.id)
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
            failures[item.contact.id] = "contacts.upgrade_unconfirmed"
        }
    }

    if (saved.isNotEmpty()) {
        // A failed flush is ignored, and verification still runs.
        try { actions.flush() } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
        plan.items.filter { it.contact.id in saved }.forEach { item ->
            try {
                verified[item.contact.id] = actions.verify(item)
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {
                // A verification error leaves the contact PENDING rather than failed.
                verified[item.contact.id] = ContactUpgradeVerification.PENDING
            }
        }
    }
    return ContactUpgradeResult(saved, verified, failures)
}
