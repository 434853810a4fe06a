package com.zaltania.remoteassist.identity

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/** mTLS client credential of the device key, made by TlsClientCredentialFactory. */
interface TlsClientCredential {
    val keyFingerprint: String
    val sslSocketFactory: SSLSocketFactory
    val x509TrustManager: X509TrustManager
}
