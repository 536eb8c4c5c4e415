/*
 * Holds one stored encrypted sync record with its current revision, deletion flag, optional cipher
 * payload, format version and collection id. Three constructors chain to the last one, defaulting
 * the format version to the cipher's version (or 1 without a cipher) and the collection id to
 * null. Only the last constructor validates, so every path enforces the same version rules as the
 * change type, and all fields are final.
 */
package de.teltedex.caldavmail.protocol;

/** Ein verschlüsselter Morga-Sync-Datensatz. */
public final class MorgaSyncRecordData {
    private final String type;
    private final String id;
    private final long revision;
    private final boolean deleted;
    private final MorgaVaultCipherData cipher;
    private final int formatVersion;
    private final String collectionId;

    public MorgaSyncRecordData(String type, String id, long revision, boolean deleted, MorgaVaultCipherData cipher) {
        // A null cipher gives version 1; a cipher reporting version 4 gives 4, so the match check
        // below passes.
        this(type, id, revision, deleted, cipher, cipher == null ? 1 : cipher.getFormatVersion());
    }

    public MorgaSyncRecordData(
            String type,
            String id,
            long revision,
            boolean deleted,
            MorgaVaultCipherData cipher,
            int formatVersion
    ) {
        this(type, id, revision, deleted, cipher, formatVersion, null);
    }

    public MorgaSyncRecordData(
            String type,
            String id,
            long revision,
            boolean deleted,
            MorgaVaultCipherData cipher,
            int formatVersion,
            String collectionId
    ) {
        // The version must lie in 1..65535 and equal the cipher's version when a cipher is
        // present; for example, version 5 with a cipher reporting 5 passes, while 0 or a mismatch
        // throws IllegalArgumentException.
        if (formatVersion < 1 || formatVersion > 65535
                || (cipher != null && cipher.getFormatVersion() != formatVersion)) {
            throw new IllegalArgumentException("Ungültiges Sync-Format.");
        }
        this.type = type;
        this.id = id;
        this.revision = revision;
        this.deleted = deleted;
        this.cipher = cipher;
        this.formatVersion = formatVersion;
        this.collectionId = collectionId;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public long getRevision() {
        return revision;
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
}
