// Stand-in for the Shared World Core sidecar, written for this project (not the real product).
// Ed25519 keys from the JDK; an identity's id is derived from its public key, so an expected id
// pins the key.
package standin.core;

import dev.minonia.core.CoreErrorCode;
import dev.minonia.core.model.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

final class Keys {
    private Keys() {
    }

    /** The first 32 hex digits of SHA-256 over the X.509 encoding of the public key. */
    static String idOf(String publicKey) {
        try {
            return Wire.sha256(Base64.getDecoder().decode(publicKey)).substring(0, 32);
        } catch (RuntimeException exception) {
            throw Wire.fail(CoreErrorCode.PEER_AUTHENTICATION_FAILED, "Public key is not valid base64");
        }
    }

    /** True when the identity's id really is the one derived from its key. */
    static boolean bound(DeviceIdentity identity) {
        try {
            return identity != null && identity.publicKey() != null
                    && idOf(identity.publicKey()).equals(identity.deviceId());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    static boolean verify(String publicKey, String message, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | RuntimeException exception) {
            return false;
        }
    }

    /** What an account key signs to vouch for a device. */
    static String deviceProof(String userId, DeviceIdentity device, String deviceName, String nonce) {
        return String.join("\n", "sharedworld-device-registration", userId, device.deviceId(), device.publicKey(),
                String.valueOf(deviceName), nonce);
    }

    /** What an account key signs for a membership operation. */
    static String membership(String operation, String worldId, String subject, String userId, String nonce) {
        return String.join("\n", "sharedworld-membership", operation, worldId, subject, userId, nonce);
    }

    /** A persistent key pair: the device key, the account key or the coordinator's key. */
    record Identity(int schemaVersion, String id, String publicKey, String privateKey, String createdAt,
                    String displayName) {
        static Identity create(String displayName) {
            try {
                KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
                String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
                return new Identity(1, idOf(publicKey), publicKey,
                        Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()), Wire.now(), displayName);
            } catch (GeneralSecurityException exception) {
                throw Wire.fail(CoreErrorCode.INTERNAL, "Ed25519 is unavailable: " + exception.getMessage());
            }
        }

        static Identity loadOrCreate(Path file) {
            Identity identity = Wire.readFile(file, Identity.class);
            if (identity == null) {
                identity = create(null);
                Wire.writeFile(file, identity);
            } else if (!idOf(identity.publicKey()).equals(identity.id())) {
                throw Wire.fail(CoreErrorCode.IDENTITY_CORRUPTION, "Identity in " + file + " does not match its key");
            }
            return identity;
        }

        DeviceIdentity device() {
            return new DeviceIdentity(1, id, publicKey, createdAt);
        }

        String sign(String message) {
            try {
                Signature signer = Signature.getInstance("Ed25519");
                signer.initSign(KeyFactory.getInstance("Ed25519")
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
                signer.update(message.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(signer.sign());
            } catch (GeneralSecurityException | RuntimeException exception) {
                throw Wire.fail(CoreErrorCode.IDENTITY_CORRUPTION, "Cannot sign with " + id + ": " + exception.getMessage());
            }
        }
    }
}
