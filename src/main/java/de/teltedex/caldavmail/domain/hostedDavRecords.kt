/*
 * Fetches one page of hosted DAV records for a collection by forwarding every argument unchanged
 * to AndroidMorgaCloudService.client and returning its MorgaDavPrivatePage.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.hostedDavRecords(session: MorgaCloudSession, collectionId: String, epoch: Long, after: Long, limit: Int, expectedSyncRevision: Long?): MorgaDavPrivatePage =
    AndroidMorgaCloudService.client.readHostedDavRecords(session, collectionId, epoch, after, limit, expectedSyncRevision)
