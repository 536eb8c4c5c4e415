package de.teltedex.caldavmail.domain

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import de.teltedex.caldavmail.protocol.EncryptedBlobStore
import de.teltedex.caldavmail.protocol.EncryptedTextStore
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Holds the application context for code that runs outside an Activity (workers, receivers,
 * stores) and the encrypted stores built on it. Both stores share one AES key kept in the Android
 * Keystore, so the files alone never decrypt.
 */
object AndroidStorageEnvironment {
    /**
     * Set by initializeSecureStorage; null before that, which callers take as "no platform yet".
     */
    @Volatile
    var context: Context? = null

    private val textStore by lazy {
        EncryptedTextStore(File(applicationContext().noBackupFilesDir, "morga-secure"), masterKey())
    }

    private val blobStore by lazy {
        EncryptedBlobStore(File(applicationContext().noBackupFilesDir, "morga-rendered"), masterKey())
    }

    fun applicationContext(): Context =
        checkNotNull(context) { "Der sichere Speicher ist noch nicht eingerichtet." }

    fun store(): EncryptedTextStore = textStore

    fun renderStore(): EncryptedBlobStore = blobStore

    /**
     * Writes an image in the layout PersistentRenderedResources.openImage reads: one length byte,
     * the ASCII MIME type, then the bytes. Keys are content hashes, so an existing image is kept.
     */
    fun saveRenderImage(key: String, mimeType: String, bytes: ByteArray) {
        val name = "img-v2-$key"
        if (blobStore.exists(name)) return
        val mime = mimeType.toByteArray(Charsets.US_ASCII)
        require(mime.size in 1..255) { "Ungültiger Bildtyp." }
        blobStore.write(name, byteArrayOf(mime.size.toByte()) + mime + bytes)
    }

    /**
     * Loads the key from the Android Keystore, creating it on first use.
     */
    @Synchronized
    private fun masterKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }
}
