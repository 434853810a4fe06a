package com.zaltania.remoteassist.identity

/**
 * The public identity of a device key: its provider, fingerprintOf(publicKeySpki) and the SPKI.
 */
class DeviceKeyIdentity(
    val provider: DeviceKeyProviderKind,
    val fingerprint: String,
    val publicKeySpki: ByteArray,
)
