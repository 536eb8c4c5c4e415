/*
 * Records how one copy of the vault key was wrapped: the key-derivation settings, the wrap
 * algorithm and nonce, and the wrapped key. Each copy is labelled by an id, a type and a device
 * id. All ten values are stored unchanged in the constructor and exposed by plain getters.
 */
package de.teltedex.caldavmail.protocol;

/** The vault key wrapped with a password-derived key; the server only ever sees the wrapped form. */
public final class MorgaVaultKeyWrappingData {
    private final String id;
    private final String type;
    private final String deviceId;
    private final String kdfAlgorithm;
    private final String kdfSalt;
    /**
     * Iterations and key length are ints stored unchecked. Unwrapping must rerun derivation with
     * these exact values and the same salt, or the derived key differs and the wrapped key can't
     * be opened.
     */
    private final int kdfIterations;
    private final int kdfKeyLength;
    private final String wrapAlgorithm;
    /**
     * This nonce belongs to the wrap, which is a separate encryption under the derived key. It is
     * distinct from the nonce in the vault's cipher record.
     */
    private final String wrapNonce;
    private final String wrappedKey;

    public MorgaVaultKeyWrappingData(String id, String type, String deviceId, String kdfAlgorithm, String kdfSalt, int kdfIterations, int kdfKeyLength, String wrapAlgorithm, String wrapNonce, String wrappedKey) {
        this.id = id;
        this.type = type;
        this.deviceId = deviceId;
        this.kdfAlgorithm = kdfAlgorithm;
        this.kdfSalt = kdfSalt;
        this.kdfIterations = kdfIterations;
        this.kdfKeyLength = kdfKeyLength;
        this.wrapAlgorithm = wrapAlgorithm;
        this.wrapNonce = wrapNonce;
        this.wrappedKey = wrappedKey;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKdfAlgorithm() {
        return kdfAlgorithm;
    }

    public String getKdfSalt() {
        return kdfSalt;
    }

    public int getKdfIterations() {
        return kdfIterations;
    }

    public int getKdfKeyLength() {
        return kdfKeyLength;
    }

    public String getWrapAlgorithm() {
        return wrapAlgorithm;
    }

    public String getWrapNonce() {
        return wrapNonce;
    }

    public String getWrappedKey() {
        return wrappedKey;
    }
}
