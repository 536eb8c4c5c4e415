/*
 * Encrypts and decrypts vault payloads and calendar sync records with AES-GCM, storing nonce,
 * ciphertext, tag and a SHA-256 content hash as Base64 strings. A new vault gets a random 32-byte
 * key that encrypts its data, and that key is itself encrypted under a key derived from the
 * password by PBKDF2 and stored as a password wrapping. Opening by password therefore first
 * unwraps the key and then decrypts the payload. Callers that already hold the Base64 vault key
 * can open, re-encrypt or handle calendar records with it directly. Vault payloads use format
 * version 1 with the vault id as associated data. Calendar records use version 2 with an
 * associated string that binds record type and id.
 */
package de.teltedex.caldavmail.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschlüsselungsfunktionen für den MOrga-Cloud-Tresor.
 */
public final class MorgaVaultCrypto {
    /**
     * Length of the vault key and of every password-derived key; derive, unwrap and each method
     * taking a Base64 key enforce it, so only 256-bit AES keys reach the cipher.
     */
    private static final int KEY_BYTES = 32;
    /**
     * GCM nonce length; crypt rejects any other length, including nonces read back from stored
     * data.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * Used both as the 128-bit GCM tag parameter and to split the tag off the end of the Cipher
     * output.
     */
    private static final int TAG_BYTES = 16;
    /**
     * Iteration count written into new wrappings; unwrapping uses the count stored in each
     * wrapping instead.
     */
    private static final int KDF_ITERATIONS = 310_000;
    /**
     * Label stored in wrappings and compared on unwrap; derive passes the JCA algorithm name
     * separately.
     */
    private static final String KDF_ALGORITHM = "PBKDF2-HMAC-SHA256";
    /**
     * Label stored in cipher data and wrappings; decrypt and unwrap refuse entries carrying any
     * other label.
     */
    private static final String CIPHER_ALGORITHM = "AES-256-GCM";
    /**
     * One shared generator for vault keys, salts and nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private MorgaVaultCrypto() {
    }

    /**
     * Returns the payload encrypted as format version 1, a single password wrapping of the key,
     * the Base64 vault key and the plaintext hash, so the caller can keep the key and later use
     * openWithKey or encryptWithKey without the password.
     */
    public static MorgaPreparedVaultData create(
            String data,
            String password
    ) throws GeneralSecurityException {
        // Runs first, so a missing password throws IllegalArgumentException before any random
        // values are generated.
        requirePassword(password);
        String vaultId = UUID.randomUUID().toString();
        byte[] vaultKey = random(KEY_BYTES);
        MorgaVaultCipherData cipher = encrypt(vaultId, data, vaultKey);

        // A fresh 16-byte salt per wrapping makes the same password yield a different key for each
        // vault.
        byte[] salt = random(16);
        byte[] passwordKey = derive(password, salt, KDF_ITERATIONS, KEY_BYTES);
        byte[] wrapNonce = random(NONCE_BYTES);
        // unwrapPasswordKey passes the same fixed string; any difference makes the GCM tag check
        // fail.
        String associatedData = "morga-vault-key-v1";
        // The result is the 32-byte key followed by the 16-byte tag, 48 bytes in all, stored as
        // one Base64 value, whereas payloads keep ciphertext and tag apart.
        byte[] wrappedKey = crypt(
                Cipher.ENCRYPT_MODE,
                passwordKey,
                wrapNonce,
                vaultKey,
                associatedData
        );
        // The wrapping gets its own random id, separate from the vault id, and records salt,
        // iteration count and key length, so unwrapping derives with the stored values rather than
        // the current constants.
        MorgaVaultKeyWrappingData wrapping = new MorgaVaultKeyWrappingData(
                UUID.randomUUID().toString(),
                "password",
                null,
                KDF_ALGORITHM,
                encode(salt),
                KDF_ITERATIONS,
                KEY_BYTES,
                CIPHER_ALGORITHM,
                encode(wrapNonce),
                encode(wrappedKey)
        );
        return new MorgaPreparedVaultData(
                cipher,
                wrapping,
                encode(vaultKey),
                plaintextHash(data)
        );
    }

