/*
 * Builds a throwaway P-256 certificate authority for tests. The constructor makes an EC key and a
 * self-issued CA certificate, and `issue` signs a leaf for any public key with that same CA key,
 * so every leaf chains to `ca`. A leaf carries only an extended key usage, client auth by default,
 * while the CA carries critical basic constraints. `chainFor` returns leaf then CA as PEM strings,
 * the form the credential code in these tests takes.
 */
package com.zaltania.remoteassist

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A broker CA that issues device certificates for the tests. */
class TestPki(name: String = "Test Broker CA") {
    private val caName = X500Name("CN=$name")
    private val caKey: KeyPair = ecKeyPair()
    /**
     * Must stay after `caName` and `caKey`, because `certificate` reads both of them while this
     * initializer runs.
     */
    val ca: X509Certificate = certificate(caName, caKey.public, null)

    fun issue(
        key: PublicKey,
        usage: KeyPurposeId = KeyPurposeId.id_kp_clientAuth,
        notAfter: Instant = Instant.now().plus(Duration.ofDays(1)),
    ): X509Certificate = certificate(X500Name("CN=device"), key, usage, notAfter)

    /** The device chain (leaf then CA) and the broker CA, as PEM. */
    fun chainFor(key: PublicKey) = listOf(pem(issue(key)), pem(ca))

    private fun certificate(
        subject: X500Name,
        key: PublicKey,
        usage: KeyPurposeId?,
        notAfter: Instant = Instant.now().plus(Duration.ofDays(1)),
    ): X509Certificate {
        // The issuer is always `caName`, so the CA certificate is self-issued. The serial comes
        // from `System.nanoTime()`. The validity window starts two days before `notAfter`, so the
        // default of now plus one day gives yesterday to tomorrow, and a `notAfter` 60 s in the
        // past still gives an expired certificate rather than a not-yet-valid one.
        val builder = JcaX509v3CertificateBuilder(
            caName, BigInteger.valueOf(System.nanoTime()),
            Date.from(notAfter.minus(Duration.ofDays(2))), Date.from(notAfter), subject, key,
        )
        // A null usage is how the CA is marked: it gets critical basic constraints with cA=true.
        // Any non-null usage gives a non-critical extended key usage and no basic constraints.
        if (usage == null) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        else builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(usage))
        // Every certificate, the CA included, is signed with the CA private key using
        // SHA256withECDSA.
        return JcaX509CertificateConverter()
            .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private)))
    }

    companion object {
        fun ecKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        /**
         * The MIME encoder wraps the Base64 body into lines of at most 76 characters separated by
         * CRLF, between the standard header and footer.
         */
        fun pem(certificate: X509Certificate): String =
            "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) +
                "\n-----END CERTIFICATE-----\n"
    }
}
