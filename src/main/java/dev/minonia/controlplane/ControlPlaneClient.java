/*
 * Declares the full set of backend calls the client makes. Beyond the inherited sign-in calls, it
 * covers device registration, world and membership management, invitations, hosting sessions,
 * presence, signalling and relay issuance. Membership-changing calls carry a
 * SignedMembershipOperation and, where relevant, an expected revision. Session calls after acquire
 * take a session id plus fencing token.
 */
package dev.minonia.controlplane;

import com.google.gson.JsonElement;

import dev.minonia.core.model.DeviceRegistrationProof;
import dev.minonia.core.model.SignedMembershipOperation;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

public interface ControlPlaneClient extends BackendAuthenticationClient {
    BackendDtos.Account registerIdentity(String publicKey);

    BackendDtos.DeviceRegistration registerDevice(DeviceRegistrationProof proof);

    /**
     * Unlike registerDevice, it also takes a development account name alongside the proof.
     */
    BackendDtos.DeviceRegistration reauthenticateDevice(String developmentAccount, DeviceRegistrationProof proof);

    List<BackendDtos.Device> devices();

    void revokeDevice(UUID deviceId, SignedMembershipOperation operation);

    BackendDtos.World createWorld(UUID worldId, String name, String initialSnapshotId);

    List<BackendDtos.World> worlds();

    BackendDtos.World world(UUID worldId);

    List<BackendDtos.Member> members(UUID worldId);

    /**
     * Returns an InvitationGrant whose secret is the one accept takes.
     */
    BackendDtos.InvitationGrant invite(
            UUID worldId,
            UUID inviteeAccountId,
            long expectedMembershipRevision,
            Duration ttl,
            SignedMembershipOperation operation
    );

    List<BackendDtos.Invitation> invitations(String status);

    BackendDtos.Invitation accept(
            UUID invitationId,
            long expectedAuthorityRevision,
            String secret,
            SignedMembershipOperation operation
    );

    BackendDtos.Invitation reject(
            UUID invitationId,
            long expectedAuthorityRevision,
            SignedMembershipOperation operation
    );

    BackendDtos.Invitation revokeInvitation(
            UUID invitationId,
            long expectedAuthorityRevision,
            SignedMembershipOperation operation
    );

    BackendDtos.World removeMember(
            UUID worldId,
            UUID targetAccountId,
            long expectedMembershipRevision,
            SignedMembershipOperation operation
    );

    /**
     * The returned grant holds the fencing token that renew, activate, beginClose and publish
     * require.
     */
    BackendDtos.LeaseGrant acquire(
            UUID worldId,
            String baseSnapshotId,
            Duration leaseDuration,
            SignedMembershipOperation operation
    );

    BackendDtos.Session renew(UUID sessionId, String fencingToken, Duration extension);

    BackendDtos.Session activate(
            UUID sessionId,
            String fencingToken,
            JsonElement gameplayEndpoint
    );

    BackendDtos.Session beginClose(UUID sessionId, String fencingToken);

    /**
     * Names both the parent and the new snapshot id and returns the updated session.
     */
    BackendDtos.Session publish(
            UUID sessionId,
            String fencingToken,
            String parentSnapshotId,
            String newSnapshotId
    );

    BackendDtos.Session activeSession(UUID worldId);

    /**
     * Sends candidates and a replica snapshot id with a ttl and returns the resulting Presence;
     * offline takes only the world id.
     */
    BackendDtos.Presence heartbeat(
            UUID worldId,
            JsonElement candidates,
            String replicaSnapshotId,
            Duration ttl
    );

    List<BackendDtos.Presence> presence(UUID worldId);

    void offline(UUID worldId);

    /**
     * Addressed by session id, epoch and recipient device; pollSignals takes no world or session
     * argument.
     */
    BackendDtos.Signal sendSignal(
            UUID worldId,
            UUID sessionId,
            long sessionEpoch,
            UUID recipientDeviceId,
            String kind,
            JsonElement payload,
            Duration ttl
    );

    List<BackendDtos.Signal> pollSignals();

    /**
     * Names a peer device, a free-form purpose and the session epoch; the grant returns an
     * endpoint plus two RelayAuthorization values.
     */
    BackendDtos.RelayGrant issueRelay(
            UUID worldId,
            UUID peerDeviceId,
            String purpose,
            UUID sessionId,
            long sessionEpoch,
            Duration ttl
    );

    UUID accountId();

    UUID deviceId();
}
