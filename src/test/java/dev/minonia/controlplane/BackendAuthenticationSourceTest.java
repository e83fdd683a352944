/*
 * Tests BackendAuthenticationSource.fromEnvironment against a fake backend that records every
 * call. The first test checks that a launcher token from the environment is redeemed exactly once,
 * whether or not redemption succeeds, and that the char array handed to the backend is zeroed
 * afterwards. The second checks what happens without a non-blank token. Only the development
 * profile then falls back to signing in with the given account name, and it may do so repeatedly.
 * Staging and production refuse as soon as the source is built.
 */
package dev.minonia.controlplane;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Which credential signs the client in, and that a launcher credential is redeemed only once. */
class BackendAuthenticationSourceTest {
    /**
     * Name of the environment variable that fromEnvironment reads the launcher token from.
     */
    private static final String TOKEN = BackendAuthenticationSource.LAUNCHER_TOKEN_ENVIRONMENT;

    /** A backend that records each sign-in and can be told to refuse the launcher redemption. */
    private static final class RecordingBackend implements BackendAuthenticationClient {
        /**
         * Each sign-in as text, in call order, so the tests can assert exactly which calls reached
         * the backend.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Keeps the very array passed in, not a copy, so later assertions see whether the source
         * wiped it.
         */
        final List<char[]> redeemed = new ArrayList<>();
        boolean refuse;

        @Override
        public BackendDtos.Login developmentLogin(String username) {
            calls.add("dev " + username);
            return new BackendDtos.Login("dev-token", "Bearer", null, null, username, null);
        }

        @Override
        public BackendDtos.Login redeemLauncherBootstrap(char[] credential) {
            // The credential is read into the log here, before the source zeroes the array.
            calls.add("redeem " + new String(credential));
            redeemed.add(credential);
            if (refuse) {
                throw new CoreException(CoreErrorCode.UNAUTHORIZED, "launcher token refused");
            }
            return new BackendDtos.Login("launcher-token", "Bearer", null, null, "alice", null);
        }
    }

    /**
     * A second authenticate on a spent source must fail with UNAUTHORIZED; the exception is
     * returned so callers can also check its message.
     */
    private static CoreException consumedFailure(BackendAuthenticationSource source, RecordingBackend backend) {
        CoreException again = assertThrows(CoreException.class, () -> source.authenticate(backend));
        assertEquals(CoreErrorCode.UNAUTHORIZED, again.code());
        return again;
    }

    @Test
    void aLauncherTokenIsRedeemedOnceThenWipedEvenWhenRedemptionFails() {
        RecordingBackend backend = new RecordingBackend();
        var source = assertInstanceOf(BackendAuthenticationSource.LauncherBootstrap.class,
                BackendAuthenticationSource.fromEnvironment(Map.of(TOKEN, "launch-secret"), "bob", ClientEnvironment.DEVELOPMENT));

        assertEquals("launcher-token", source.authenticate(backend).accessToken());
        assertTrue(source.consumed());
        // launch-secret has 13 characters, so the wiped array must be 13 zero chars.
        assertArrayEquals(new char[13], backend.redeemed.getFirst(), "the redeemed credential is zeroed");
        assertTrue(consumedFailure(source, backend).getMessage().contains("already consumed"));
        // A launcher source has no development account to fall back on for refresh.
        assertEquals(Optional.empty(), source.developmentAccountForRefresh());

        backend.refuse = true;
        var refused = BackendAuthenticationSource.fromEnvironment(Map.of(TOKEN, "other-secret"), "bob", ClientEnvironment.PRODUCTION);
        assertEquals("launcher token refused",
                assertThrows(CoreException.class, () -> refused.authenticate(backend)).getMessage());
        // other-secret has 12 characters; the array is wiped even though the redemption threw.
        assertArrayEquals(new char[12], backend.redeemed.getLast());
        assertTrue(consumedFailure(refused, backend).getMessage().contains("already consumed"));

        // The spent sources never reach the backend again, so only the two redemptions are
        // recorded.
        assertEquals(List.of("redeem launch-secret", "redeem other-secret"), backend.calls);
    }

    @Test
    void withoutALauncherTokenOnlyTheDevelopmentProfileSignsInWithItsTestAccount() {
        RecordingBackend backend = new RecordingBackend();
        // An absent token and a whitespace-only token are treated alike.
        for (Map<String, String> environment : List.of(Map.<String, String>of(), Map.of(TOKEN, "  "))) {
            BackendAuthenticationSource source =
                    BackendAuthenticationSource.fromEnvironment(environment, "bob", ClientEnvironment.DEVELOPMENT);
            assertEquals("bob", source.authenticate(backend).username());
            assertEquals("bob", source.authenticate(backend).username(), "the test account may sign in again");
            assertEquals(Optional.of("bob"), source.developmentAccountForRefresh());

            for (ClientEnvironment profile : List.of(ClientEnvironment.STAGING, ClientEnvironment.PRODUCTION)) {
                CoreException refused = assertThrows(CoreException.class,
                        () -> BackendAuthenticationSource.fromEnvironment(environment, "bob", profile));
                assertEquals(CoreErrorCode.UNAUTHORIZED, refused.code());
            }
        }
        // Two sign-ins for each of the two environments; the refused profiles add no calls because
        // they fail inside fromEnvironment.
        assertEquals(List.of("dev bob", "dev bob", "dev bob", "dev bob"), backend.calls);

        // A blank account name is rejected even under the development profile.
        assertThrows(IllegalArgumentException.class,
                () -> BackendAuthenticationSource.fromEnvironment(Map.of(), " ", ClientEnvironment.DEVELOPMENT));
        // This build's own profile is development.
        assertEquals(Optional.of("carol"),
                BackendAuthenticationSource.fromEnvironment(Map.of(), "carol").developmentAccountForRefresh());
    }
}
