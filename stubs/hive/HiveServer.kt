// Stand-in: the festival hive server, which can't be had here. A small working one on the JDK's
// HttpServer: each member POSTs {"name", "lat", "lon", "battery"} (and optionally "alert"); the
// server keeps each member's last post and answers with {"friends": [the others], "alert": ...},
// handing an alert that one member posts to every other member once.
package hive

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class HiveServer(port: Int) {
    private val members = LinkedHashMap<String, JSONObject>()
    // Each alert with the members it was already handed to.
    private val alerts = mutableListOf<Pair<JSONObject, MutableSet<String>>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/hive") { exchange ->
            val post = JSONObject(exchange.requestBody.bufferedReader().readText())
            val answer = synchronized(this) { answer(post) }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(post: JSONObject): JSONObject {
        val name = post.getString("name")
        post.optString("alert").takeIf { it.isNotEmpty() }?.let { alerts += post to mutableSetOf(name) }
        members[name] = JSONObject().put("name", name).put("lat", post.getDouble("lat"))
            .put("lon", post.getDouble("lon")).put("battery", post.optInt("battery"))
        val answer = JSONObject().put("friends", JSONArray(members.filterKeys { it != name }.values))
        alerts.firstOrNull { name !in it.second }?.let { (alert, handed) ->
            handed += name
            answer.put("alert", alert.getString("alert"))
        }
        return answer
    }
}
