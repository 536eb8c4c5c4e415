/*
 * Stores strings as UTF-8 encrypted with AES-GCM in <name>.vault files under a root directory,
 * using the same file layout, name authentication and .tmp/.bak swap as the blob store but its own
 * four-byte marker. read restores an interrupted swap, checks the marker and returns the decrypted
 * text, or null when no entry exists. Files are read whole, with no size limit.
 */
package de.teltedex.caldavmail.protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedTextStore {
    private static final byte[] MAGIC = {'C', 'D', 'M', '1'};
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final File root;
    private final SecretKey key;

    public EncryptedTextStore(File root, SecretKey key) {
        if (root == null) {
            throw new IllegalArgumentException("Speicherpfad fehlt.");
        }
        if (key == null) {
            throw new IllegalArgumentException("Speicherschlüssel fehlt.");
        }
        this.root = root;
        this.key = key;
    }

    /**
     * The encoded plaintext bytes are zeroed after encryption, though the caller's String remains.
     * Null is stored as the empty string, so it reads back as "" rather than null.
     */
    public synchronized void write(String name, String value) throws Exception {
        String safeName = safeName(name);
        if (!root.exists() && !root.mkdirs() && !root.isDirectory()) {
            throw new Exception("Der verschlüsselte Speicherordner konnte nicht angelegt werden.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] nonce = cipher.getIV();
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new Exception("Der Kryptografieanbieter hat keinen gültigen GCM-IV erzeugt.");
        }
        cipher.updateAAD(safeName.getBytes(StandardCharsets.UTF_8));
        byte[] plain = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        // The whole file image is assembled in memory and written in one call before the sync.
        ByteArrayOutputStream output =
                new ByteArrayOutputStream(MAGIC.length + nonce.length + encrypted.length);
        output.write(MAGIC);
        output.write(nonce);
        output.write(encrypted);
        File target = new File(root, safeName + ".vault");
        File temporary = new File(root, safeName + ".vault.tmp");
        File backup = new File(root, safeName + ".vault.bak");
        // Same swap as the blob write: a lone backup is restored first, the old file becomes .bak,
        // the temporary file takes its place, and the backup is moved back if that rename fails.
        recoverBackup(target, backup);
        try (FileOutputStream file = new FileOutputStream(temporary)) {
            file.write(output.toByteArray());
            file.getFD().sync();
        }
        if (backup.exists() && !backup.delete()) {
            throw new Exception("Eine alte Sicherungsdatei konnte nicht entfernt werden.");
        }
        if (target.exists() && !target.renameTo(backup)) {
            throw new Exception("Der vorhandene verschlüsselte Speicher konnte nicht gesichert werden.");
        }
        if (!temporary.renameTo(target)) {
            if (backup.exists()) {
                backup.renameTo(target);
            }
            throw new Exception("Der verschlüsselte Speicher konnte nicht atomar ersetzt werden.");
        }
        if (backup.exists()) {
            backup.delete();
        }
    }

    public synchronized String read(String name) throws Exception {
        String safeName = safeName(name);
        File target = new File(root, safeName + ".vault");
        recoverBackup(target, new File(root, safeName + ".vault.bak"));
        if (!target.exists()) {
            return null;
        }
        byte[] stored = readAll(target);
        // The length is tested before hasMagic, so a short file cannot cause an index error.
        if (stored.length <= MAGIC.length + NONCE_LENGTH || !hasMagic(stored)) {
            throw new Exception("Der verschlüsselte Speicher ist beschädigt oder hat ein unbekanntes Format.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(stored);
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        byte[] nonce = new byte[NONCE_LENGTH];
        buffer.get(nonce);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
        cipher.updateAAD(safeName.getBytes(StandardCharsets.UTF_8));
        // Throws if the key, the name used as additional data or any stored byte differs from what
        // the write used.
        byte[] plain = cipher.doFinal(encrypted);
        try {
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            // Zeroes the decrypted bytes once the String has been built.
            Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized void delete(String name) throws Exception {
        File target = new File(root, safeName(name) + ".vault");
        File backup = new File(root, safeName(name) + ".vault.bak");
        // The backup is deleted first, so a later read cannot restore the entry from it; a file
        // that is already absent is not an error.
        if ((backup.exists() && !backup.delete()) || (target.exists() && !target.delete())) {
            throw new Exception("Der verschlüsselte Speicher konnte nicht gelöscht werden.");
        }
    }

    private static boolean hasMagic(byte[] value) {
        for (int index = 0; index < MAGIC.length; index++) {
            if (value[index] != MAGIC[index]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readAll(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static void recoverBackup(File target, File backup) throws Exception {
        if (!target.exists() && backup.exists() && !backup.renameTo(target)) {
            throw new Exception("Der verschlüsselte Speicher konnte nach einer Unterbrechung nicht wiederhergestellt werden.");
        }
    }

    /**
     * The same name rule as the blob store: trimmed, lowercased, 1 to 100 of a-z, 0-9, dot,
     * underscore and hyphen.
     */
    private static String safeName(String name) {
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9._-]{1,100}")) {
            throw new IllegalArgumentException("Ungültiger Speichername.");
        }
        return value;
    }
}
