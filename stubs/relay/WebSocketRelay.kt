/*
 * Stand-in for a WebSocket message broker, for local runs and tests: each frame received on a path
 * goes to every other session connected to the same path. Port from the first argument (default
 * 8765).
 */
package relay

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap

fun main(args: Array<String>) {
    val sessions = ConcurrentHashMap<String, MutableSet<DefaultWebSocketSession>>()
    embeddedServer(CIO, port = args.firstOrNull()?.toInt() ?: 8765) {
        install(WebSockets)
        routing {
            webSocket("{path...}") {
                val path = call.request.local.uri.substringBefore('?')
                val peers = sessions.getOrPut(path) { ConcurrentHashMap.newKeySet() }
                peers.add(this)
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val text = frame.readText()
                        peers.filter { it !== this }.forEach { peer -> runCatching { peer.send(Frame.Text(text)) } }
                    }
                } finally {
                    peers.remove(this)
                }
            }
        }
    }.start(wait = true)
}
