// Stand-in for the licence key server, which can't be had here: answers POST /api/verify on
// 127.0.0.1 and always refuses. KeyServer.baseUrl points the app at it. Test scope.
package standins

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class LicenceServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = mutableListOf<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/verify") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, reply) = if (exchange.requestMethod != "POST") {
                405 to JSONObject().put("error", "POST only")
            } else {
                synchronized(requests) { requests += JSONObject(body) }
                200 to JSONObject().put("valid", false).put("reason", REFUSAL)
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val REFUSAL = "This licence server stand-in accepts no key"
    }
}
