/*
 * Gathers device contact rows, each paired with its card, for a contact's linked locations. It
 * returns empty early when no location is usable, read permission is missing or there is no device
 * key. Otherwise it walks each location, reads its source's rows, and keeps the rows whose
 * approved mapping accepts the device card.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

/**
 * Collects the device contact rows, with their cards, that belong to the contact's confirmed and
 * unconflicted linked locations and still match the approved mapping.
 */
suspend fun linkedDeviceContactCards(
    device: DeviceAddressBook,
    locations: List<ContactLinkedLocation>,
    contact: VCardDocument,
): List<Pair<DeviceAddressContact, VCardDocument>> {
    // Same test the loop applies per location, checked first so permission and key lookups are
    // skipped when nothing could pass.
    if (!locations.any { !it.conflicted && it.confirmed.isNotEmpty() }) return emptyList()
    if (!device.hasLinkedReadPermission()) return emptyList()
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    // Keyed by link key so each location's stored sourceKey finds its source directly; on
    // duplicate keys the last source wins.
    val sources = device.writableSources().filter { it.canLink }.associateBy { it.linkKey(deviceKey) }
    return buildList {
        for (location in locations) {
            val source = sources[location.link.sourceKey] ?: continue
            if (location.conflicted ||
                location.confirmed.isEmpty() ||
                !location.link.belongsTo(deviceKey, source.linkKey(deviceKey))
            ) continue
            val mappings = location.confirmed.associateBy { it.sourceContactKey }
            // A failing source is skipped; cancellation is passed on.
            val rows = try {
                device.linkedSourceContacts(source)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
            rows.forEach { row ->
                if (row.sources.singleOrNull()?.key != source.key) return@forEach
                // Rows without a confirmed mapping for their derived source contact key are
                // dropped.
                val approved = mappings[location.link.sourceContactKey(row.lookupKey)] ?: return@forEach
                val deviceCard = try {
                    device.card(row)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return@forEach
                }
                if (approved.matchesDeviceVariant(source, deviceCard, contact)) {
                    add(row to deviceCard)
                }
            }
        }
    }
}
