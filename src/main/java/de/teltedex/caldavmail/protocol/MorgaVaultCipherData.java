/*
 * Describes one stored vault ciphertext: a vault id, an int format version, and the algorithm
 * name, nonce, ciphertext, tag and content hash, all as strings. Values are stored exactly as
 * passed, with no decoding or checks.
 */
package de.teltedex.caldavmail.protocol;

/** AES-GCM ciphertext as the cloud stores it; the tag is kept apart from the ciphertext. */
public final class MorgaVaultCipherData {
    private final String vaultId;
    /**
     * Nothing here compares this version against supported formats; that is left to whoever reads
     * the record.
     */
    private final int formatVersion;
    private final String cipherAlgorithm;
    private final String cipherNonce;
    private final String cipherText;
    /**
     * A decryptor built on the standard Java GCM cipher reads the tag from the end of its input.
     * It must therefore append the decoded tag to the decoded ciphertext before decrypting.
     */
    private final String cipherTag;
    private final String contentHash;

    public MorgaVaultCipherData(String vaultId, int formatVersion, String cipherAlgorithm, String cipherNonce, String cipherText, String cipherTag, String contentHash) {
        this.vaultId = vaultId;
        this.formatVersion = formatVersion;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherNonce = cipherNonce;
        this.cipherText = cipherText;
        this.cipherTag = cipherTag;
        this.contentHash = contentHash;
    }

    public String getVaultId() {
        return vaultId;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public String getCipherNonce() {
        return cipherNonce;
    }

    public String getCipherText() {
        return cipherText;
    }

    public String getCipherTag() {
        return cipherTag;
    }

    public String getContentHash() {
        return contentHash;
    }
}
