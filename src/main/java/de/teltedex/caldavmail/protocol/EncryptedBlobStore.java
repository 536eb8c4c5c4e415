/*
 * Stores byte arrays as AES-GCM encrypted files named <name>.vault under a root directory and
 * returns them whole, up to a size limit, or as a decrypting stream. Each file holds a four-byte
 * marker, a 12-byte nonce and the ciphertext with its 16-byte tag; the normalized name is
 * authenticated as additional data, so a file copied under another name fails decryption. A write
 * goes to a .vault.tmp and is then swapped in through a .vault.bak, and write, read and open first
 * restore a lone .bak left by an interrupted swap. Reads refresh the modification time, which
 * trimToSize uses to evict the least recently used entries first.
 */
package de.teltedex.caldavmail.protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedBlobStore {
    private static final byte[] MAGIC = {'M', 'R', 'B', '1'};
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final File root;
    private final SecretKey key;

    public EncryptedBlobStore(File root, SecretKey key) {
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
     * The plaintext is copied and only the copy is zeroed after encryption, leaving the caller's
     * array untouched; null is stored as an empty entry. Initializing without parameters lets the
     * provider generate the IV, which is rejected unless it has the 12 bytes the read side
     * expects.
     */
    public synchronized void write(String name, byte[] value) throws Exception {
        String safeName = safeName(name);
        if (!root.exists() && !root.mkdirs() && !root.isDirectory()) {
            throw new Exception("Der verschlüsselte Ressourcenordner konnte nicht angelegt werden.");
        }
        byte[] plain = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
        byte[] nonce;
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            nonce = cipher.getIV();
            if (nonce == null || nonce.length != NONCE_LENGTH) {
                throw new Exception("Der Kryptografieanbieter hat keinen gültigen GCM-IV erzeugt.");
            }
            cipher.updateAAD(safeName.getBytes(StandardCharsets.UTF_8));
            encrypted = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        File target = new File(root, safeName + ".vault");
        File temporary = new File(root, safeName + ".vault.tmp");
        File backup = new File(root, safeName + ".vault.bak");
        // Restores an orphaned backup first; otherwise the backup deletion below would discard the
        // only surviving copy.
        recoverBackup(target, backup);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(MAGIC);
            output.write(nonce);
            output.write(encrypted);
            // Forces the temporary file to the device before the renames, so the file swapped in
            // is complete.
            output.getFD().sync();
        }
        if (backup.exists() && !backup.delete()) {
            throw new Exception("Eine alte Ressourcensicherung konnte nicht entfernt werden.");
        }
        // From here until the next rename, the old data exists only as .bak, where recoverBackup
        // finds it after an interruption; if the rename fails, the backup is moved back before
        // throwing.
        if (target.exists() && !target.renameTo(backup)) {
            throw new Exception("Die vorhandene Ressource konnte nicht gesichert werden.");
        }
        if (!temporary.renameTo(target)) {
            if (backup.exists()) {
                backup.renameTo(target);
            }
            throw new Exception("Die verschlüsselte Ressource konnte nicht atomar ersetzt werden.");
        }
        // A failed removal is ignored; the next write deletes the leftover .bak.
        if (backup.exists()) {
            backup.delete();
        }
    }

    public synchronized byte[] read(String name) throws Exception {
        // Subtracts the 4 + 12 + 16 = 32 bytes of overhead, so the stored limit computed below is
        // exactly Integer.MAX_VALUE.
        return read(name, Integer.MAX_VALUE - MAGIC.length - NONCE_LENGTH - (TAG_LENGTH_BITS / 8));
    }

    public synchronized byte[] read(String name, int maximumPlainBytes) throws Exception {
        if (maximumPlainBytes < 0) {
            throw new IllegalArgumentException("Ungültige Ressourcengröße.");
        }
        String safeName = safeName(name);
        File target = new File(root, safeName + ".vault");
        recoverBackup(target, new File(root, safeName + ".vault.bak"));
        if (!target.exists()) {
            return null;
        }
        // Computed as a long to avoid int overflow; a maximumPlainBytes of 1,000 allows a stored
        // file of 1,032 bytes.
        long maximumStoredBytes = (long) maximumPlainBytes
                + MAGIC.length + NONCE_LENGTH + (TAG_LENGTH_BITS / 8);
        // readAll checks the limit again while copying, which also catches a file that grows
        // between the two checks.
        if (target.length() > maximumStoredBytes) {
            throw new IOException("Die Render-Ressource ist zu groß.");
        }
        byte[] stored = readAll(target, maximumStoredBytes);
        // The length test runs first, so hasMagic never indexes past a short array; a file holding
        // only a marker and a nonce is rejected here.
        if (stored.length <= MAGIC.length + NONCE_LENGTH || !hasMagic(stored)) {
            throw new Exception("Die verschlüsselte Render-Ressource ist beschädigt.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(stored);
        ((Buffer) buffer).position(MAGIC.length);
        byte[] nonce = new byte[NONCE_LENGTH];
        buffer.get(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
        cipher.updateAAD(safeName.getBytes(StandardCharsets.UTF_8));
        // Decrypts straight from the backing array after the header without copying it; a wrong
        // key, a wrong name or an altered byte makes this throw.
        byte[] plain = cipher.doFinal(stored, buffer.position(), buffer.remaining());
        // Marks the entry as recently used for trimToSize.
        target.setLastModified(System.currentTimeMillis());
        return plain;
    }

    /**
     * Opens a stored vault entry as a stream without buffering its complete
     * plaintext.
     */
    public synchronized InputStream open(String name) throws Exception {
        String safeName = safeName(name);
        File target = new File(root, safeName + ".vault");
        recoverBackup(target, new File(root, safeName + ".vault.bak"));
        if (!target.exists()) {
            return null;
        }
        // The caller owns the returned stream and must close it, which also closes this file; on
        // any failure before returning, the file is closed here. No size limit applies, and the
        // cipher checks the tag while the stream is read rather than here.
        FileInputStream input = new FileInputStream(target);
        try {
            byte[] magic = new byte[MAGIC.length];
            readFully(input, magic);
            if (!hasMagic(magic)) {
                throw new Exception("Die verschlüsselte Render-Ressource ist beschädigt.");
            }
            byte[] nonce = new byte[NONCE_LENGTH];
            readFully(input, nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
            cipher.updateAAD(safeName.getBytes(StandardCharsets.UTF_8));
            target.setLastModified(System.currentTimeMillis());
            return new CipherInputStream(input, cipher);
        } catch (Exception error) {
            input.close();
            throw error;
        }
    }

    /**
     * Checks only for the .vault file and restores no backup.
     */
    public synchronized boolean exists(String name) {
        return new File(root, safeName(name) + ".vault").isFile();
    }

    public synchronized void delete(String name) throws Exception {
        File target = new File(root, safeName(name) + ".vault");
        if (target.exists() && !target.delete()) {
            throw new Exception("Die verschlüsselte Ressource konnte nicht gelöscht werden.");
        }
    }

    /**
     * Deletes .vault files from oldest modification time on until their total is at most
     * maximumBytes; .tmp and .bak files are not counted, and a failed delete leaves the total
     * unchanged. With 400, 300 and 500 bytes, oldest first, and a 700-byte limit, the total of
     * 1,200 drops to 800, then to 500, and the loop stops.
     */
    public synchronized void trimToSize(long maximumBytes) {
        if (maximumBytes < 0) {
            throw new IllegalArgumentException("Ungültige Cachegröße.");
        }
        File[] files = root.listFiles((directory, name) -> name.endsWith(".vault"));
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(file -> file.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (File file : files) {
            if (total <= maximumBytes) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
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

    /**
     * Enforces the limit while copying, so an oversized file is never fully buffered.
     */
    private static byte[] readAll(File file, long maximumBytes) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if ((long) output.size() + count > maximumBytes) {
                    throw new java.io.IOException("Die Render-Ressource ist zu groß.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * read may return fewer bytes than requested, so this loops until the array is full; reaching
     * end of stream first means the header is truncated.
     */
    private static void readFully(InputStream input, byte[] target) throws Exception {
        int offset = 0;
        while (offset < target.length) {
            int count = input.read(target, offset, target.length - offset);
            if (count < 0) {
                throw new Exception("Die verschlüsselte Render-Ressource ist unvollständig.");
            }
            offset += count;
        }
    }

    /**
     * Acts only when the target is gone and a backup remains, the state a write leaves if it stops
     * between its two renames.
     */
    private static void recoverBackup(File target, File backup) throws Exception {
        if (!target.exists() && backup.exists() && !backup.renameTo(target)) {
            throw new Exception("Die Render-Ressource konnte nach einer Unterbrechung nicht wiederhergestellt werden.");
        }
    }

    /**
     * Trims and lowercases the name, then accepts only 1 to 100 of a-z, 0-9, dot, underscore and
     * hyphen, which keeps path separators out; 'Logo.PNG ' becomes 'logo.png', so names that
     * differ only in case share one entry.
     */
    private static String safeName(String name) {
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9._-]{1,100}")) {
            throw new IllegalArgumentException("Ungültiger Ressourcenname.");
        }
        return value;
    }
}
