package de.teltedex.caldavmail.protocol;

/**
 * An image the HTML refers to as https://mail.invalid/_morga_image/{key}; the key is the SHA-256
 * of the bytes in hex, so equal images share one entry.
 */
public final class InlineResource {
    private final String key;
    private final String mimeType;
    private final byte[] bytes;

    public InlineResource(String key, String mimeType, byte[] bytes) {
        this.key = key;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    public String getKey() {
        return key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public long getSize() {
        return bytes.length;
    }
}
