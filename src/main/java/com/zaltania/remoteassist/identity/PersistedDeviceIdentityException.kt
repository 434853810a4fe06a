package com.zaltania.remoteassist.identity

/** The persisted device identity can no longer be used; explicit reset and re-enrollment are needed. */
class PersistedDeviceIdentityException(message: String) : DeviceKeyProviderException(message)
