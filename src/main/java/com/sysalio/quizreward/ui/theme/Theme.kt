/*
 * Maps the brand palette onto a Material 3 light color scheme and a three-size shape set, and
 * exposes QuizRewardTheme to wrap content in both. The short-named colors re-export brand
 * constants for code that uses the older names.
 */
package com.sysalio.quizreward.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * These aliases take their values from the Brand constants, so editing CommercialStyle changes
 * them too.
 */
val OrangePrimary = BrandBronze
val OrangeDark = BrandBronzeDark
val FuyunOrange = BrandBronze
val Gold = BrandGold
val Cream = BrandCream
val Ink = BrandText
val Muted = BrandMuted

private val LightColors = lightColorScheme(
    primary = BrandBronze,
    onPrimary = Color.White,
    secondary = BrandGold,
    background = BrandCream,
    surface = BrandSurface,
    onSurface = BrandText,
    error = BrandDanger,
    outline = BrandBorder
)

private val CommercialShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp)
)

@Composable
fun QuizRewardTheme(content: @Composable () -> Unit) {
    // Only LightColors is passed, so the same light scheme applies whatever the system's dark-mode
    // setting.
    MaterialTheme(colorScheme = LightColors, shapes = CommercialShapes, content = content)
}
