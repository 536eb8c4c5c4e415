/*
 * Combines status, retryAfterMillis and body into one hash by multiplying by 31 at each step, with
 * a null body counting as 0.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class OAuthJsonTransport$Reply$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int status, long retryAfterMillis, Object body) {
        return ((status * 31) + Long.hashCode(retryAfterMillis)) * 31 + Objects.hashCode(body);
    }
}
