/*
 * Stand-in for the Zoopix backend: routing, requests (JSON and multipart bodies, the bearer token)
 * and replies, with errors in the shape the app reads: {"error": {"name", "message"}}.
 */
package com.dradavia.zoopix.apiserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

val gson: Gson = GsonBuilder().serializeNulls().create()

class ApiException(val status: Int, val name: String, message: String, val extra: JsonObject? = null) :
    Exception(message)

class Reply(val status: Int, val body: ByteArray?, val contentType: String = "application/json") {
    companion object {
        fun json(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray())

        /** The DataResponse shape: {"data": ...}. */
        fun data(value: Any?, status: Int = 200) = json(mapOf("data" to value), status)

        fun empty(status: Int = 200) = Reply(status, null)
    }
}

/** One multipart/form-data part: a field or a file. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Call(val exchange: HttpExchange, val pathParams: Map<String, String>) {
    val method: String = exchange.requestMethod
    val query: Map<String, List<String>> = parseQuery(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val bearerToken: String?
        get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    fun path(name: String): String = pathParams.getValue(name)

    fun pathInt(name: String): Int = path(name).toIntOrNull() ?: throw ApiException(400, "bad_request", "$name must be a number")

    fun query(name: String): String? = query[name]?.firstOrNull()

    fun json(): JsonObject = try {
        JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw ApiException(400, "bad_request", "The body must be a JSON object")
    }

    val parts: Map<String, Part> by lazy { parseMultipart() }

    private fun parseMultipart(): Map<String, Part> {
        val type = header("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (!type.startsWith("multipart/") || boundary.isEmpty()) {
            throw ApiException(400, "bad_request", "The body must be multipart/form-data")
        }
        val delimiter = "--$boundary".toByteArray()
        val result = LinkedHashMap<String, Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersStart = start + delimiter.size + 2 // CRLF after the delimiter
            if (headersStart > body.size || body[start + delimiter.size] == '-'.code.toByte()) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            val next = indexOf(body, delimiter, headersEnd)
            if (headersEnd < 0 || next < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val contentType = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            if (name != null) {
                result[name] = Part(name, fileName, contentType, body.copyOfRange(headersEnd + 4, next - 2))
            }
            start = next
        }
        return result
    }
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    if (from < 0) return -1
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

private fun parseQuery(raw: String?): Map<String, List<String>> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }.groupBy({ it.first }, { it.second })

/** Routes "VERB path/{param}" to handlers; paths are matched below ApiServer.API_PATH unless they start with "/". */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    fun route(method: String, path: String, handler: (Call) -> Reply) {
        val full = if (path.startsWith("/")) path else ApiServer.API_PATH + path
        routes += Route(method, full.trim('/').split('/'), handler)
    }

    fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: ApiException) {
            val error = JsonObject().apply {
                add("error", JsonObject().apply { addProperty("name", e.name); addProperty("message", e.message) })
                e.extra?.entrySet()?.forEach { (key, value: JsonElement) -> add(key, value) }
            }
            Reply.json(error, e.status)
        } catch (e: Exception) {
            Reply.json(mapOf("error" to mapOf("name" to "server_error", "message" to e.toString())), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        val body = reply.body
        exchange.sendResponseHeaders(reply.status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        // A literal segment wins over a {param} one: users/me/pets before users/{userId}/pets.
        val matches = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        matches.filter { it.first.method == exchange.requestMethod }
            .maxByOrNull { (route, _) -> route.segments.count { !it.startsWith("{") } }
            ?.let { (route, params) -> return route.handler(Call(exchange, params)) }
        if (matches.isNotEmpty()) throw ApiException(405, "method_not_allowed", "${exchange.requestMethod} is not served here")
        throw ApiException(404, "not_found", "No endpoint at ${exchange.requestURI.path}")
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in pattern.zip(segments)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = URLDecoder.decode(s, "UTF-8")
            else if (p != s) return null
        }
        return params
    }
}
