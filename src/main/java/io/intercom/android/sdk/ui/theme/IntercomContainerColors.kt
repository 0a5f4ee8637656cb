package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic container-color tokens.
 */
data class IntercomContainerColors(
    val neutral: Color,
    val emphasis: Color,
    val alt: Color,
    val red: Color,
    val blue: Color,
    val green: Color,
    val black: Color
)
