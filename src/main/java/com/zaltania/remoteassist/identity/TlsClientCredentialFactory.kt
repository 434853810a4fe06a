/*
 * Turns a device's issued certificate chain and the broker CA into a TLS client credential. It
 * checks the chain against the durable device key, the current date, its own signatures, the
 * broker roots and the client-auth usage, and throws on the first failure. The chain and private
 * key then go into a single-alias key manager. The broker roots become the only server trust, and
 * one SSLContext joins the two; its socket factory and trust manager are returned with the key
 * fingerprint.
 */
package com.zaltania.remoteassist.identity

import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

object TlsClientCredentialFactory {
    /**
     * Standard id-kp-clientAuth extended key usage OID, compared as a string against the leaf's
     * usage list.
     */
    private const val CLIENT_AUTH_EKU = "1.3.6.1.5.5.7.3.2"

    fun create(
        identity: DeviceKeyIdentity,
        privateKey: PrivateKey,
        certificateChainPem: List<String>,
        brokerCaPem: String
    ): TlsClientCredential {
        require(certificateChainPem.isNotEmpty()) { "Device certificate chain is empty" }
        require(brokerCaPem.isNotBlank()) { "Broker CA is empty" }
        // Each PEM string may hold several certificates, and they are joined in order, so the leaf
        // must come first and the root last.
        val deviceChain = certificateChainPem
            .flatMap(::parseCertificates)
            .toTypedArray()
        // A non-empty list of strings can still parse to no certificates, so the count is checked
        // again.
        require(deviceChain.isNotEmpty()) { "Device certificate chain is empty" }
        // Compares the leaf's DER-encoded public key bytes with the identity's SPKI, so a
        // certificate issued for another key is rejected.
        require(deviceChain.first().publicKey.encoded.contentEquals(identity.publicKeySpki)) {
            "Issued certificate does not match the durable device key"
        }
        val brokerRoots = parseCertificates(brokerCaPem)
        require(brokerRoots.isNotEmpty()) { "Broker CA contains no certificate" }
        // Throws if any certificate is expired or not yet valid at the current clock time.
        deviceChain.forEach(X509Certificate::checkValidity)
        // Each certificate must be signed by the next one in the chain.
        for (index in 0 until deviceChain.lastIndex) {
            // For a three-certificate chain this checks 0 against 1 and 1 against 2; a single
            // certificate skips the loop.
            deviceChain[index].verify(deviceChain[index + 1].publicKey)
        }
        // The last certificate must be byte-identical to a broker root, so a chain that stops at
        // an intermediate fails here.
        require(brokerRoots.any { broker -> broker.encoded.contentEquals(deviceChain.last().encoded) }) {
            "Broker CA does not anchor the device certificate chain"
        }
        // A leaf without the extension passes; one that has it must list client auth.
        deviceChain.first().extendedKeyUsage?.let { usages ->
            require(usages.contains(CLIENT_AUTH_EKU)) {
                "Issued certificate is not valid for TLS client authentication"
            }
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // Server trust is the broker CA alone, the same roots that anchor the device chain above.
        trustManagerFactory.init(
            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // An empty load is required before entries can be added.
                load(null, null)
                // Indexed aliases keep several roots in the PEM from overwriting each other.
                brokerRoots.forEachIndexed { index, root -> setCertificateEntry("broker-ca-$index", root) }
            }
        )
        val trustManager = trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .single()
        val keyManager = SingleDeviceKeyManager(
            privateKey = privateKey,
            certificateChain = deviceChain
        )
        val socketFactory = SSLContext.getInstance("TLS").run {
            init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())
            socketFactory
        }
        return OpaqueTlsClientCredential(
            keyFingerprint = identity.fingerprint,
            sslSocketFactory = socketFactory,
            x509TrustManager = trustManager
        )
    }

    /**
     * Parse errors from the certificate factory propagate; a parsed non-X509 certificate becomes a
     * DeviceKeyProviderException.
     */
    private fun parseCertificates(pem: String): List<X509Certificate> =
        CertificateFactory.getInstance("X.509")
            .generateCertificates(pem.byteInputStream(Charsets.US_ASCII))
            .map { certificate ->
                certificate as? X509Certificate
                    ?: throw DeviceKeyProviderException("TLS material contains a non-X509 certificate")
            }

    /**
     * Offers one fixed alias for client authentication and ignores the issuer lists the server
     * sends.
     */
    private class SingleDeviceKeyManager(
        private val privateKey: PrivateKey,
        private val certificateChain: Array<X509Certificate>
    ) : X509ExtendedKeyManager() {
        override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
            if (supports(keyType)) arrayOf(ALIAS) else null

        override fun chooseClientAlias(
            keyType: Array<String>?,
            issuers: Array<Principal>?,
            socket: Socket?
        ): String? = ALIAS.takeIf { keyType?.any(::supports) == true }

        override fun chooseEngineClientAlias(
            keyType: Array<String>?,
            issuers: Array<Principal>?,
            engine: SSLEngine?
        ): String? = ALIAS.takeIf { keyType?.any(::supports) == true }

        /**
         * Client-only: no server aliases are ever offered.
         */
        override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null

        override fun chooseServerAlias(
            keyType: String?,
            issuers: Array<Principal>?,
            socket: Socket?
        ): String? = null

        override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
            if (alias == ALIAS) certificateChain.clone() else null

        override fun getPrivateKey(alias: String?): PrivateKey? =
            if (alias == ALIAS) privateKey else null

        /**
         * A null key type compares unequal to both names and gives false.
         */
        private fun supports(keyType: String?): Boolean =
            keyType.equals("EC", ignoreCase = true) || keyType.equals("ECDSA", ignoreCase = true)

        private companion object {
            const val ALIAS = "zaltania-device"
        }
    }

    private data class OpaqueTlsClientCredential(
        override val keyFingerprint: String,
        override val sslSocketFactory: SSLSocketFactory,
        override val x509TrustManager: X509TrustManager
    ) : TlsClientCredential
}
