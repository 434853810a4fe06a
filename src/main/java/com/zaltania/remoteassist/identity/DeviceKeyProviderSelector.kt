/*
 * Chooses, anchors and caches the one device key provider. select reads the stored kind and
 * fingerprint; if none is stored and fresh provisioning is allowed, it builds a SOFTWARE provider,
 * self-tests it so key material exists, and stores the result through saveIfAbsent. In both cases
 * the provider is wrapped in AnchoredDeviceKeyProvider, which checks the key against the stored
 * fingerprint before it answers identity or self-test calls. rotateRevokedIdentity removes the
 * revoked key and anchor and reruns select to create a SOFTWARE replacement. Both public methods
 * run under one lock that also guards the cached provider.
 */
package com.zaltania.remoteassist.identity

/**
 * providerFactory must return a provider of the requested kind; select and bindPersistedIdentity
 * check this instead of trusting it.
 */
class DeviceKeyProviderSelector(
    private val store: KeyProviderSelectionStore,
    private val freshProvisioningAllowed: () -> Boolean = { true },
    private val providerFactory: (DeviceKeyProviderKind) -> DeviceKeyProvider,
) {
    private val lock = Any()

    // Set only after a provider has been anchored and its identity checked; until rotation clears
    // it, select returns it without reading the store again.
    @Volatile
    private var cached: DeviceKeyProvider? = null

    fun select(): DeviceKeyProvider {
        synchronized(lock) {
            val existing = cached
            if (existing != null) return existing

            // A stored selection always takes priority, so while one exists select never creates a
            // new identity.
            val persisted = store.read()
            val selected = if (persisted != null) {
                bindPersistedIdentity(providerFactory(persisted.kind), persisted)
            } else {
                // With nothing stored, a new identity is created only if the caller allows it;
                // otherwise this throws, and the message asks for an explicit reset and new
                // enrollment.
                if (!freshProvisioningAllowed()) {
                    throw PersistedDeviceIdentityException(
                        "Enrollment state exists without a persisted device identity fingerprint; " +
                        "explicit identity reset and new enrollment are required",
                    )
                }

                val freshSoftware = providerFactory(DeviceKeyProviderKind.SOFTWARE)
                // Fresh identities must be SOFTWARE; any other kind from the factory is rejected
                // before its self-test runs.
                if (freshSoftware.kind != DeviceKeyProviderKind.SOFTWARE) {
                    throw DeviceKeyProviderException(
                        "provider factory returned ${freshSoftware.kind} for mandatory fresh SOFTWARE identity",
                    )
                }
                val fresh = requireFreshIdentity(freshSoftware)
                val persistedCandidate = DeviceKeyProviderSelection(
                    kind = fresh.provider.kind,
                    fingerprint = fresh.identity.fingerprint,
                )
                // The returned selection is taken as canonical and may differ from the candidate;
                // its kind decides whether the freshly tested provider is reused or a new one is
                // built.
                val canonical = store.saveIfAbsent(persistedCandidate)
                val canonicalProvider =
                    if (canonical.kind == fresh.provider.kind) fresh.provider
                    else providerFactory(canonical.kind)
                // Binding self-tests again with REQUIRE_EXISTING, so if the provider's key does
                // not match the canonical fingerprint, this throws.
                bindPersistedIdentity(canonicalProvider, canonical)
            }

            // The cache is set only after binding succeeds, so after a failure cached stays null
            // and the next call starts again from the store.
            cached = selected
            return selected
        }
    }

    // Example: revoked "sha256:aa…" with "sha256:bb…" stored means a rotation already finished,
    // and that identity is reused; if the store is empty or still holds "sha256:aa…", the old key
    // is removed and a new one is provisioned.
    fun rotateRevokedIdentity(
        revokedFingerprint: String,
        removeSoftwareKeyMaterial: () -> Unit,
    ): DeviceKeyProvider = synchronized(lock) {
        val persisted = store.read()
        if (persisted != null && persisted.fingerprint != revokedFingerprint) {
            // A finished rotation only ever stores SOFTWARE, so any other stored kind fails this
            // check with IllegalStateException.
            check(persisted.kind == DeviceKeyProviderKind.SOFTWARE) {
                "A completed revoked-identity rotation must be SOFTWARE backed"
            }
            // Clearing first means a failed bind below leaves no old provider in the cache.
            cached = null
            val replacement = bindPersistedIdentity(providerFactory(persisted.kind), persisted)
            check(replacement.identity().fingerprint != revokedFingerprint) {
                "Revoked device identity fingerprint was reused"
            }
            cached = replacement
            replacement
        } else {
            // Remove the revoked key material and its anchor before a SOFTWARE
            // replacement is created.
            cached = null
            // If removal throws, the store still holds the revoked anchor, so a retry takes this
            // same branch.
            removeSoftwareKeyMaterial()
            // The select below provisions a fresh SOFTWARE identity only if the store then reads
            // empty and freshProvisioningAllowed returns true.
            store.clearForRevokedRotation(expectedFingerprint = revokedFingerprint)
            // select takes lock again while it is held here; JVM monitors are reentrant, so this
            // does not deadlock.
            val replacement = select()
            val replacementIdentity = replacement.identity()
            check(replacementIdentity.provider == DeviceKeyProviderKind.SOFTWARE) {
                "Revoked device identity replacement must use SoftwareKeyProvider"
            }
            check(replacementIdentity.fingerprint != revokedFingerprint) {
                "Revoked device identity fingerprint was reused"
            }
            replacement
        }
    }

    // CREATE_IF_ABSENT lets the self-test create key material; the identity it reports is the
    // fingerprint that select then stores.
    private fun requireFreshIdentity(provider: DeviceKeyProvider): TestedProvider {
        val test = provider.selfTest(DeviceKeyMaterialPolicy.CREATE_IF_ABSENT)
        if (!test.success) {
            throw DeviceKeyProviderException(
                "fresh key provider ${provider.kind} failed TLS signing compatibility self-test: " +
                    test.error,
            )
        }
        return TestedProvider(provider, requireIdentity(provider, test))
    }

    // Calling identity() once makes a missing key or a changed fingerprint fail now, before the
    // provider is cached or returned.
    private fun bindPersistedIdentity(
        provider: DeviceKeyProvider,
        persisted: DeviceKeyProviderSelection,
    ): DeviceKeyProvider {
        if (provider.kind != persisted.kind) {
            throw persistedIdentityError(
                provider = provider,
                detail = "provider factory returned ${provider.kind} for anchored kind ${persisted.kind}",
            )
        }
        return AnchoredDeviceKeyProvider(provider, persisted).also { it.identity() }
    }

    private fun requireIdentity(
        provider: DeviceKeyProvider,
        test: DeviceKeySelfTest,
    ): DeviceKeyIdentity {
        val identity = test.identity
            ?: throw DeviceKeyProviderException(
                "key provider ${provider.kind} passed self-test without an identity",
            )
        if (identity.provider != provider.kind) {
            throw DeviceKeyProviderException(
                "key provider ${provider.kind} returned identity for ${identity.provider}",
            )
        }
        // Builds a selection and discards it, only so its init check rejects a malformed
        // fingerprint with IllegalArgumentException.
        DeviceKeyProviderSelection(identity.provider, identity.fingerprint)
        return identity
    }

    // Builds the exception without throwing it; callers throw it.
    private fun persistedIdentityError(
        provider: DeviceKeyProvider,
        detail: String,
    ): PersistedDeviceIdentityException =
        PersistedDeviceIdentityException(
            "Persisted device identity ${provider.kind} is unusable ($detail). " +
                "The provider selection and fingerprint were not changed; explicit identity reset " +
                "and new enrollment are required",
        )

    // Inner class so it can use the selector's requireIdentity and persistedIdentityError. Each
    // unbound operation forwards to the delegate's BoundTo variant with the stored fingerprint.
    // Each BoundTo variant first compares the caller's fingerprint with the stored one and then
    // calls the unbound method.
    private inner class AnchoredDeviceKeyProvider(
        private val delegate: DeviceKeyProvider,
        private val persisted: DeviceKeyProviderSelection,
    ) : DeviceKeyProvider {
        override val kind: DeviceKeyProviderKind = delegate.kind
        // Per-wrapper lock that serializes identity, sign, verify and credential creation on one
        // delegate; selfTest does not take it.
        private val operationLock = Any()

        // Ignores materialPolicy and so never creates key material: it reports requireAnchor's
        // result and turns any throwable into a failed result reading "ClassName: message".
        override fun selfTest(materialPolicy: DeviceKeyMaterialPolicy): DeviceKeySelfTest =
            try {
                DeviceKeySelfTest(success = true, identity = requireAnchor())
            } catch (error: Throwable) {
                DeviceKeySelfTest(
                    success = false,
                    identity = null,
                    error = "${error.javaClass.simpleName}: ${error.message ?: "unknown error"}",
                )
            }

        override fun identity(): DeviceKeyIdentity = synchronized(operationLock) {
            requireAnchor()
        }

        // BoundTo variants check the argument before locking, then call the unbound method, which
        // takes operationLock.
        override fun identityBoundTo(expectedFingerprint: String): DeviceKeyIdentity {
            requireExpectedAnchor(expectedFingerprint)
            return identity()
        }

        override fun sign(payload: ByteArray): ByteArray = synchronized(operationLock) {
            runBoundOperation {
                // The delegate gets the stored fingerprint, whatever the caller passed.
                delegate.signBoundTo(persisted.fingerprint, payload)
            }
        }

        override fun signBoundTo(expectedFingerprint: String, payload: ByteArray): ByteArray {
            requireExpectedAnchor(expectedFingerprint)
            return sign(payload)
        }

        override fun verify(payload: ByteArray, signature: ByteArray): Boolean = synchronized(operationLock) {
            runBoundOperation {
                delegate.verifyBoundTo(persisted.fingerprint, payload, signature)
            }
        }

        override fun verifyBoundTo(
            expectedFingerprint: String,
            payload: ByteArray,
            signature: ByteArray,
        ): Boolean {
            requireExpectedAnchor(expectedFingerprint)
            return verify(payload, signature)
        }

        override fun createTlsClientCredential(
            certificateChainPem: List<String>,
            brokerCaPem: String,
        ): TlsClientCredential =
            synchronized(operationLock) {
                runBoundOperation {
                    delegate.createTlsClientCredentialBoundTo(
                        expectedFingerprint = persisted.fingerprint,
                        certificateChainPem = certificateChainPem,
                        brokerCaPem = brokerCaPem,
                    )
                }
            }

        override fun createTlsClientCredentialBoundTo(
            expectedFingerprint: String,
            certificateChainPem: List<String>,
            brokerCaPem: String,
        ): TlsClientCredential {
            requireExpectedAnchor(expectedFingerprint)
            return createTlsClientCredential(certificateChainPem, brokerCaPem)
        }

        private fun requireAnchor(): DeviceKeyIdentity {
            // Uses REQUIRE_EXISTING, unlike fresh provisioning, so missing material fails here
            // instead of producing a new key.
            val test = delegate.selfTest(DeviceKeyMaterialPolicy.REQUIRE_EXISTING)
            if (!test.success) {
                throw persistedIdentityError(
                    provider = delegate,
                    detail = "key material is missing or failed the TLS signing compatibility self-test: ${test.error}",
                )
            }
            val identity = requireIdentity(delegate, test)
            // Example: "sha256:ab…" is stored but the key reports "sha256:cd…"; this throws with
            // both values and leaves the store unchanged.
            if (identity.fingerprint != persisted.fingerprint) {
                throw persistedIdentityError(
                    provider = delegate,
                    detail = "fingerprint changed from ${persisted.fingerprint} to ${identity.fingerprint}",
                )
            }
            return identity
        }

        // Only DeviceKeyMaterialException becomes a PersistedDeviceIdentityException; any other
        // exception passes through unchanged.
        private fun <T> runBoundOperation(operation: () -> T): T =
            try {
                operation()
            } catch (error: DeviceKeyMaterialException) {
                throw persistedIdentityError(
                    provider = delegate,
                    detail = error.message ?: "anchored key operation failed",
                )
            }

        // Unlike the other identity errors, this message includes no fingerprints.
        private fun requireExpectedAnchor(expectedFingerprint: String) {
            if (expectedFingerprint != persisted.fingerprint) {
                throw PersistedDeviceIdentityException(
                    "Nested identity anchor mismatch; explicit identity reset and new " +
                        "enrollment are required",
                )
            }
        }
    }

    // Keeps a self-tested provider together with the identity its self-test returned, so select
    // stores the fingerprint it tested.
    private data class TestedProvider(
        val provider: DeviceKeyProvider,
        val identity: DeviceKeyIdentity,
    )
}
