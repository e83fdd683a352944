/*
 * Chooses how the client signs in and performs that sign-in through a BackendAuthenticationClient.
 * fromEnvironment takes a non-blank launcher bootstrap token first. Without one, a development
 * profile falls back to a named test account and any other profile is refused with UNAUTHORIZED.
 * ArtificialTest can authenticate repeatedly and offers its account for refresh, while
 * LauncherBootstrap redeems its credential at most once.
 */
package dev.minonia.controlplane;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.CoreException;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public sealed interface BackendAuthenticationSource
        permits BackendAuthenticationSource.ArtificialTest,
        BackendAuthenticationSource.LauncherBootstrap {
    String LAUNCHER_TOKEN_ENVIRONMENT = "FILAMC_LAUNCHER_BOOTSTRAP_TOKEN";

    BackendDtos.Login authenticate(BackendAuthenticationClient backend);

    default Optional<String> developmentAccountForRefresh() {
        return Optional.empty();
    }

    static BackendAuthenticationSource fromEnvironment(Map<String, String> environment, String developmentAccount) {
        // Resolves the profile from system properties, the process environment and the built-in
        // build profile.
        return fromEnvironment(environment, developmentAccount, ClientEnvironment.current());
    }

    static BackendAuthenticationSource fromEnvironment(
            Map<String, String> environment,
            String developmentAccount,
            ClientEnvironment profile
    ) {
        Objects.requireNonNull(environment, "environment");
        String launcherBootstrap = environment.get(LAUNCHER_TOKEN_ENVIRONMENT);
        // A blank token counts as absent, so control falls through to the profile check instead of
        // redeeming it.
        if (launcherBootstrap != null && !launcherBootstrap.isBlank()) {
            return new LauncherBootstrap(launcherBootstrap.toCharArray());
        }
        if (!profile.development()) {
            throw new CoreException(CoreErrorCode.UNAUTHORIZED, "Sign in through the matching FilaMC launcher");
        }
        return new BackendAuthenticationSource.ArtificialTest(developmentAccount);
    }

    /**
     * The compact constructor rejects a null or blank account, so the development path fails here
     * when no account was supplied.
     */
    record ArtificialTest(String account) implements BackendAuthenticationSource {
        public ArtificialTest {
            if (account == null || account.isBlank()) {
                throw new IllegalArgumentException("development account is required");
            }
        }

        @Override
        public BackendDtos.Login authenticate(BackendAuthenticationClient backend) {
            return backend.developmentLogin(account);
        }

        @Override
        public Optional<String> developmentAccountForRefresh() {
            return Optional.of(account);
        }
    }

    final class LauncherBootstrap implements BackendAuthenticationSource {
        private char[] credential;

        LauncherBootstrap(char[] credential) {
            this.credential = Objects.requireNonNull(credential, "bootstrapToken");
        }

        // The credential is single-use: it is detached before redemption and wiped afterwards.
        @Override
        public synchronized BackendDtos.Login authenticate(BackendAuthenticationClient backend) {
            if (credential == null) {
                throw new CoreException(CoreErrorCode.UNAUTHORIZED, "Launcher bootstrap credential was already consumed");
            }
            // The field is cleared before the backend call, so a redemption that throws still
            // leaves the source consumed and a retry fails with UNAUTHORIZED.
            char[] credentialToRedeem = credential;
            credential = null;
            try {
                return backend.redeemLauncherBootstrap(credentialToRedeem);
            } finally {
                Arrays.fill(credentialToRedeem, '\0');
            }
        }

        /**
         * Shares the instance lock with authenticate, so it waits for any redemption in progress
         * before answering.
         */
        synchronized boolean consumed() {
            return credential == null;
        }
    }
}
