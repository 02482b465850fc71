/*
 * Provides the app's Material3 theme: it reads saved theme preferences from ThemePrefs, keeps them
 * as local Compose state, and picks one of six fixed color schemes from palette and dark mode.
 * AppTheme wraps content in MaterialTheme and, through a composition local, exposes an
 * AppThemeState holding the current values and setter lambdas. Screens read that state with
 * appThemeState(), which works only inside AppTheme. A setter changes the local state right away,
 * but the next differing preference emission overwrites it.
 */
package com.example.a4884fahrerapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Has no default value, so reading it outside an AppTheme provider throws. Because it is static,
 * providing a new value recomposes the whole content subtree, not just the composables that read
 * it.
 */
private val LocalAppTheme = staticCompositionLocalOf<AppThemeState> {
    error("AppTheme not provided")
}

/**
 * Throws "AppTheme not provided" when called from a composable that is not nested inside AppTheme.
 */
@Composable
fun appThemeState(): AppThemeState = LocalAppTheme.current

/* Per palette a full Material3 light and dark scheme. */
private fun taxiLight() = lightColorScheme(
    primary = Color(0xFFF5C518), onPrimary = Color(0xFF1F1500),
    primaryContainer = Color(0xFFFFF1B8), onPrimaryContainer = Color(0xFF241A00),
    inversePrimary = Color(0xFF6A5800),
    secondary = Color(0xFF0B3D91), onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD6E3FF), onSecondaryContainer = Color(0xFF001A3D),
    tertiary = Color(0xFF2E7D32), onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFC6F1CB), onTertiaryContainer = Color(0xFF07210C),
    background = Color(0xFFFEFDFA), onBackground = Color(0xFF13110A),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF15130D),
    surfaceVariant = Color(0xFFE8E2D2), onSurfaceVariant = Color(0xFF4A4639),
    outline = Color(0xFF7B7666), outlineVariant = Color(0xFFD5CFBE),
    error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD4), onErrorContainer = Color(0xFF410002),
    inverseSurface = Color(0xFF2B281F), inverseOnSurface = Color(0xFFF3F0E6),
    scrim = Color(0x66000000)
)

/**
 * Each dark scheme mirrors its light counterpart: light containers become on-container colors and
 * the reverse. All three dark palettes share the same error and scrim colors.
 */
private fun taxiDark() = darkColorScheme(
    primary = Color(0xFFFFD54F), onPrimary = Color(0xFF1F1600),
    primaryContainer = Color(0xFF6A5800), onPrimaryContainer = Color(0xFFFFF1B8),
    inversePrimary = Color(0xFF4D3F00),
    secondary = Color(0xFF82A9FF), onSecondary = Color(0xFF001E46),
    secondaryContainer = Color(0xFF12346A), onSecondaryContainer = Color(0xFFD6E3FF),
    tertiary = Color(0xFF95D5B2), onTertiary = Color(0xFF00361D),
    tertiaryContainer = Color(0xFF125B2A), onTertiaryContainer = Color(0xFFC6F1CB),
    background = Color(0xFF111111), onBackground = Color(0xFFE9E6DA),
    surface = Color(0xFF1A1A1A), onSurface = Color(0xFFE7E3D7),
    surfaceVariant = Color(0xFF484235), onSurfaceVariant = Color(0xFFD5CFBE),
    outline = Color(0xFF9D9887), outlineVariant = Color(0xFF484235),
    error = Color(0xFFFFB4A9), onError = Color(0xFF680003),
    errorContainer = Color(0xFF8C130A), onErrorContainer = Color(0xFFFFDAD4),
    inverseSurface = Color(0xFFE7E3D7), inverseOnSurface = Color(0xFF29261D),
    scrim = Color(0x99000000)
)

/**
 * Midnight light and Emerald light use the same error, error container and scrim colors; only Taxi
 * light has its own error set.
 */