    /**
     * Unwraps the Base64 vault key, then decrypts as format version 1 using the vault id held in
     * the cipher data as associated data.
     */
    public static MorgaOpenedVaultData openWithPassword(
            MorgaCloudVaultData vault,
            String password
    ) throws GeneralSecurityException {
        String vaultKey = unwrapPasswordKey(
                vault.getKeyWrappings(),
                password
        );
        String data = decrypt(vault.getCipher(), decode(vaultKey));
        return new MorgaOpenedVaultData(
                data,
                vaultKey,
                plaintextHash(data)
        );
    }

    /**
     * Tries the wrappings in list order and returns the first key that decrypts. An empty list, or
     * one where nothing fits, ends in GeneralSecurityException, while a null or empty password
     * throws IllegalArgumentException.
     */
    public static String unwrapPasswordKey(
            List<MorgaVaultKeyWrappingData> wrappings,
            String password
    ) throws GeneralSecurityException {
        requirePassword(password);
        for (MorgaVaultKeyWrappingData wrapping : wrappings) {
            // Entries of another type or with other algorithm labels are skipped without
            // attempting a derivation.
            if (!"password".equals(wrapping.getType())
                    || !KDF_ALGORITHM.equals(wrapping.getKdfAlgorithm())
                    || !CIPHER_ALGORITHM.equals(wrapping.getWrapAlgorithm())) {
                continue;
            }
            try {
                // derive rejects stored counts under 100,000 or lengths other than 32, and the
                // catch below turns that into a skip to the next entry.
                byte[] passwordKey = derive(
                        password,
                        decode(wrapping.getKdfSalt()),
                        wrapping.getKdfIterations(),
                        wrapping.getKdfKeyLength()
                );
                // With a wrong password the GCM tag check fails and Cipher throws, which the catch
                // turns into trying the next wrapping.
                byte[] vaultKey = crypt(
                        Cipher.DECRYPT_MODE,
                        passwordKey,
                        decode(wrapping.getWrapNonce()),
                        decode(wrapping.getWrappedKey()),
                        "morga-vault-key-v1"
                );
                // A wrapping that decrypts but yields a key of another length is passed over as
                // well.
                if (vaultKey.length == KEY_BYTES) {
                    return encode(vaultKey);
                }
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // Ein anderer Passwort-Schlüssel kann noch passen.
            }
        }
        throw new GeneralSecurityException(
                "Kein Passwort-Schlüssel konnte mit diesem Kennwort entsperrt werden."
        );
    }

    /**
     * Checks the locally kept key before decrypting as version 1; the key string is returned
     * unchanged in the result.
     */
    public static MorgaOpenedVaultData openWithKey(
            MorgaCloudVaultData vault,
            String vaultKey
    ) throws GeneralSecurityException {
        byte[] key = decode(vaultKey);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        String data = decrypt(vault.getCipher(), key);
        return new MorgaOpenedVaultData(
                data,
                vaultKey,
                plaintextHash(data)
        );
    }

    /**
     * Encrypts new data for an existing vault with a fresh nonce, format version 1 and vaultId as
     * associated data, so the open methods read it back only if the cipher data carries that same
     * id.
     */
    public static MorgaVaultCipherData encryptWithKey(
            String vaultId,
            String data,
            String vaultKey
    ) throws GeneralSecurityException {
        byte[] key = decode(vaultKey);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        return encrypt(vaultId, data, key);
    }

