/*
 * Checks that the colour token classes compare by value. Two instances built from equal colours
 * are equal and hash alike, and a change of one unit in the blue channel of a single colour makes
 * them differ.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class IntercomColorsTest {
  @Test
  fun colourTokensCompareByValue() {
    val border = IntercomBorderColors(Color(0xFFE0E0E0), Color(0xFF212121))
    val sameBorder = IntercomBorderColors(Color(0xFFE0E0E0), Color(0xFF212121))
    assertEquals(sameBorder, border)
    assertEquals(sameBorder.hashCode(), border.hashCode())
    assertNotEquals(IntercomBorderColors(Color(0xFFE0E0E0), Color(0xFF212122)), border)

    val container = IntercomContainerColors(
      Color.White, Color.LightGray, Color.Gray, Color.Red, Color.Blue, Color.Green, Color.Black
    )
    // Named Color constants and the matching ARGB literals build equal tokens, so equality goes by
    // the colour value, not by how the colour was written.
    val sameContainer = IntercomContainerColors(
      Color(0xFFFFFFFF), Color(0xFFCCCCCC), Color(0xFF888888), Color(0xFFFF0000), Color(0xFF0000FF),
      Color(0xFF00FF00), Color(0xFF000000)
    )
    assertEquals(sameContainer, container)
    assertEquals(sameContainer.hashCode(), container.hashCode())
    assertNotEquals(container.copy(black = Color(0xFF000001)), container)
  }
}
