/*
 * Builds the app's light Material 3 color scheme from a small brand palette, maps alert status ids
 * to colors, draws a round badge for an alert type, and sets the status bar icon tint. TypeBadge
 * takes its color, icon and label from AlertTypes for one type id, so an unknown id gets the
 * fallback for all three together.
 */
package com.beldelor.responder.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.beldelor.responder.data.AlertStatus

// --- Brand palette ---------------------------------------------------------
val BrandBlue = Color(0xFF1E4B8E)
val BrandBlueDark = Color(0xFF16386B)
val AppBackground = Color(0xFFF2F4F8)
val DangerRed = Color(0xFFD32F2F)

/**
 * Only these roles are overridden; every other role keeps the lightColorScheme default.
 */
private val Colors: ColorScheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E3F5),
    onPrimaryContainer = BrandBlueDark,
    secondary = Color(0xFF455A64),
    onSecondary = Color.White,
    background = AppBackground,
    surface = Color.White,
    error = DangerRed,
)

@Composable
fun ResponderTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}

// --- Status colors ---------------------------------------------------------
fun statusColor(statusId: Int): Color =
    when (AlertStatus.of(statusId)) {
        // These four values are the same ones AlertTypes uses for Fire, Police, CSWD and Garbage.
        AlertStatus.Pending -> Color(0xFFE65100)   // awaiting you (orange)
        AlertStatus.Ongoing -> Color(0xFF1565C0)   // you're on it (blue)
        AlertStatus.Verified -> Color(0xFF6A1B9A)   // verified (purple)
        AlertStatus.Done -> Color(0xFF2E7D32)   // closed (green)
        AlertStatus.Rejected -> Color(0xFF616161)
        // Reached when AlertStatus.of yields null, so an unrecognized id looks the same as
        // Rejected.
        null -> Color(0xFF616161)
    }

@Composable
fun TypeBadge(typeId: Int, size: Dp = 48.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(AlertTypes.color(typeId)),
        contentAlignment = Alignment.Center
    ) {
        // The icon is scaled to 55% of the badge, so the default 48dp gives 26.4dp. It is tinted
        // white to show on every type color.
        Icon(
            imageVector = AlertTypes.icon(typeId),
            contentDescription = AlertTypes.name(typeId),
            modifier = Modifier.size(size * 0.55f),
            tint = Color.White,
        )
    }
}

/**
 * Sets the status bar icon tint: light icons when [lightIcons] is true,
 * dark icons otherwise. Does nothing in edit mode.
 */
@Composable
fun StatusBarIcons(lightIcons: Boolean) {
    val view = LocalView.current
    // In a preview there is no Activity window to change, so nothing is set.
    if (view.isInEditMode) return
    // Keyed on lightIcons, so the tint is set again only when the flag changes.
    DisposableEffect(lightIcons) {
        val window = (view.context as? Activity)?.window
        if (window != null) {
            // A true value here means dark icons, which is why lightIcons is negated.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !lightIcons
        }
        // Nothing is restored on dispose, so the most recent caller's tint stays in place.
        onDispose { }
    }
}