private fun midnightLight() = lightColorScheme(
    primary = Color(0xFF1B263B), onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD6E2FF), onPrimaryContainer = Color(0xFF0A1730),
    inversePrimary = Color(0xFFAEC6FF),
    secondary = Color(0xFF415A77), onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFCFE0F4), onSecondaryContainer = Color(0xFF0E2439),
    tertiary = Color(0xFF7AA2CC), onTertiary = Color(0xFF082336),
    tertiaryContainer = Color(0xFFD7E9FF), onTertiaryContainer = Color(0xFF132B40),
    background = Color(0xFFF2F4F8), onBackground = Color(0xFF0F1520),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF121926),
    surfaceVariant = Color(0xFFE0E6EF), onSurfaceVariant = Color(0xFF404853),
    outline = Color(0xFF737C88), outlineVariant = Color(0xFFD1D7E1),
    error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    inverseSurface = Color(0xFF202837), inverseOnSurface = Color(0xFFE7ECF4),
    scrim = Color(0x66000000)
)

/**
 * The inversePrimary values here and in the other dark schemes are lighter tones of the primary
 * than in the light schemes.
 */
private fun midnightDark() = darkColorScheme(
    primary = Color(0xFF93B1FF), onPrimary = Color(0xFF0A1730),
    primaryContainer = Color(0xFF2A3A55), onPrimaryContainer = Color(0xFFD6E2FF),
    inversePrimary = Color(0xFF6F8FD8),
    secondary = Color(0xFF9FB6D3), onSecondary = Color(0xFF102536),
    secondaryContainer = Color(0xFF2E4157), onSecondaryContainer = Color(0xFFCFE0F4),
    tertiary = Color(0xFFB8D9FF), onTertiary = Color(0xFF14283C),
    tertiaryContainer = Color(0xFF2B4460), onTertiaryContainer = Color(0xFFD7E9FF),
    background = Color(0xFF0B0F14), onBackground = Color(0xFFE3E9F2),
    surface = Color(0xFF121821), onSurface = Color(0xFFDDE3EC),
    surfaceVariant = Color(0xFF3A4350), onSurfaceVariant = Color(0xFFC7CED8),
    outline = Color(0xFF8E97A4), outlineVariant = Color(0xFF3A4350),
    error = Color(0xFFFFB4A9), onError = Color(0xFF680003),
    errorContainer = Color(0xFF8C130A), onErrorContainer = Color(0xFFFFDAD4),
    inverseSurface = Color(0xFFE3E9F2), inverseOnSurface = Color(0xFF1B2230),
    scrim = Color(0x99000000)
)

/**
 * Emerald light's tertiary equals Taxi dark's tertiary, so those two schemes share that accent.
 */
private fun emeraldLight() = lightColorScheme(
    primary = Color(0xFF2D6A4F), onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFBEE6D1), onPrimaryContainer = Color(0xFF083624),
    inversePrimary = Color(0xFF1F4F3A),
    secondary = Color(0xFF40916C), onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFC9EEDC), onSecondaryContainer = Color(0xFF0C3A26),
    tertiary = Color(0xFF95D5B2), onTertiary = Color(0xFF003824),
    tertiaryContainer = Color(0xFFE0FAEB), onTertiaryContainer = Color(0xFF093F2A),
    background = Color(0xFFF7FBF8), onBackground = Color(0xFF0F1512),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF14201A),
    surfaceVariant = Color(0xFFDDE7E0), onSurfaceVariant = Color(0xFF3F4A44),
    outline = Color(0xFF727D76), outlineVariant = Color(0xFFD0DBD4),
    error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    inverseSurface = Color(0xFF213129), inverseOnSurface = Color(0xFFECF3EF),
    scrim = Color(0x66000000)
)

/**
 * The background matches Emerald light's onBackground, so text and surface tones swap between the
 * two modes.
 */
