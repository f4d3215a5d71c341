// Stand-in for the game's server (not rebuilt here): a small HTTP server on loopback that a run or a
// test starts. It issues tokens, serves the settings in stubs/server/settings.json, records
// uploads, app info and purchase reports, and answers the service list from the reported
// purchases. Requests and replies use the app's format: the body is Base64 JSON of the params; a
// reply is {"meta":{"code","message","server_time"},"data":"<Base64 JSON>"}.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.UUID

class StandInGameServer(private val port: Int = DEFAULT_PORT, @Volatile var settingsFile: File = File("stubs/server/settings.json")) {
    /** One received request: its path and the params the app sent. */
    data class Received(val path: String, val params: Map<String, Any?>, val authorization: String?)

    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    /** The code the settings path replies with, chosen from the request's params. */
    @Volatile
    var settingsCode: (Map<String, Any?>) -> Int = { 200 }

    /** How long the tokens issued from now on last. */
    @Volatile
    var tokenSeconds = 3600L

    private val gson = Gson()
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val services = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Long>>())
    private var server: HttpServer? = null

    fun start(): StandInGameServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Tokens issued so far are refused from now on. */
    fun revokeTokens() = tokens.clear()

    fun paths(): List<String> = synchronized(received) { received.map { it.path } }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params: Map<String, Any?> = try {
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(String(Base64.getDecoder().decode(body.trim())), Map::class.java) as Map<String, Any?>? ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
        val path = exchange.requestURI.path
        val authorization = exchange.requestHeaders.getFirst("authorization")
        received += Received(path, params, authorization)
        println("StandInGameServer $path ${params.keys}")
        val (code, data) = when (path) {
            "/token" -> 200 to mapOf("token" to issueToken(params))
            "/settings" -> settingsCode(params) to JsonParser.parseString(settingsFile.readText())
            "/service_list" -> authorized(authorization) { 200 to serviceList(params) }
            IAP_PATH -> authorized(authorization) { 200 to report(params) }
            else -> 200 to emptyMap<String, Any?>()
        }
        val reply = JsonObject().apply {
            add("meta", JsonObject().apply {
                addProperty("code", code)
                addProperty("message", if (code == 200) "ok" else "error $code")
                addProperty("server_time", System.currentTimeMillis())
            })
            addProperty("data", Base64.getEncoder().encodeToString(gson.toJson(data).toByteArray()))
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun authorized(authorization: String?, reply: () -> Pair<Int, Any?>): Pair<Int, Any?> =
        if (authorization != null && authorization in tokens) reply() else 401 to null

    private fun issueToken(params: Map<String, Any?>): String {
        val now = System.currentTimeMillis() / 1000
        val claims = mapOf("aud" to "app", "exp" to now + tokenSeconds, "iat" to now, "iss" to "stand-in",
            "platform" to params["platform"], "userID" to params["device_id"], "loginID" to UUID.randomUUID().toString())
        // The claims are URL-safe Base64, as in a JSON web token.
        val token = "stand-in." + Base64.getUrlEncoder().withoutPadding().encodeToString(gson.toJson(claims).toByteArray()) + ".sig"
        tokens += token
        return token
    }

    /** A reported subscription runs for its offer's period_day days from now. */
    private fun report(params: Map<String, Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        val device = (params["device_info"] as? Map<String, Any?>)?.get("customer_user_id")?.toString() ?: ""
        val productId = params["product_id"]?.toString() ?: ""
        val days = periodDays(productId)
        if (days > 0) {
            services.getOrPut(device) { mutableMapOf() }[productId] = System.currentTimeMillis() + days * 86_400_000L
        }
        return serviceList(mapOf("device_id" to device))
    }

    private fun serviceList(params: Map<String, Any?>): Map<String, Any?> {
        val held = services[params["device_id"]?.toString() ?: ""].orEmpty()
        return mapOf("list" to held.map { (product, expires) -> mapOf("product_id" to product, "sub_expire_timestamp" to expires) })
    }

    private fun periodDays(productId: String): Int {
        val offers = JsonParser.parseString(settingsFile.readText()).asJsonObject
            .getAsJsonObject("content").getAsJsonObject("common").getAsJsonObject("offer_map")
        return offers.entrySet().map { it.value.asJsonObject }
            .firstOrNull { it.getAsJsonObject("iap")?.get("product_id")?.asString == productId }
            ?.getAsJsonObject("subscription")?.get("period_day")?.asInt ?: 0
    }

    companion object {
        /** The port of api_base_url in the app's config asset. */
        const val DEFAULT_PORT = 18480
        const val IAP_PATH = "/L1kPyV/W9HmXj/4zUQiJ/ZWkk3M"
    }
}
