/*
 * Holds one signed-in session as an immutable value. The constructor stores its nine arguments
 * unchanged and each getter returns the stored field. Nothing is validated, so null strings or
 * zero expiry times reach callers exactly as they were passed in.
 */
package de.teltedex.caldavmail.protocol;

/** A signed-in cloud session; refresh answers carry the same fields. */
public final class MorgaCloudSessionData {
    private final String userId;
    private final String email;
    private final String displayName;
    private final String deviceId;
    private final String accessToken;
    private final String refreshToken;
    /**
     * Access and refresh expiries are separate longs, so a caller can tell an access token that
     * only needs refreshing from a refresh token that has itself lapsed.
     */
    private final long accessExpiresAtEpochMillis;
    private final long refreshExpiresAtEpochMillis;
    private final String accountPlan;

    /**
     * Arguments are assigned by position with no checks. accessToken and refreshToken are
     * neighbouring String parameters, so swapping them at a call site still compiles.
     */
    public MorgaCloudSessionData(String userId, String email, String displayName, String deviceId, String accessToken, String refreshToken, long accessExpiresAtEpochMillis, long refreshExpiresAtEpochMillis, String accountPlan) {
        this.userId = userId;
        this.email = email;
        this.displayName = displayName;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessExpiresAtEpochMillis = accessExpiresAtEpochMillis;
        this.refreshExpiresAtEpochMillis = refreshExpiresAtEpochMillis;
        this.accountPlan = accountPlan;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getAccessExpiresAtEpochMillis() {
        return accessExpiresAtEpochMillis;
    }

    public long getRefreshExpiresAtEpochMillis() {
        return refreshExpiresAtEpochMillis;
    }

    public String getAccountPlan() {
        return accountPlan;
    }
}
