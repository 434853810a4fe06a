/*
 * Tests device key selection and TLS credential creation over a software key in a temporary
 * folder. `selector` combines the selection store, a flag allowing fresh provisioning, and a
 * factory for the software key. The first select records kind and fingerprint as an anchor, and
 * later selects must find a key matching it. The TLS test uses `TestPki` to check that a
 * credential needs a chain for the same key, anchored by the given CA, carrying client-auth usage
 * and still in date, and that its trust manager accepts only servers from that CA.
 */
package com.zaltania.remoteassist.identity

import com.zaltania.remoteassist.TestPki
import com.zaltania.remoteassist.agent.AgentRuntime
import com.zaltania.remoteassist.agent.AgentState
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like every test: a plain JVM test that touches android.os.Build breaks the sandboxes after it.
@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy because `folder.root` can be used only after the rule has created the folder.
     */
    private val keyFile by lazy { File(folder.root, "device.key") }
    private val store by lazy { KeyProviderSelectionStore(File(folder.root, "selection.json")) }

    private fun selector(freshProvisioningAllowed: Boolean = true) =
        DeviceKeyProviderSelector(store, { freshProvisioningAllowed }) { SoftwareKeyProvider(keyFile) }

    @Test
    fun firstSelectAnchorsASoftwareKeyThatLaterSelectsReuse() {
        // With an empty store, the first select provisions a key and writes the anchor.
        val identity = selector().select().identity()
        assertEquals(DeviceKeyProviderSelection(DeviceKeyProviderKind.SOFTWARE, identity.fingerprint), store.read())
        assertEquals(fingerprintOf(identity.publicKeySpki), identity.fingerprint)
        // Once anchored, select reuses the stored key even when fresh provisioning is not allowed.
        assertEquals(identity.fingerprint, selector(freshProvisioningAllowed = false).select().identity().fingerprint)
    }

    @Test
    fun missingReplacedOrForeignAnchorsAreIdentityErrors() {
        selector().select()
        // With the key file gone, select refuses instead of making a new key. A new key created at
        // the same path has a different fingerprint and is refused too, and `start` ends in
        // `IdentityError`.
        keyFile.delete()
        assertThrows(PersistedDeviceIdentityException::class.java) { selector().select() }
        assertTrue(SoftwareKeyProvider(keyFile).selfTest(DeviceKeyMaterialPolicy.CREATE_IF_ABSENT).success)
        assertThrows(PersistedDeviceIdentityException::class.java) { selector().select() }
        val runtime = AgentRuntime(selector())
        assertTrue(runBlocking { runtime.start() }.isFailure)
        assertTrue(runtime.state.value is AgentState.IdentityError)

        // Without a selection file, select fails when provisioning is not allowed and anchors the
        // existing key when it is. The same fingerprint recorded under another kind is refused.
        File(folder.root, "selection.json").delete()
        assertThrows(PersistedDeviceIdentityException::class.java) { selector(freshProvisioningAllowed = false).select() }
        val anchor = selector().select().identity().fingerprint
        File(folder.root, "selection.json").writeText(
            """{"kind":"android-keystore-v1","fingerprint":"$anchor"}""",
        )
        assertThrows(PersistedDeviceIdentityException::class.java) { selector().select() }
    }

    @Test
    fun tlsCredentialNeedsTheKeysChainAnchoredByTheBrokerCaForClientAuth() {
        val provider = SoftwareKeyProvider(keyFile)
        provider.selfTest(DeviceKeyMaterialPolicy.CREATE_IF_ABSENT)
        val identity = provider.identity()
        val key = publicKey(identity.publicKeySpki)
        val pki = TestPki()
        val caPem = TestPki.pem(pki.ca)

        // The happy path: a leaf for this key with client-auth usage, followed by the CA that
        // `caPem` also names.
        val credential = provider.createTlsClientCredential(pki.chainFor(key), caPem)
        assertEquals(identity.fingerprint, credential.keyFingerprint)
        val serverKey = TestPki.ecKeyPair().public
        // A server chain issued by the same CA with server-auth usage passes. The same shape from
        // another CA throws `CertificateException`.
        credential.x509TrustManager.checkServerTrusted(
            arrayOf(pki.issue(serverKey, KeyPurposeId.id_kp_serverAuth), pki.ca), "ECDHE_ECDSA",
        )
        val otherPki = TestPki("Other CA")
        assertThrows(CertificateException::class.java) {
            credential.x509TrustManager.checkServerTrusted(
                arrayOf(otherPki.issue(serverKey, KeyPurposeId.id_kp_serverAuth), otherPki.ca), "ECDHE_ECDSA",
            )
        }

        val otherKey = TestPki.ecKeyPair().public
        // Each following case breaks exactly one requirement: a leaf for another key, an unrelated
        // anchor, server-auth-only usage, an expired leaf, or a fingerprint binding that does not
        // match the key.
        assertThrows(IllegalArgumentException::class.java) {
            provider.createTlsClientCredential(pki.chainFor(otherKey), caPem)
        }
        assertThrows(IllegalArgumentException::class.java) {
            provider.createTlsClientCredential(pki.chainFor(key), TestPki.pem(otherPki.ca))
        }
        assertThrows(IllegalArgumentException::class.java) {
            val serverOnly = pki.issue(key, KeyPurposeId.id_kp_serverAuth)
            provider.createTlsClientCredential(listOf(TestPki.pem(serverOnly), caPem), caPem)
        }
        assertThrows(CertificateExpiredException::class.java) {
            // `notAfter` is 60 s ago and the window starts two days before that, so the
            // certificate is expired rather than not yet valid.
            val expired = pki.issue(key, notAfter = Instant.now().minusSeconds(60))
            provider.createTlsClientCredential(listOf(TestPki.pem(expired), caPem), caPem)
        }
        assertThrows(DeviceKeyMaterialException::class.java) {
            provider.createTlsClientCredentialBoundTo(fingerprintOf(otherKey.encoded), pki.chainFor(key), caPem)
        }
    }

    private fun publicKey(spki: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
}
