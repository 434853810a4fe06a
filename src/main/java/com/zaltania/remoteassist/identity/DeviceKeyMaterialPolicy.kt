package com.zaltania.remoteassist.identity

/**
 * Whether a self-test may create missing key material or must find it already there.
 */
enum class DeviceKeyMaterialPolicy {
    CREATE_IF_ABSENT,
    REQUIRE_EXISTING,
}
