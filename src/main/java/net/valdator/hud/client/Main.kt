/*
 * Loads the guild once, then opens a desktop window with the development screen in a dark panel.
 * Because the screen reads GuildClientState.guild, later replies redraw it.
 */
package net.valdator.hud.client

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import net.valdator.hud.client.guild.GuildClientState
import net.valdator.hud.client.guild.GuildDevelopmentScreen
import net.valdator.hud.client.ui.CubePanel

fun main() {
    // The call is async and not joined, so the window can first show the empty default guild until
    // the reply arrives.
    GuildClientState.refresh()
    application {
        Window(onCloseRequest = ::exitApplication, title = "Развитие гильдии") {
            CubePanel(Modifier.fillMaxSize()) { GuildDevelopmentScreen(GuildClientState.guild) }
        }
    }
}
