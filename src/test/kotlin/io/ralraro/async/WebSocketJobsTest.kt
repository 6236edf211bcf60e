/*
 * Runs the WebSocket scenarios through the relay on localhost:8765, which forwards each frame on a
 * path to the other sessions on that path. First the test answers place-order itself: a reply with
 * another id times out, and a reply without status fails. It then closes its listener and starts
 * the mock, which replies to each request. An HTTP service on port 9012 publishes a shipped
 * message without trackingNumber. Finally the config points at a dead ws port, which stops the
 * run.
 */
package io.ralraro.async

import com.sun.net.httpserver.HttpServer
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.mock.impl.AsyncMockServer
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.report.AsyncContractTest
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket

class WebSocketJobsTest {
    @Test
    fun `over the relay a reply with another id or a broken reply fails, the mock replies to each request, and a relay that is down stops the run`() {
        // Written only at the end, for the case where the relay is down.
        val config = File.createTempFile("ralraro", ".yaml")
        System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro-ws.yaml")
        AsyncContractTest.state
        // Built here, but started only after the test's own listener closes, so that requests
        // never get two replies.
        val mock = AsyncMockServer(listOf(AsyncContract.load(File("src/test/resources/orders-ws.yaml"), ExecutionMode.MOCK)), ExecutionMode.MOCK, ralraroConfig())
        val service = HttpServer.create(InetSocketAddress("localhost", 9012), 0).apply {
            createContext("/ship") { exchange ->
                val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://localhost:8765/order-shipped"), object : WebSocket.Listener {}).get()
                socket.sendText("""{"orderId": "o-1"}""", true).get()
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get()
                exchange.sendResponseHeaders(200, -1); exchange.close()
            }
            start()
        }
        // The first reply prefixes the id with other-, so the wait for a matching reply times out.
        var reply: (String) -> String = { id -> """{"orderId": "other-$id", "status": "ACCEPTED"}""" }
        val replies = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://localhost:8765/order-accepted"), object : WebSocket.Listener {}).get()
        val orders = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://localhost:8765/place-order"), object : WebSocket.Listener {
            // Returning null lets the listener reuse data at once; request(1) asks for the next
            // message, since the default onOpen requests only one.
            override fun onText(socket: WebSocket, data: CharSequence, last: Boolean) = null.also {
                // The regex needs "orderId":" with no space after the colon.
                replies.sendText(reply(Regex("\"orderId\":\"([^\"]+)").find(data)!!.groupValues[1]), true)
                socket.request(1)
            }
        }).get()
        try {
            assertThat(runContractTests()["Place an order"]).contains("Timeout waiting for a message on topic 'order-accepted'")
            reply = { id -> """{"orderId": "$id"}""" }
            assertThat(runContractTests()["Place an order"]).contains("status")
            // Closing the test's listener before starting the mock leaves only the mock answering.
            orders.sendClose(WebSocket.NORMAL_CLOSURE, "").get()
            mock.start()
            // Two runs show the mock answers every request, not just the first.
            repeat(2) { assertThat(runContractTests()["Place an order"]).isNull() }
            assertThat(runContractTests()["Ship an order"]).contains("trackingNumber")
            System.setProperty("RALRARO_CONFIG", config.path)
            config.writeText("test: [${File("src/test/resources/orders-ws.yaml").absolutePath}]\nbrokers: {ws: 'localhost:1'}")
            // Nothing listens on port 1, so the ws check fails before any test runs.
            assertThatThrownBy { runContractTests() }.hasMessageContaining("ws server(s) is not running")
        } finally {
            mock.stop(false)
            service.stop(0)
            // The property is restored even on failure, so later tests read the shared config.
            System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro.yaml")
        }
    }
}
