/*
 * The WebSocket side that WebSocketClient leans on: reading frames of a subscribed session, and
 * the admin client of a ws server (reachable or not; topics need no creation; the counts that
 * this process's clients saw).
 */
package io.ralraro.async.websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ralraro.async.mock.broker.admin.BrokerAdminClient
import io.ralraro.core.value.BinaryValue
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

internal val webSocketMessageCounts = ConcurrentHashMap<String, Int>()

internal suspend fun DefaultClientWebSocketSession.receiveMessages(
    client: WebSocketClient, channelName: String, latch: CountDownLatch, onMessage: (AsyncMessage) -> Unit,
) {
    latch.countDown()
    for (frame in incoming) {
        val payload = when (frame) {
            is Frame.Text -> AsyncMessage.parsePayload(frame.readText())
            is Frame.Binary -> BinaryValue(frame.data)
            else -> continue
        }
        webSocketMessageCounts.merge(channelName, 1, Int::plus)
        onMessage(AsyncMessage(channelName, emptyMap(), payload))
    }
}

class WebSocketAdminClient(private val serverUrl: String) : BrokerAdminClient {
    override fun isServerRunning(): Boolean = runCatching {
        val uri = URI(if (serverUrl.contains("://")) serverUrl else "ws://$serverUrl")
        Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 80), 3000) }
    }.isSuccess

    override fun createTopics(topics: List<String>) {}

    override fun messageCountPerTopic(): Map<String, Int> = webSocketMessageCounts.toMap()

    override fun close() {}
}