    /**
     * Always 44 Base64 characters; a null data throws NullPointerException.
     */
    public static String plaintextHash(String data) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return encode(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Verschlüsselt das Original eines Kalendereintrags.
     */
    public static MorgaVaultCipherData encryptCalendarOriginal(
            String href,
            String data,
            String vaultKey
    ) throws GeneralSecurityException {
        byte[] key = syncKey(vaultKey);
        // For href "/cal/a.ics" this gives "morga-sync-record-v2\ncalendar.event\n/cal/a.ics".
        String associatedData = calendarOriginalAad("calendar.event", href);
        // The href goes into the vault id field of the cipher data, which openCalendarOriginal
        // compares.
        return encrypt(href, data, key, 2, associatedData);
    }

    /**
     * Entschlüsselt das Original eines Kalendereintrags und prüft Record-Typ sowie ID
     * über die Zusatzdaten.
     */
    public static String openCalendarOriginal(
            String href,
            MorgaVaultCipherData cipher,
            String vaultKey
    ) throws GeneralSecurityException {
        // Built before the id comparison, so a null or invalid href fails with
        // GeneralSecurityException rather than a NullPointerException from equals.
        String associatedData = calendarOriginalAad("calendar.event", href);
        if (!href.equals(cipher.getVaultId())) {
            throw new GeneralSecurityException("Die Kalenderoriginal-ID stimmt nicht überein.");
        }
        // The record type is part of the associated data, so a calendar source record passed here
        // fails the tag check even with matching id and key.
        return decrypt(cipher, syncKey(vaultKey), 2, associatedData);
    }

    /**
     * Malformed Base64 also ends in GeneralSecurityException through decode.
     */
    private static byte[] syncKey(String encoded) throws GeneralSecurityException {
        byte[] key = decode(encoded);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        return key;
    }

    /** Verschlüsselt eine Kalenderquelle mit dem lokalen Tresorschlüssel. */
    public static MorgaVaultCipherData encryptCalendarSource(
            String calendarId,
            String data,
            String vaultKey
    ) throws GeneralSecurityException {
        // Uses record type "calendar.source", so source and event records under one key cannot be
        // opened as each other.
        return encrypt(
                calendarId,
                data,
                syncKey(vaultKey),
                2,
                calendarOriginalAad("calendar.source", calendarId)
        );
    }

    /** Entschlüsselt eine Kalenderquelle und prüft Record-Typ sowie ID. */
    public static String openCalendarSource(
            String calendarId,
            MorgaVaultCipherData cipher,
            String vaultKey
    ) throws GeneralSecurityException {
        // As in openCalendarOriginal, validating the id comes before comparing it with the stored
        // id.
        String associatedData = calendarOriginalAad("calendar.source", calendarId);
        if (!calendarId.equals(cipher.getVaultId())) {
            throw new GeneralSecurityException("Die Kalenderquellen-ID stimmt nicht überein.");
        }
        return decrypt(
                cipher,
                syncKey(vaultKey),
                2,
                associatedData
        );
    }

    /**
     * Rejects null, blank, over-200-character and CR- or LF-containing ids; newlines separate the
     * parts of the result, so barring them keeps each type and id pair mapped to a distinct
     * string.
     */
    private static String calendarOriginalAad(
            String recordType,
            String href
    ) throws GeneralSecurityException {
        if (href == null || href.isBlank()
                || href.length() > 200
                || href.contains("\r")
                || href.contains("\n")) {
            throw new GeneralSecurityException("Die Kalenderoriginal-ID ist ungültig.");
        }
        return "morga-sync-record-v2\n" + recordType + '\n' + href;
    }

    private static MorgaVaultCipherData encrypt(
            String vaultId,
            String data,
            byte[] key
    ) throws GeneralSecurityException {
        // Version 1 binds the vault id as associated data, so cipher data relabelled with another
        // vault id fails to decrypt.
        return encrypt(vaultId, data, key, 1, vaultId);
    }

    private static MorgaVaultCipherData encrypt(
            String vaultId,
            String data,
            byte[] key,
            int formatVersion,
            String associatedData
    ) throws GeneralSecurityException {
        // A new random nonce on every call; callers never supply one, so no nonce is repeated on
        // purpose under a key.
        byte[] nonce = random(NONCE_BYTES);
        byte[] encrypted = crypt(
                Cipher.ENCRYPT_MODE,
                key,
                nonce,
                data.getBytes(StandardCharsets.UTF_8),
                associatedData
        );
        // GCM output is ciphertext with the tag appended; 10 bytes of UTF-8 data give 26 bytes,
        // split into 10 ciphertext and 16 tag bytes.
        byte[] ciphertext = Arrays.copyOf(
                encrypted,
                encrypted.length - TAG_BYTES
        );
        byte[] tag = Arrays.copyOfRange(
                encrypted,
                encrypted.length - TAG_BYTES,
                encrypted.length
        );
        // The content hash covers the split parts, matching the recomputation in decrypt.
        return new MorgaVaultCipherData(
                vaultId,
                formatVersion,
                CIPHER_ALGORITHM,
                encode(nonce),
                encode(ciphertext),
                encode(tag),
                contentHash(ciphertext, tag)
        );
    }

    private static String decrypt(
            MorgaVaultCipherData cipher,
            byte[] key
    ) throws GeneralSecurityException {
        return decrypt(cipher, key, 1, cipher.getVaultId());
    }

    private static String decrypt(
            MorgaVaultCipherData cipher,
            byte[] key,
            int expectedVersion,
            String associatedData
    ) throws GeneralSecurityException {
        // Version and label are checked before any decoding, so version 2 calendar records are
        // refused on vault paths and version 1 payloads on calendar paths.
        if (cipher.getFormatVersion() != expectedVersion
                || !CIPHER_ALGORITHM.equals(cipher.getCipherAlgorithm())) {
            throw new GeneralSecurityException("Der Tresor verwendet ein nicht unterstütztes Format.");
        }
        byte[] ciphertext = decode(cipher.getCipherText());
        byte[] tag = decode(cipher.getCipherTag());
        // Compared in constant time with a fresh hash over ciphertext and tag; a mismatch stops
        // before any decryption.
        byte[] expectedHash = decode(cipher.getContentHash());
        byte[] actualHash = decode(contentHash(ciphertext, tag));
        if (!MessageDigest.isEqual(expectedHash, actualHash)) {
            throw new GeneralSecurityException("Die Integritätsprüfung des Tresors ist fehlgeschlagen.");
        }
        // Rejoins ciphertext and tag in the order GCM decryption expects.
        byte[] encrypted = ByteBuffer.allocate(ciphertext.length + tag.length)
                .put(ciphertext)
                .put(tag)
                .array();
        // Throws if tag, key, nonce or associated data differ from encryption, so altered input
        // yields no plaintext.
        byte[] plaintext = crypt(
                Cipher.DECRYPT_MODE,
                key,
                decode(cipher.getCipherNonce()),
                encrypted,
                associatedData
        );
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * PBKDF2 with HMAC-SHA256 producing keyBytes * 8 bits, 256 for the only length allowed; the
     * checks also apply to parameters read from stored wrappings.
     */
    private static byte[] derive(
            String password,
            byte[] salt,
            int iterations,
            int keyBytes
    ) throws GeneralSecurityException {
        if (iterations < 100_000 || keyBytes != KEY_BYTES) {
            throw new GeneralSecurityException("Die Schlüsselableitungsparameter sind ungültig.");
        }
        PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(),
                salt,
                iterations,
                keyBytes * 8
        );
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            // In finally so the spec's copy of the password is wiped even when key generation
            // throws.
            spec.clearPassword();
        }
    }

