/*
 * Lists the two key backends, each with a stored id and a separate wire name.
 */
package com.zaltania.remoteassist.identity

enum class DeviceKeyProviderKind(
    val persistedId: String,
    val wireName: String,
) {
    ANDROID_KEYSTORE(
        persistedId = "android-keystore-v1",
        wireName = "ANDROID_KEYSTORE",
    ),
    SOFTWARE(
        persistedId = "software-p256-v1",
        wireName = "SOFTWARE",
    ),
    ;

    companion object {
        /**
         * Returns null for an unknown stored id instead of throwing, so the caller decides.
         */
        fun fromPersistedId(value: String): DeviceKeyProviderKind? {
            return entries.firstOrNull { it.persistedId == value }
        }
    }
}
