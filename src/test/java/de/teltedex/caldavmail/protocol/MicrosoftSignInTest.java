/*
 * Runs a device-code sign-in against a local login server with a clock the test moves by hand.
 * begin() gives the user code and the verification address, a poll before login.grant reports
 * WAITING, and a poll after it reports AUTHORIZED with the granted access token and a refresh
 * token.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;

import microsoft.login.MicrosoftLoginStandIn;
import okhttp3.HttpUrl;
import org.junit.Test;

/** M2: the Microsoft device-code sign-in waits until the user (the stand-in's grant) confirms. */
public class MicrosoftSignInTest {
    @Test
    public void deviceCodeSignInWaitsForTheUserAndThenYieldsTokens() throws Exception {
        // A one-element array lets the lambda given as the time source read each advance the test
        // makes; the clock starts at 0 ms.
        long[] clock = {0L};
        try (MicrosoftLoginStandIn login = new MicrosoftLoginStandIn()) {
            MicrosoftMailAuthorization authorization = new MicrosoftMailAuthorization(
                    "0f0e0d0c-0b0a-0908-0706-050403020100", HttpUrl.get(login.endpoint()), () -> clock[0]);
            MicrosoftMailAuthorization.DeviceCode code = authorization.begin();
            assertEquals("STAND-IN", code.userCode());
            assertEquals("https://microsoft.com/devicelogin", code.verificationUri().toString());
            clock[0] += 2_000L;
            // Nothing is granted yet, so the poll 2 s in must still be waiting.
            assertEquals(MicrosoftMailAuthorization.PollStatus.WAITING, authorization.poll(code).status());
            login.grant("access-1");
            // The grant comes before this advance, so the next poll, 7 s in, can see it.
            clock[0] += 5_000L;
            MicrosoftMailAuthorization.PollResult result = authorization.poll(code);
            assertEquals(MicrosoftMailAuthorization.PollStatus.AUTHORIZED, result.status());
            assertEquals("access-1", result.tokens().accessToken());
            assertEquals("stand-in-refresh", result.tokens().refreshToken());
        }
    }
}
