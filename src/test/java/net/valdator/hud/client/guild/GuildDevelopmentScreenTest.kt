/*
 * Renders GuildDevelopmentScreen straight from guild JSON, with no HTTP involved, and checks the
 * text and enabled state of what it shows. Each test composes a freshly parsed copy of
 * stubs/guild.json, read relative to the working directory. Tests click tabs to move between
 * branches and check which items appear and which buttons are disabled.
 */
package net.valdator.hud.client.guild

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Rule
import org.junit.Test

class GuildDevelopmentScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The file is parsed anew on each call, so a test can mutate its copy without touching other
     * tests.
     */
    private fun stubGuild(): JsonObject = JsonParser.parseString(File("stubs/guild.json").readText()).asJsonObject

    @Test
    fun showsBalanceAndPerksOfTheFirstBranch() {
        compose.setContent { GuildDevelopmentScreen(stubGuild()) }
        compose.onNodeWithText("5 оч. · 1\u00A0500\u00A0000 ₱ · 40 ★").assertIsDisplayed()
        compose.onNodeWithText("✓ Состав I").assertIsDisplayed()
        compose.onNodeWithText("Изучено").assertIsNotEnabled()
        compose.onNodeWithText("Сначала предыдущее улучшение").assertIsNotEnabled()
        compose.onNodeWithText("Стоимость: 2 оч. + 100\u00A0000 ₱ · Уровень: 2").assertIsDisplayed()
        compose.onNodeWithText("Приобрести улучшение").assertIsEnabled()
    }

    @Test
    fun tabsSwitchBranchAndOffers() {
        compose.setContent { GuildDevelopmentScreen(stubGuild()) }
        compose.onNodeWithText("Блоки привата +500").assertExists()
        compose.onNodeWithText("Экономика").performClick()
        compose.onNodeWithText("Печка III уровня").assertIsDisplayed()
        compose.onNodeWithText("Купить печку в свой инвентарь").assertIsEnabled()
        compose.onNodeWithText("Покемоны").performClick()
        // Switching tabs replaces the listed items, so both the economy furnace and the first
        // branch's offer must be gone.
        compose.onNodeWithText("Печка III уровня").assertDoesNotExist()
        compose.onNodeWithText("Блоки привата +500").assertDoesNotExist()
        compose.onNodeWithText("Буст поимки на сутки").assertExists()
        compose.onNodeWithText("Уже приобретено для гильдии").assertIsNotEnabled()
        compose.onNodeWithText("Буст действует").assertIsNotEnabled()
        compose.onNodeWithText("Выдача недоступна").assertIsNotEnabled()
    }

    @Test
    fun lockedPerksNameTheirReason() {
        compose.setContent { GuildDevelopmentScreen(stubGuild()) }
        compose.onNodeWithText("Варпы").performClick()
        compose.onNodeWithText("Недостаточный уровень").assertIsNotEnabled()
        compose.onNodeWithText("Эффекты").performClick()
        compose.onNodeWithText("Скорость I на всей территории гильдии").assertIsDisplayed()
        compose.onNodeWithText("Не хватает ресурсов").assertIsNotEnabled()
    }

    @Test
    fun withoutManagePermissionOrWhenFrozenNothingCanBeBought() {
        // Holding the guild in state means a later assignment recomposes the same screen. The
        // empty permissions array removes every permission.
        var guild by mutableStateOf(stubGuild().apply { add("permissions", JsonArray()) })
        compose.setContent { GuildDevelopmentScreen(guild) }
        // Each pass checks the guild currently shown and then swaps in next. The first pass covers
        // missing permissions, the second covers status FROZEN with permissions intact, and null
        // ends the loop with no swap.
        for (next in listOf(stubGuild().apply { addProperty("status", "FROZEN") }, null)) {
            // Tabs are clicked on every pass, so the checks don't depend on the tab left open by
            // the previous pass.
            compose.onNodeWithText("Экономика").performClick()
            compose.onNodeWithText("Купить печку в свой инвентарь").assertIsNotEnabled()
            compose.onNodeWithText("Участники").performClick()
            compose.onNodeWithText("Приобрести улучшение").assertIsNotEnabled()
            compose.onNodeWithText("Приобрести").assertIsNotEnabled()
            next?.let { guild = it }
        }
    }
}
