@file:JvmName("RemoteAssistApplicationKt")

package com.zaltania.remoteassist

import android.content.Context

/**
 * Throws ClassCastException if the manifest names another Application class.
 */
fun Context.remoteAssistApplication(): RemoteAssistApplication {
    return applicationContext as RemoteAssistApplication
}