private fun emeraldDark() = darkColorScheme(
    primary = Color(0xFF86D3B0), onPrimary = Color(0xFF003724),
    primaryContainer = Color(0xFF1E3A2F), onPrimaryContainer = Color(0xFFBEE6D1),
    inversePrimary = Color(0xFF5FB894),
    secondary = Color(0xFFA8E3C7), onSecondary = Color(0xFF003925),
    secondaryContainer = Color(0xFF234A3A), onSecondaryContainer = Color(0xFFC9EEDC),
    tertiary = Color(0xFFC9F5DF), onTertiary = Color(0xFF003721),
    tertiaryContainer = Color(0xFF28523E), onTertiaryContainer = Color(0xFFE0FAEB),
    background = Color(0xFF0F1512), onBackground = Color(0xFFE5ECE8),
    surface = Color(0xFF131A16), onSurface = Color(0xFFE1E8E4),
    surfaceVariant = Color(0xFF3C4741), onSurfaceVariant = Color(0xFFBFCAC3),
    outline = Color(0xFF89948D), outlineVariant = Color(0xFF3C4741),
    error = Color(0xFFFFB4A9), onError = Color(0xFF680003),
    errorContainer = Color(0xFF8C130A), onErrorContainer = Color(0xFFFFDAD4),
    inverseSurface = Color(0xFFE1E8E4), inverseOnSurface = Color(0xFF1C241F),
    scrim = Color(0x99000000)
)

@Composable
fun AppTheme(
    content: @Composable () -> Unit
) {
    // The context is read once here and captured by the remembered flow. It is not passed again
    // later.
    val ctx = LocalContext.current
    // Remembered with no key, so the flow is created once for this call site and not rebuilt on
    // recomposition.
    val flow = remember { ThemePrefs.flow(ctx) }
    // Until the first emission the theme follows the system, is light and uses Taxi. The triple
    // holds followSystem, dark and palette, in that order.
    val state by flow.collectAsState(initial = Triple(true, false, Palette.Taxi))

    // Local UI state, set again from the preference state whenever that emits
    var followSystem by remember(state) { mutableStateOf(state.first) }
    // Keyed on the whole triple, which compares by value. An emission equal to the previous one
    // keeps any local change, and a differing one replaces all three values.
    var dark by remember(state) { mutableStateOf(state.second) }
    var palette by remember(state) { mutableStateOf(state.third) }

    // When following the system, the stored dark flag is ignored. Example: followSystem true,
    // stored dark false, system in dark mode gives effectiveDark true.
    val effectiveDark = if (followSystem) isSystemInDarkTheme() else dark

    // The scheme is rebuilt only when effectiveDark or palette changes. Toggling followSystem
    // alone reuses the cached scheme if effectiveDark stays the same.
    val scheme: ColorScheme = remember(effectiveDark, palette) {
        // The when is exhaustive over the three palettes, so adding a Palette value needs a branch
        // here.
        when (palette) {
            Palette.Taxi -> if (effectiveDark) taxiDark() else taxiLight()
            Palette.Midnight -> if (effectiveDark) midnightDark() else midnightLight()
            // Example: palette Emerald with effectiveDark false selects emeraldLight().
            Palette.Emerald -> if (effectiveDark) emeraldDark() else emeraldLight()
        }
    }

    // A new object is built on every recomposition. It carries effectiveDark rather than the
    // stored dark flag, so readers see the mode actually shown. The setters only assign the local
    // vars above and write nothing back to ThemePrefs.
    val themeState = AppThemeState(
        followSystem,
        effectiveDark,
        palette,
        { v -> followSystem = v },
        { v -> dark = v },
        { p -> palette = p }
    )

    // Content reads the theme state from this provider, so appThemeState() works anywhere inside
    // content.
    CompositionLocalProvider(LocalAppTheme provides themeState) {
        // Typography is defined outside this file in the same package and is shared by every
        // palette.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography,
            content = content
        )
    }
}
