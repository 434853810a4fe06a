/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package com.zaltania.remoteassist.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RemoteassistTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
