/*
 * Provides the shared look for the HUD's Compose screens: a colour palette, a small-text button
 * and a rounded, bordered card. Both composables take their text and accent colours from
 * CubeStyle, so every screen draws with one palette. The darker fills are inline hex literals.
 */
package net.valdator.hud.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The HUD's dark theme: text and accent colours shared by every screen. */
object CubeStyle {
    /**
     * Colours are 0xAARRGGBB, and the leading FF makes each one fully opaque.
     */
    val text = Color(0xFFF1F4FA)
    val warning = Color(0xFFFFC857)
    val success = Color(0xFF5AD48A)
    val purple = Color(0xFF7E57C2)
    val muted = Color(0xFF8A94A8)
}

/** A selected button is purple; a disabled one is muted and ignores clicks. */
@Composable
fun CubeButton(text: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // onClick is passed positionally as Button's first argument. When enabled is false, the
    // disabled colours apply whatever selected says, so a disabled selected button is not purple.
    Button(
        onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = if (selected) CubeStyle.purple else Color(0xFF25324A),
            contentColor = CubeStyle.text,
            disabledBackgroundColor = Color(0xFF1B2230),
            disabledContentColor = CubeStyle.muted,
        ),
    ) { Text(text, fontSize = 10.sp) }
}

/** A dark card whose children stack in a column. */
@Composable
fun CubePanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. Background and border use the same 10 dp rounded shape on the
    // outer bounds, and padding comes last, so the 12 dp inset applies only to the children, which
    // are spaced 6 dp apart.
    Column(
        modifier.background(Color(0xFF141C29), RoundedCornerShape(10.dp)).border(1.dp, CubeStyle.muted.copy(alpha = .4f), RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}
