/*
 * Bundles the result of opening a vault: the decrypted text, the key used and a plaintext hash,
 * all stored unchanged as strings.
 */
package de.teltedex.caldavmail.protocol;

/** A decrypted vault with the key that opened it. */
public final class MorgaOpenedVaultData {
    private final String plaintext;
    private final String vaultKey;
    /**
     * The hash is stored, not computed here, so it matches plaintext only if the creator derived
     * it from that same text.
     */
    private final String plaintextHash;

    public MorgaOpenedVaultData(String plaintext, String vaultKey, String plaintextHash) {
        this.plaintext = plaintext;
        this.vaultKey = vaultKey;
        this.plaintextHash = plaintextHash;
    }

    public String getPlaintext() {
        return plaintext;
    }

    public String getVaultKey() {
        return vaultKey;
    }

    public String getPlaintextHash() {
        return plaintextHash;
    }
}
