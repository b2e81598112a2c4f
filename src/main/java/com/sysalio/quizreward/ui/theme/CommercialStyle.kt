/*
 * Declares the brand palette and gradient brushes as top-level constants, which the theme and
 * screens read directly.
 */
package com.sysalio.quizreward.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 商业化主色：头图使用多层暖色渐变。
val BrandInk = Color(0xFF542B28)
val BrandInkSoft = Color(0xFF774F45)
val BrandBronze = Color(0xFFD93632)
val BrandBronzeDark = Color(0xFFB52F2C)
val BrandGold = Color(0xFFE8B574)
val BrandGoldSoft = Color(0xFFFFEBCD)
val BrandCream = Color(0xFFFFF7F0)
val BrandSurface = Color(0xFFFFFDFC)
val BrandText = Color(0xFF432D2A)
val BrandMuted = Color(0xFF8A746A)
val BrandBorder = Color(0xFFEEDDD0)
/**
 * Holds the same value as BrandBronze, so danger text matches the primary color.
 */
val BrandDanger = Color(0xFFD93632)
val BrandSuccess = Color(0xFF2F8B68)

val BrandHeaderGradient = Brush.horizontalGradient(listOf(Color(0xFFB92B2D), Color(0xFFE24D3D), Color(0xFFF17451)))
/**
 * Built from the two bronze constants, so this gradient follows any change to them.
 */
val BrandActionGradient = Brush.horizontalGradient(listOf(BrandBronzeDark, BrandBronze, Color(0xFFF17451)))
val BrandSoftGradient = Brush.linearGradient(listOf(Color(0xFFFFFDFC), Color(0xFFFFEEDB)))
