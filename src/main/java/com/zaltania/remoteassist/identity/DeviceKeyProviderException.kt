/*
 * Base unchecked error for key provider failures, with an optional cause.
 */
package com.zaltania.remoteassist.identity

open class DeviceKeyProviderException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
