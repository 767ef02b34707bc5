/*
 * Drives the real GuildClientState against a local GuildServer and checks the JSON that each
 * button posts. Before each test, the client is pointed at that server, the guild is loaded and
 * awaited, and the development screen is composed from it. The server records every posted action,
 * and each test compares the one recorded action with the expected body; the perk test also checks
 * the screen redrawn from the reply.
 */
package net.valdator.hud.client.guild

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import stubs.GuildServer

class GuildClientStateTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Port 0 lets the OS pick a free port; server.port then reads the port actually bound.
     */
    private val server = GuildServer(0)

    @Before
    fun showStubGuild() {
        GuildClientState.server = "http://localhost:${server.port}"
        // join blocks until the reply has been applied, so the guild's buttons exist before a test
        // clicks them.
        GuildClientState.refresh().join()
        compose.setContent { GuildDevelopmentScreen(GuildClientState.guild) }
    }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun awaitAction(): JsonObject {
        compose.waitUntil(5_000) { server.actions.isNotEmpty() }
        // single() fails unless exactly one action was posted, so a click that sends nothing or
        // sends twice fails the test.
        return server.actions.single()
    }

    @Test
    fun unlockPerkSendsItsIdAndShowsTheAnsweredGuild() {
        // The server is told to answer with community_roster_2 already held, so after the POST the
        // redrawn screen shows two perks as studied.
        server.guild = server.guild.deepCopy().apply { getAsJsonArray("perks").add(JsonParser.parseString("""{"node_id": "community_roster_2"}""")) }
        click("Приобрести улучшение")
        assertEquals(JsonParser.parseString("""{"action": "unlockPerk", "id": "community_roster_2"}"""), awaitAction())
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Изучено").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun buyFurnace() {
        click("Экономика")
        click("Купить печку в свой инвентарь")
        assertEquals(JsonParser.parseString("""{"action": "buyFurnace"}"""), awaitAction())
    }

    @Test
    fun buyDevelopmentOfferSendsIdAndTitle() {
        click("Приобрести")
        assertEquals(JsonParser.parseString("""{"action": "buyDevelopmentOffer", "id": "claim_blocks", "title": "Блоки привата +500"}"""), awaitAction())
    }

    @Test
    fun claimDevelopmentRewards() {
        click("Забрать оплаченные награды")
        assertEquals(JsonParser.parseString("""{"action": "claimDevelopmentRewards"}"""), awaitAction())
    }

    @Test
    fun replyOtherThan200LeavesTheGuild() {
        val before = GuildClientState.guild
        GuildClientState.server = "http://localhost:${server.port}/missing"
        GuildClientState.refresh().join()
        assertSame(before, GuildClientState.guild)
    }
}
