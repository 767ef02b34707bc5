// A plain stand-in for the game server, not the server itself: it answers one guild read from a
// JSON file, and prints and keeps each action posted to it without applying any game rule.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

class GuildServer(port: Int = 8765, guildFile: String = "stubs/guild.json") {
    @Volatile
    var guild: JsonObject = JsonParser.parseString(File(guildFile).readText()).asJsonObject
    val actions: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/guild") { exchange ->
            if (exchange.requestMethod == "POST") {
                val action = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                println(action)
                actions += action
            }
            val body = guild.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = GuildServer(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1) ?: "stubs/guild.json")
    println("Game server stand-in on port ${server.port}")
}
