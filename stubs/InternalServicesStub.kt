// Stand-in for the internal auth, chat and drive services that the admin service calls, not the
// real services: one in-memory HTTP server serving all three on one port, under /auth, /chat and
// /drive, with only the routes the connectors use.

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class InternalServicesStub(port: Int = 0) {
    private val json = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val scimTokens = ConcurrentHashMap<String, String>()
    val mfaMandatory = ConcurrentHashMap<String, Boolean>()
    val publicLinksEnabled = ConcurrentHashMap<String, Boolean>()
    val documents = ConcurrentHashMap<String, Pair<Any?, Any?>>() // id to target item and owner
    val requests = CopyOnWriteArrayList<String>()
    val chatReindexTokens = CopyOnWriteArrayList<String>()
    val driveReindexes = AtomicInteger()
    val port get() = server.address.port

    fun start() = apply {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val token = exchange.requestHeaders.getFirst("just-token")
        requests += route
        val tenantId = exchange.requestURI.query.orEmpty().substringAfter("tenantId=").substringBefore("&")
        var groups = listOf<String>()
        fun matches(pattern: String) =
            Regex(pattern).matchEntire(route)?.groupValues?.also { groups = it } != null

        val (status, body) = when {
            matches("GET /auth/scim/token") -> scimTokens[tenantId]?.let { 200 to mapOf("token" to it) } ?: (204 to null)
            matches("POST /auth/scim/token") ->
                200 to mapOf("token" to UUID.randomUUID().toString().also { scimTokens[tenantId] = it })
            matches("DELETE /auth/scim/token") -> scimTokens.remove(tenantId).let { 204 to null }
            matches("GET /auth/settings/([^/]+)") ->
                mfaMandatory[groups[1]]?.let { 200 to mapOf("mfaMandatory" to it) } ?: (204 to null)
            matches("POST /auth/settings/([^/]+)/mfaMandatory/(true|false)") -> {
                mfaMandatory[groups[1]] = groups[2].toBoolean()
                200 to null
            }
            matches("POST /chat/search/reindexChatCore") -> if (token == null) 401 to null else {
                chatReindexTokens += token
                200 to null
            }
            matches("POST /drive/tmp/move") -> {
                val move = json.readValue<Map<String, Any?>>(exchange.requestBody)
                val tempFileIds = move["tempFileIds"] as List<*>
                if (tempFileIds.any(documents::containsKey)) 409 to null else 200 to tempFileIds.associate { tempFileId ->
                    val documentId = UUID.randomUUID().toString()
                    documents[documentId] = move["targetItemId"] to move["ownerId"]
                    tempFileId.toString() to mapOf("id" to documentId)
                }
            }
            matches("DELETE /drive/file/([^/]+)/delete") -> (if (documents.remove(groups[1]) != null) 200 else 404) to null
            matches("GET /drive/settings/([^/]+)") -> publicLinksEnabled[groups[1]]
                ?.let { 200 to mapOf("tenantId" to groups[1], "publicLinksEnabled" to it) } ?: (204 to null)
            matches("PATCH /drive/settings/([^/]+)/publicLinks/(true|false)") -> {
                publicLinksEnabled[groups[1]] = groups[2].toBoolean()
                200 to null
            }
            matches("POST /drive/reindexMetadata") -> {
                driveReindexes.incrementAndGet()
                200 to null
            }
            else -> 404 to null
        }
        val bytes = body?.let(json::writeValueAsBytes)
        if (bytes != null) exchange.responseHeaders["Content-Type"] = "application/json"
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }
}

fun main() {
    val stub = InternalServicesStub(8090).start()
    println("Stand-in on port ${stub.port}")
}
