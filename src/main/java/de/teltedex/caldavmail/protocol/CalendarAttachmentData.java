/*
 * Holds one event attachment's file name, MIME type, declared size and Base64 payload as immutable
 * values, replacing any null string with an empty one.
 */
package de.teltedex.caldavmail.protocol;

/** File attached to a calendar event.
 *
 * The payload is kept Base64 encoded.
 */
public final class CalendarAttachmentData {
  private final String fileName;
  private final String mimeType;
  private final int size;
  private final String base64Data;
  public CalendarAttachmentData(String fileName, String mimeType, int size,
      String base64Data) {
    this.fileName = fileName == null ? "" : fileName;
    this.mimeType = mimeType == null ? "" : mimeType;
    // A negative size becomes 0; the size is not compared with the payload length here.
    this.size = Math.max(0, size);
    this.base64Data = base64Data != null ? base64Data : "";
  }
  public String getFileName() {
    return this.fileName;
  }
  public String getMimeType() {
    return this.mimeType;
  }
  public int getSize() {
    return this.size;
  }
  public String getBase64Data() {
    return this.base64Data;
  }
}
