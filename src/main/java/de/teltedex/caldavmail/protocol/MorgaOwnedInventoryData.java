/*
 * Immutable records for exchanging a collection inventory: Collection and Snapshot describe the
 * current state with revisions and required team calendars, Submission carries proposed
 * Definitions and Memberships guarded by an expected record revision and generation, and Receipt
 * reports counts and whether the submission was replayed. Snapshot and Submission copy their lists
 * on construction, so later changes to the caller's lists do not reach them.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

public final class MorgaOwnedInventoryData {

    public record Collection(
            String id,
            String kind,
            String origin,
            long revision,
            boolean deleted,
            long keyEpoch,
            boolean davEnabled,
            String teamCalendarId,
            String displayName,
            boolean retained
    ) {
    }

    public record Definition(String id, String kind, String origin, String teamCalendarId, boolean deleted) {
    }

    public record Membership(String type, String id, String collectionId) {
    }

    /**
     * inventoryRevision is a boxed Long and may be null, unlike generation and recordRevision.
     */
    public record Snapshot(int version, Long inventoryRevision, long generation, long recordRevision,
                           List<Collection> collections, List<String> requiredTeamCalendars) {
        public Snapshot {
            collections = List.copyOf(collections);
            requiredTeamCalendars = List.copyOf(requiredTeamCalendars);
        }
    }

    public record Submission(
            long expectedRecordRevision,
            long expectedGeneration,
            String operationId,
            List<Definition> collections,
            List<Membership> memberships
    ) {
        public Submission {
            // Zero passes for both expected values, while -1 or a blank operationId such as " "
            // throws; this runs before the list copies.
            if (expectedRecordRevision < 0 || expectedGeneration < 0 || operationId == null || operationId.isBlank()) {
                throw new IllegalArgumentException("Ungültige Inventurrevision.");
            }
            // List.copyOf yields unmodifiable lists and throws NullPointerException for a null
            // list or null elements.
            collections = List.copyOf(collections);
            memberships = List.copyOf(memberships);
        }
    }

    public record Receipt(
            long inventoryRevision,
            long generation,
            int collectionCount,
            int membershipCount,
            boolean replayed
    ) {
    }

    private MorgaOwnedInventoryData() {
    }
}
