/*
 * Immutable outcome of one service check, built only through the four factories: success or
 * failure, a detail text and, for CalDAV, the HTTP status.
 */
package de.teltedex.caldavmail.protocol;

/**
 * statusCode is the HTTP status of a CalDAV check and null for IMAP and SMTP.
 */
public final class ConnectionCheck {
    private final boolean success;
    private final String detail;
    /**
     * Boxed so that null can mean no status; the int overloads box their argument.
     */
    private final Integer statusCode;

    private ConnectionCheck(boolean success, String detail, Integer statusCode) {
        this.success = success;
        // A null detail is stored as "", so getDetail never returns null.
        this.detail = detail == null ? "" : detail;
        this.statusCode = statusCode;
    }

    public static ConnectionCheck success(String detail) {
        return new ConnectionCheck(true, detail, null);
    }

    public static ConnectionCheck success(String detail, int statusCode) {
        return new ConnectionCheck(true, detail, statusCode);
    }

    public static ConnectionCheck failure(String detail) {
        return new ConnectionCheck(false, detail, null);
    }

    public static ConnectionCheck failure(String detail, int statusCode) {
        return new ConnectionCheck(false, detail, statusCode);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDetail() {
        return detail;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
