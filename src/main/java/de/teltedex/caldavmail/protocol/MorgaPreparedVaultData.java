/*
 * Groups what a new vault needs before upload: the encrypted content, a single key wrapping, the
 * raw vault key and a plaintext hash. Each is stored unchanged with no checks.
 */
package de.teltedex.caldavmail.protocol;

/** A new vault before upload; vaultKey stays on the device. */
public final class MorgaPreparedVaultData {
    private final MorgaVaultCipherData cipher;
    /**
     * Only one wrapping is held here, whereas MorgaCloudVaultData keeps a list of them.
     */
    private final MorgaVaultKeyWrappingData keyWrapping;
    private final String vaultKey;
    private final String plaintextHash;

    public MorgaPreparedVaultData(MorgaVaultCipherData cipher, MorgaVaultKeyWrappingData keyWrapping, String vaultKey, String plaintextHash) {
        this.cipher = cipher;
        this.keyWrapping = keyWrapping;
        this.vaultKey = vaultKey;
        this.plaintextHash = plaintextHash;
    }

    public MorgaVaultCipherData getCipher() {
        return cipher;
    }

    public MorgaVaultKeyWrappingData getKeyWrapping() {
        return keyWrapping;
    }

    public String getVaultKey() {
        return vaultKey;
    }

    public String getPlaintextHash() {
        return plaintextHash;
    }
}
