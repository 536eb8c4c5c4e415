/*
 * Holds one encrypted sync change with the revision the sender expects, an optional cipher
 * payload, a format version, a collection id and file ids. Four constructors chain down to the
 * fullest one, each filling in one default: the format version taken from the cipher (or 1 without
 * a cipher), then a null collection id, then null file ids. Only the last constructor validates,
 * so every path checks the version range and its match with the cipher. Fields are final and the
 * file list is copied, so an instance does not change after construction.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Verschlüsselte Morga-Sync-Änderung. */
public final class MorgaSyncChangeData {
    private final String type;
    private final String id;
    private final long expectedRevision;
    private final boolean deleted;
    private final MorgaVaultCipherData cipher;
    private final int formatVersion;
    private final String collectionId;
    private final List<String> fileIds;

    public MorgaSyncChangeData(String type, String id, long expectedRevision, boolean deleted, MorgaVaultCipherData cipher) {
        // With a cipher reporting version 3 the change gets version 3; with a null cipher it gets
        // 1, which passes the range check.
        this(type, id, expectedRevision, deleted, cipher, cipher == null ? 1 : cipher.getFormatVersion());
    }

    public MorgaSyncChangeData(
            String type,
            String id,
            long expectedRevision,
            boolean deleted,
            MorgaVaultCipherData cipher,
            int formatVersion
    ) {
        this(type, id, expectedRevision, deleted, cipher, formatVersion, null);
    }

    public MorgaSyncChangeData(
            String type,
            String id,
            long expectedRevision,
            boolean deleted,
            MorgaVaultCipherData cipher,
            int formatVersion,
            String collectionId
    ) {
        this(type, id, expectedRevision, deleted, cipher, formatVersion, collectionId, null);
    }

    public MorgaSyncChangeData(
            String type,
            String id,
            long expectedRevision,
            boolean deleted,
            MorgaVaultCipherData cipher,
            int formatVersion,
            String collectionId,
            List<String> fileIds
    ) {
        // Version 2 with a cipher reporting 2 passes, while 0, 65536 or a cipher reporting 1
        // throws; a null cipher skips the match check, and the deleted flag is not checked against
        // the cipher.
        if (formatVersion < 1 || formatVersion > 65535
                || (cipher != null && cipher.getFormatVersion() != formatVersion)) {
            throw new IllegalArgumentException("Ungültiges Sync-Format.");
        }
        this.type = type;
        this.id = id;
        this.expectedRevision = expectedRevision;
        this.deleted = deleted;
        this.cipher = cipher;
        this.formatVersion = formatVersion;
        this.collectionId = collectionId;
        // Null stays null, so "no file list" remains distinct from an empty list; otherwise an
        // unmodifiable copy is kept, and List.copyOf rejects null elements.
        this.fileIds = fileIds == null ? null : List.copyOf(fileIds);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public long getExpectedRevision() {
        return expectedRevision;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public MorgaVaultCipherData getCipher() {
        return cipher;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * Returns the unmodifiable copy or null, never the caller's original list.
     */
    public List<String> getFileIds() {
        return fileIds;
    }
}
