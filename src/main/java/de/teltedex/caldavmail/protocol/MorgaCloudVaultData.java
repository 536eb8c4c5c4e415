/*
 * Carries a vault as fetched: its ciphertext record, a numeric revision, an update time kept as an
 * unparsed string, and the list of wrapped copies of the vault key.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** The vault blob as the cloud returns it; revision is the compare-and-set token for updates. */
public final class MorgaCloudVaultData {
    private final MorgaVaultCipherData cipher;
    private final long revision;
    private final String updatedAt;
    private final List<MorgaVaultKeyWrappingData> keyWrappings;

    public MorgaCloudVaultData(MorgaVaultCipherData cipher, long revision, String updatedAt, List<MorgaVaultKeyWrappingData> keyWrappings) {
        this.cipher = cipher;
        this.revision = revision;
        this.updatedAt = updatedAt;
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list don't
        // show here. It throws NullPointerException if the list or any element in it is null.
        this.keyWrappings = List.copyOf(keyWrappings);
    }

    public MorgaVaultCipherData getCipher() {
        return cipher;
    }

    public long getRevision() {
        return revision;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<MorgaVaultKeyWrappingData> getKeyWrappings() {
        return keyWrappings;
    }
}
