/*
 * Pairs two Compose colors, neutral and emphasis, in one immutable data-class value.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color

data class IntercomBorderColors(
    val neutral: Color,
    val emphasis: Color
)
