/*
 * Holds the guild most recently returned by the game server as Compose state and sends actions to
 * that server over HTTP. Every request goes to the /guild URL built from the current server value.
 * refresh is a GET; every other call is a POST whose JSON body names the action and its fields.
 * All requests pass through send, whose reply handling may replace guild, so composables that read
 * it recompose. Callers can join the returned future to wait for that.
 */
package net.valdator.hud.client.guild

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture

/**
 * The client's view of its guild and its way to ask the game server to act. Requests are sent
 * async; a 200 reply's body is the guild and replaces [guild], any other reply leaves it.
 */
object GuildClientState {
    /**
     * The property is reassignable, and each request builds its URL from the current value, which
     * is how tests point the client at a local server.
     */
    var server: String = System.getProperty("valdator.server", "http://localhost:8765")
    var guild by mutableStateOf(JsonObject())
        private set
    private val http = HttpClient.newHttpClient()

    fun refresh(): CompletableFuture<Void> = send(HttpRequest.newBuilder(URI("$server/guild")).GET())

    fun unlockPerk(id: String) = post("unlockPerk") { addProperty("id", id) }

    fun buyFurnace() = post("buyFurnace")

    fun buyDevelopmentOffer(offerId: String, title: String) = post("buyDevelopmentOffer") {
        addProperty("id", offerId)
        addProperty("title", title)
    }

    fun claimDevelopmentRewards() = post("claimDevelopmentRewards")

    private fun post(action: String, fields: JsonObject.() -> Unit = {}): CompletableFuture<Void> {
        // The action key is added before the extra fields, so unlockPerk("x") posts
        // {"action":"unlockPerk","id":"x"}, and buyFurnace posts only the action.
        val body = JsonObject().apply { addProperty("action", action) }.apply(fields)
        return send(HttpRequest.newBuilder(URI("$server/guild")).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())))
    }

    private fun send(request: HttpRequest.Builder): CompletableFuture<Void> =
        http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenAccept { response ->
            if (response.statusCode() == 200) guild = JsonParser.parseString(response.body()).asJsonObject
        }
}
