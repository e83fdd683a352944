/*
 * Declares backend sign-in calls: a named development login, and bootstrap-credential redemption
 * that throws UnsupportedOperationException unless an implementation overrides it.
 */
package dev.minonia.controlplane;

public interface BackendAuthenticationClient {
    BackendDtos.Login developmentLogin(String username);

    default BackendDtos.Login redeemLauncherBootstrap(char[] bootstrapCredential) {
        throw new UnsupportedOperationException("launcher bootstrap redemption is not implemented");
    }
}
