/*
 * Holds the plain record shapes exchanged with the control-plane backend and returned by the
 * client's higher-level operations. Timestamps stay strings and some payloads stay raw Gson
 * JsonElement trees, so no date parsing or payload schema is applied here. The private constructor
 * keeps the holder from being instantiated.
 */
package dev.minonia.controlplane;

import com.google.gson.JsonElement;

import dev.minonia.core.model.DeviceIdentity;
import dev.minonia.core.model.RelayAuthorization;
import dev.minonia.core.model.SynchronizationResult;
import dev.minonia.core.model.TransportMode;
import dev.minonia.core.model.TransportSelection;

import java.util.UUID;

public final class BackendDtos {
    private BackendDtos() {
    }

    /**
     * Also nested in DeviceRegistration and, once for the account and once for the device, in
     * Bootstrap.
     */
    public record Login(
            String accessToken,
            String tokenType,
            String expiresAt,
            UUID accountId,
            String username,
            UUID deviceId
    ) {
    }

    /**
     * identityKeyVersion is boxed, so unlike Device.keyVersion it can be null.
     */
    public record Account(
            UUID accountId,
            String username,
            String displayName,
            String status,
            String identityUserId,
            String identityPublicKey,
            Integer identityKeyVersion,
            String createdAt
    ) {
    }

    public record Device(
            UUID deviceId,
            UUID accountId,
            String sharedworldDeviceId,
            String publicKey,
            String name,
            int keyVersion,
            String createdAt,
            String lastSeenAt,
            String revokedAt
    ) {
    }

    public record DeviceRegistration(Device device, Login authentication) {
    }

    /**
     * membershipRevision is a long like the expectedMembershipRevision argument that invite and
     * removeMember take.
     */
    public record World(
            UUID worldId,
            UUID ownerAccountId,
            String name,
            String canonicalSnapshotId,
            long membershipRevision,
            long worldKeyEpoch,
            long sessionEpoch,
            int protocolVersion,
            String createdAt,
            String updatedAt,
            String myRole
    ) {
    }

    public record Member(UUID accountId, String username, String displayName, String role, String joinedAt) {
    }

    /**
     * authorityRevision is a long like the expectedAuthorityRevision argument of accept, reject
     * and revokeInvitation.
     */
    public record Invitation(
            UUID invitationId,
            UUID worldId,
            String worldName,
            UUID inviterAccountId,
            String inviterUsername,
            UUID inviteeAccountId,
            String inviteeUsername,
            long authorityRevision,
            String status,
            String createdAt,
            String expiresAt,
            String resolvedAt
    ) {
    }

    /**
     * Invitation has no secret field, so the secret that accept takes is available only from this
     * grant.
     */
    public record InvitationGrant(Invitation invitation, String secret) {
    }

    /**
     * gameplayEndpoint stays raw JSON, matching the JsonElement that activate supplies.
     */
    public record Session(
            UUID sessionId,
            UUID worldId,
            UUID hostDeviceId,
            long epoch,
            String startingSnapshotId,
            String candidateSnapshotId,
            String status,
            JsonElement gameplayEndpoint,
            String createdAt,
            String leaseExpiresAt,
            String closedAt
    ) {
    }

    /**
     * Pairs the acquired session with its fencing token; Session itself does not carry the token.
     */
    public record LeaseGrant(Session session, String fencingToken) {
    }

    public record Presence(
            UUID worldId,
            UUID deviceId,
            UUID accountId,
            String username,
            String sharedworldDeviceId,
            String publicKey,
            JsonElement candidates,
            String replicaSnapshotId,
            String lastHeartbeatAt,
            String expiresAt
    ) {
    }

    /**
     * payload stays raw JSON, with no schema tied to kind in this record.
     */
    public record Signal(
            UUID messageId,
            UUID worldId,
            UUID sessionId,
            long sessionEpoch,
            UUID senderDeviceId,
            UUID recipientDeviceId,
            String kind,
            JsonElement payload,
            String createdAt,
            String expiresAt
    ) {
    }

    public record RelayGrant(
            String endpoint,
            RelayAuthorization requester,
            RelayAuthorization peer
    ) {
    }

    /**
     * Bundles two Login results, one for the account and one for the device, with the matching
     * account, device and local DeviceIdentity.
     */
    public record Bootstrap(
            Login accountAuthentication,
            Login deviceAuthentication,
            Account account,
            Device device,
            DeviceIdentity localIdentity
    ) {
    }

    public record HostedWorld(World world, Session session, String fencingToken, String peerAddress, int peerPort) {
    }

    public record JoinedReplica(
            World world,
            Presence source,
            SynchronizationResult synchronization,
            TransportSelection transport
    ) {
    }

    public record ConnectionDiagnostics(
            String state,
            TransportMode transport,
            boolean relay,
            String remoteDeviceId,
            UUID worldId,
            UUID sessionId,
            long epoch,
            String lastError
    ) {
    }

}
