/*
 * Holds the call screen's close label, end-call icon and speaker icon as composable lambdas in
 * object fields, so each lambda is created once when the object initializes and is then reused.
 */
@file:Suppress("unused")

package com.beldelor.responder.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsCallScreenKt {
    /**
     * The RowScope receiver means it fits only a Row-scoped content slot, such as button content.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = Color.White)
    }
    internal val endCallIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "End call")
    }
    internal val speakerIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Speaker")
    }
}
