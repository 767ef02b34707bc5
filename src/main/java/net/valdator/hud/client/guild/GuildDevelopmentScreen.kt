/*
 * Builds a guild development screen from one JSON snapshot of the guild. A row of tabs picks a
 * branch, and a summary line shows perk points, bank and stars. Below it is a scrolling list with
 * three parts: the catalog perks of that branch, a furnace purchase on the ECONOMY tab, and the
 * development offers mapped to that tab. Each card decides whether its button is enabled from the
 * unlocked perk set, the guild's level, resources, permission and status, and its button calls
 * GuildClientState. Every field is read through the dev* helpers, so a missing or null key counts
 * as empty, zero or false.
 */
package net.valdator.hud.client.guild

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.valdator.hud.client.ui.CubeButton
import net.valdator.hud.client.ui.CubePanel
import net.valdator.hud.client.ui.CubeStyle

/**
 * Recomposes from the passed snapshot only, so it holds no purchase state itself; after an action
 * the new state shows only when a new guild object is passed in.
 */
@Composable
fun GuildDevelopmentScreen(guild: JsonObject) {
    val perks = devArray(guild, "perks")
    val catalog = devArray(guild, "perkCatalog").map { it.asJsonObject }
    // Unlocked perk ids come from node_id of each perk entry; an entry without node_id adds "" to
    // the set.
    val unlocked = perks.map { devString(it.asJsonObject, "node_id") }.toSet()
    // Pairs of branch id and tab label; the list order is the tab order, and the ids must match
    // each catalog entry's branch value.
    val branches = listOf("COMMUNITY" to "Участники", "UTILITY" to "Варпы", "EFFECTS" to "Эффекты", "COBBLEMON" to "Покемоны", "ECONOMY" to "Экономика", "BATTLE" to "Сражения")
    // The selected branch survives recomposition but starts again at COMMUNITY whenever the screen
    // leaves and re-enters composition.
    var branch by remember { mutableStateOf("COMMUNITY") }
    // Without MANAGE_PERKS every purchase button below is disabled, though cards and prices still
    // show.
    val manage = devArray(guild, "permissions").any { it.asString == "MANAGE_PERKS" }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            branches.forEach { (id, title) -> CubeButton(title, selected = branch == id, onClick = { branch = id }) }
        }
        Text("${devInt(guild, "perkPointsAvailable")} оч. · ${devMoney(devLong(guild, "bank"))} ₱ · ${devMoney(devLong(guild, "stars"))} ★", color = CubeStyle.text, fontSize = 10.sp)
        // weight(1f) gives the list the remaining height, so the tab row and the summary line stay
        // fixed while the cards scroll.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            if (devInt(guild, "pendingRewards") > 0) {
                Text("Оплаченные награды: ${devInt(guild, "pendingRewards")}. Освободите ячейки для предметов.", color = CubeStyle.warning, fontSize = 10.sp)
                CubeButton("Забрать оплаченные награды") { GuildClientState.claimDevelopmentRewards() }
            }
            // Only perks whose branch matches the selected tab are drawn; a perk with a missing or
            // unknown branch never appears.
            catalog.filter { devString(it, "branch") == branch }.forEach { perk ->
                val id = devString(perk, "id")
                val done = id in unlocked
                val requirement = devString(perk, "requires")
                // A blank requires marks a root perk that needs no earlier perk.
                val requirementMet = requirement.isBlank() || requirement in unlocked
                // A missing level reads as 0, e.g. guild level 3 against requiredLevel 5 fails,
                // while a perk with no requiredLevel passes.
                val levelMet = devInt(guild, "level") >= devInt(perk, "requiredLevel")
                val cost = devInt(perk, "cost")
                val moneyPrice = devLong(perk, "moneyPrice")
                val starPrice = devLong(perk, "starPrice")
                // All three resources must cover the price at once; a missing price reads as 0 and
                // so is always covered.
                val affordable = devLong(guild, "bank") >= moneyPrice && devLong(guild, "stars") >= starPrice && devInt(guild, "perkPointsAvailable") >= cost
                // A FROZEN guild status blocks every purchase, even when all the other checks
                // pass.
                val enabled = !done && requirementMet && levelMet && affordable && manage && devString(guild, "status") != "FROZEN"
                // Done wins over enabled, so an unlocked perk is always green.
                val accent = if (done) CubeStyle.success else if (enabled) CubeStyle.purple else CubeStyle.muted
                Column(Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(accent.copy(alpha = .15f), Color(0xFF141C29))), RoundedCornerShape(10.dp)).border(1.dp, accent.copy(alpha = .5f), RoundedCornerShape(10.dp)).padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text((if (done) "✓ " else "◇ ") + devString(perk, "title"), color = CubeStyle.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // A blank server description falls back to the fixed text for the perk id in
                    // devDescription.
                    Text(devString(perk, "description").ifBlank { devDescription(id) }, color = Color(0xFFD3D9E8), fontSize = 10.sp)
                    if (requirement.isNotBlank()) {
                        // Shows the required perk's title when it is in the catalog, and the raw
                        // id otherwise.
                        val requirementTitle = catalog.firstOrNull { devString(it, "id") == requirement }?.let { devString(it, "title") } ?: requirement
                        Text("Предыдущее: $requirementTitle", color = if (requirementMet) CubeStyle.success else CubeStyle.warning, fontSize = 9.sp)
                    }
                    // Lists only the nonzero parts, e.g. cost 2, moneyPrice 15000, starPrice 0
                    // gives "2 оч. + 15 000 ₱"; if all three are zero the text is "Бесплатно".
                    val priceText = buildList {
                        if (cost > 0) add("$cost оч.")
                        if (moneyPrice > 0) add("${devMoney(moneyPrice)} ₱")
                        if (starPrice > 0) add("${devMoney(starPrice)} ★")
                    }.joinToString(" + ").ifBlank { "Бесплатно" }
                    Text("Стоимость: $priceText · Уровень: ${devInt(perk, "requiredLevel")}", color = CubeStyle.warning, fontSize = 10.sp)
                    // The label names the first failing check in order; manage and FROZEN are not
                    // in that chain, so a button can read as purchasable while disabled.
                    CubeButton(
                        if (done) "Изучено"
                        else if (!requirementMet) "Сначала предыдущее улучшение"
                        else if (!levelMet) "Недостаточный уровень"
                        else if (!affordable) "Не хватает ресурсов"
                        else "Приобрести улучшение",
                        selected = enabled,
                        enabled = enabled,
                    ) { GuildClientState.unlockPerk(id) }
                }
            }
            // The furnace block is drawn only on the ECONOMY tab, after that branch's perks.
            if (branch == "ECONOMY") {
                Text("Печка III уровня", color = CubeStyle.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Адамантитовый контроллер Alloy Forgery. Предмет получает покупатель; деньги и звёзды списываются из казны.", color = CubeStyle.muted, fontSize = 10.sp)
                Text("${devMoney(devLong(guild, "furnaceMoneyPrice"))} ₱ + ${devMoney(devLong(guild, "furnaceStarPrice"))} ★", color = CubeStyle.warning)
                val requiredResearch = devString(guild, "furnaceRequires")
                val requiredTitle = catalog.firstOrNull { devString(it, "id") == requiredResearch }?.let { devString(it, "title") } ?: requiredResearch
                Text("Сначала: $requiredTitle", color = CubeStyle.muted, fontSize = 9.sp)
                // Enabled only with permission, availability, a status other than FROZEN, the
                // required research unless none is set, and enough bank and stars.
                CubeButton("Купить печку в свой инвентарь", enabled = manage && devBool(guild, "furnaceAvailable") && devString(guild, "status") != "FROZEN" && (requiredResearch.isBlank() || requiredResearch in unlocked) && devLong(guild, "bank") >= devLong(guild, "furnaceMoneyPrice") && devLong(guild, "stars") >= devLong(guild, "furnaceStarPrice")) { GuildClientState.buyFurnace() }
            }
            // Offer ids the guild has already bought; a listed offer cannot be bought again.
            val claims = devArray(guild, "shopClaims").map { devString(it.asJsonObject, "offer_id") }.toSet()
            // claim_blocks is listed under COMMUNITY, every other offer under COBBLEMON
            devArray(guild, "developmentOffers").map { it.asJsonObject }.filter { if (devString(it, "id") == "claim_blocks") branch == "COMMUNITY" else branch == "COBBLEMON" }.forEach { offer ->
                val offerId = devString(offer, "id")
                // Unlike perks, an offer's requires value must be present in the unlocked set to
                // pass.
                val requirement = devString(offer, "requires")
                // An offer counts as active while some timed bonus has a bonus_type equal to the
                // offer id, and it blocks buying until that bonus is gone.
                val activeBonus = devArray(guild, "timedBonuses").map { it.asJsonObject }.firstOrNull { devString(it, "bonus_type") == offerId }
                // Missing offer prices read as 0, so only the guild's other conditions decide.
                val enabled = manage && devString(guild, "status") != "FROZEN" && devBool(offer, "available") && requirement in unlocked && offerId !in claims && activeBonus == null && devLong(guild, "bank") >= devLong(offer, "moneyPrice") && devLong(guild, "stars") >= devLong(offer, "starPrice")
                CubePanel(Modifier.fillMaxWidth()) {
                    Text(devString(offer, "title"), color = CubeStyle.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(devString(offer, "description"), color = Color(0xFFD3D9E8), fontSize = 10.sp)
                    val requirementTitle = catalog.firstOrNull { devString(it, "id") == requirement }?.let { devString(it, "title") } ?: requirement
                    Text("Сначала: $requirementTitle", color = CubeStyle.muted, fontSize = 9.sp)
                    Text("${devMoney(devLong(offer, "moneyPrice"))} ₱ + ${devMoney(devLong(offer, "starPrice"))} ★", color = CubeStyle.warning, fontSize = 11.sp)
                    // expires_at is epoch seconds, shown in the Europe/Moscow zone as day.month
                    // hour:minute.
                    if (activeBonus != null) Text("Действует до ${Instant.ofEpochSecond(devLong(activeBonus, "expires_at")).atZone(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))} МСК", color = CubeStyle.success, fontSize = 10.sp)
                    // The offer id and title are both passed to the purchase call.
                    CubeButton(if (offerId in claims) "Уже приобретено для гильдии" else if (activeBonus != null) "Буст действует" else if (!devBool(offer, "available")) "Выдача недоступна" else "Приобрести", enabled = enabled) { GuildClientState.buyDevelopmentOffer(offerId, devString(offer, "title")) }
                }
            }
        }
    }
}

