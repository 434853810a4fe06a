package com.zaltania.remoteassist.identity

/** Key material is missing or is not the key the caller is bound to. */
class DeviceKeyMaterialException(message: String) : DeviceKeyProviderException(message)
