/*
 * Builds the app's light and dark Material 3 color schemes and wraps UI content in a theme that
 * picks one of them. The choice comes from the saved theme mode, falling back to the system
 * setting, and the same flag drives the system bar icon contrast. Callers can pass darkTheme to
 * override the saved choice.
 */
package com.dratelix.autoswipe.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.dratelix.autoswipe.AppPrefs

/* ── 品牌強調色 ── */
val BrandBlue = Color(0xFF2563EB)
/**
 * Of these accents, only DangerRed feeds a scheme here, as the light error color; the rest are
 * public for direct use.
 */
val BrandIndigo = Color(0xFF4F46E5)
val DangerRed = Color(0xFFE5484D)
val WarnAmber = Color(0xFFB45309)
val SuccessGreen = Color(0xFF0F7A3D)

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val Light = lightColorScheme(
    primary              = BrandBlue,
    onPrimary            = Color.White,
    primaryContainer     = Color(0xFFE3ECFF),
    onPrimaryContainer   = Color(0xFF0B2C6B),
    secondary            = Color(0xFF4B5563),
    background           = Color(0xFFF5F6F8),
    onBackground         = Color(0xFF141922),
    surface              = Color.White,
    onSurface            = Color(0xFF141922),
    surfaceVariant       = Color(0xFFEFF2F6),
    onSurfaceVariant     = Color(0xFF5B6472),
    error                = DangerRed,
    outline              = Color(0xFFD5DAE2),
    outlineVariant       = Color(0xFFE4E8EE),
)

/**
 * Sets the same roles as Light, so switching themes changes the same slots.
 */
private val Dark = darkColorScheme(
    primary              = Color(0xFF7BA3FF),
    onPrimary            = Color(0xFF06122B),
    primaryContainer     = Color(0xFF1B335F),
    onPrimaryContainer   = Color(0xFFD7E4FF),
    secondary            = Color(0xFF9AA5B5),
    background           = Color(0xFF11151C),
    onBackground         = Color(0xFFE7EBF2),
    surface              = Color(0xFF181E27),
    onSurface            = Color(0xFFE7EBF2),
    surfaceVariant       = Color(0xFF232B36),
    onSurfaceVariant     = Color(0xFFA8B2C1),
    error                = Color(0xFFFF6B6E),
    outline              = Color(0xFF333D4B),
    outlineVariant       = Color(0xFF2A333F),
)

/** 依偏好設定決定是否使用深色配色 (未指定時跟隨系統) */
@Composable
fun resolveDark(): Boolean = when (AppPrefs.themeMode) {
    "dark" -> true
    "light" -> false
    else -> isSystemInDarkTheme()
}

@Composable
fun AutoSwipeTheme(
    darkTheme: Boolean = resolveDark(),
    content: @Composable () -> Unit
) {
    // With the default argument, this is re-evaluated from AppPrefs.themeMode on each
    // recomposition.
    val colors = if (darkTheme) Dark else Light

    val view = LocalView.current
    // Skips the window work in edit mode, such as previews.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow each change of
        // darkTheme.
        SideEffect {
            // Requires the view's context to be an Activity for this cast to succeed.
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            // Light bar appearance means dark icons, so a light theme (darkTheme false) gets dark
            // status and navigation icons over the transparent bars.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }

    MaterialTheme(colorScheme = colors, content = content)
}