/**
 * Local fallback texts by perk id; any id not listed gets the generic description.
 */
private fun devDescription(id: String): String = when (id) {
    "community_roster_1" -> "+2 постоянных места в составе"
    "community_roster_2" -> "Ещё +4 места в составе"
    "community_nameplate" -> "Название гильдии над игроком"
    "utility_warp_1" -> "+1 общий варп"
    "utility_warp_2" -> "Ещё +2 общих варпа"
    "effect_speed_1" -> "Постоянная скорость I"
    "effect_haste_1" -> "Постоянная спешка I"
    "pokemon_catch_1" -> "Поимка ×1,05"
    "pokemon_shiny_1" -> "Шанс шайни ×1,10"
    "battle_reward_1" -> "+20% опыта гильдии, денег и звёзд за боевое задание."
    "economy_tax_1" -> "Снижает налог за существование гильдии на 10%. Итоговая сумма и дата списания показаны в казне."
    else -> "Постоянное улучшение гильдии"
}

/**
 * Formats with grouped digits per the ru-RU locale, building a new formatter on each call.
 */
private fun devMoney(value: Long): String = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(value)
/**
 * A missing key or JSON null gives "", so comparisons and isBlank checks work without null
 * handling.
 */
private fun devString(obj: JsonObject, key: String): String = if (!obj.has(key) || obj[key].isJsonNull) "" else obj[key].asString
/**
 * Missing or null gives 0, which makes level and cost checks pass against a zero requirement.
 */
private fun devInt(obj: JsonObject, key: String): Int = if (!obj.has(key) || obj[key].isJsonNull) 0 else obj[key].asInt
/**
 * Same defaults as devInt, but as Long for money and star amounts.
 */
private fun devLong(obj: JsonObject, key: String): Long = if (!obj.has(key) || obj[key].isJsonNull) 0L else obj[key].asLong
/**
 * True only when the key is present, not null, and true.
 */
private fun devBool(obj: JsonObject, key: String): Boolean = obj.has(key) && !obj[key].isJsonNull && obj[key].asBoolean
/**
 * A missing key or a non-array value gives a new empty array, so map, any and forEach simply yield
 * nothing.
 */
private fun devArray(obj: JsonObject, key: String): JsonArray = if (obj.has(key) && obj[key].isJsonArray) obj.getAsJsonArray(key) else JsonArray()