    /**
     * One-shot AES-GCM: encrypt output carries the 16-byte tag at its end, and decrypt input must
     * carry it there too.
     */
    static byte[] crypt(
            int mode,
            byte[] key,
            byte[] nonce,
            byte[] input,
            String associatedData
    ) throws GeneralSecurityException {
        if (nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("Der AES-GCM-Nonce ist ungültig.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                mode,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BYTES * 8, nonce)
        );
        // GCM requires associated data before doFinal; it is authenticated but not encrypted.
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(input);
    }

    private static String contentHash(
            byte[] ciphertext,
            byte[] tag
    ) throws GeneralSecurityException {
        // Hashes ciphertext then tag, so a change in either alters the hash.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(ciphertext);
        digest.update(tag);
        return encode(digest.digest());
    }

    private static byte[] random(int size) {
        byte[] value = new byte[size];
        RANDOM.nextBytes(value);
        return value;
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Turns malformed Base64 into GeneralSecurityException so callers handle one exception type
     * for bad stored data.
     */
    private static byte[] decode(String value) throws GeneralSecurityException {
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Der Tresor enthält ungültige Base64-Daten.", error);
        }
    }

    /**
     * Throws IllegalArgumentException, not GeneralSecurityException, so handlers catching only the
     * latter won't see it.
     */
    private static void requirePassword(String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Das MOrga-Passwort fehlt.");
        }
    }
}
