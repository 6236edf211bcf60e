/*
 * Sends and receives messages over WebSocket for one configured server. Each send opens a new
 * connection to a URL built from the server base and the channel name, writes one frame, then
 * closes. Each subscribe starts a thread that keeps a connection open and hands the session to
 * receiveMessages with the callback and a readiness latch. Subscriber threads, the session map,
 * the HTTP client and the coroutine scope are shared by the whole instance. shutdown closes
 * sessions, interrupts and joins threads, then closes the client, so it should come after all
 * sends and subscribes.
 */
package io.ralraro.async.websocket

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.websocket.AsyncMessage as Message
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageResult
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.async.internal.websocket.config.ChannelConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebSocketClient(
    serverUrl: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val channelConfig: ChannelConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.WS_PROTOCOL
) : AsyncRalraroRunner {
    private val serverUrl: String = if (!serverUrl.isBlank()) normalizeUrl(serverUrl) else "ws://localhost:8080"
    private val subscriberThreads = mutableListOf<Thread>()
    private val sessions = ConcurrentHashMap<String, DefaultClientWebSocketSession>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val httpClient = HttpClient(CIO) {
        install(WebSockets) {
            // Configure WebSocket client options
            pingIntervalMillis = (channelConfig.properties["ping.interval"] as? String)?.toLongOrNull() ?: 20000L
            maxFrameSize = (channelConfig.properties["max.frame.size"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE
        }
        engine {
            // The default request timeout is 60000 ms.
            requestTimeout = (channelConfig.properties["request.timeout"] as? String)?.toLongOrNull() ?: 60000L
        }
    }

    private fun normalizeUrl(url: String): String {
        return when {
            url.startsWith("ws://") || url.startsWith("wss://") -> url
            url.startsWith("http://") -> url.replace("http://", "ws://")
            url.startsWith("https://") -> url.replace("https://", "wss://")
            else -> "ws://$url"
        }
    }

    init {
        debugLogWithTag("WebSocket Client initialized with endpoint: $serverUrl", executionMode)
    }

    private fun logServerUrl() {
        consoleLogWithTag("Using WebSocket server at: $serverUrl", executionMode)
    }

    override fun send(
        exchangeRecord: ExchangeRecord,
        context: ExchangeContext,
        message: Message?
    ): AsyncResult {
        // Elapsed time starts here, so it includes building the message as well as the network
        // send.
        val startTime = Instant.now()

        // An explicitly passed message takes precedence over one generated from the record through
        // the resolver.
        val messageToSend = message ?: exchangeRecord.messagePattern.generateMessage(exchangeRecord.topic, null)

        if (verbose) {
            consoleLogWithTag("Sending a message to WebSocket channel '${exchangeRecord.channelName}':\n${messageToSend.displayString()}", executionMode)
        }

        // sendMessage reports any failure as a ContractException, which the catch below turns into
        // a failed result instead of letting it propagate. The message filter is passed only on
        // success.
        return try {
            logServerUrl()
            sendMessage(exchangeRecord.channelName, messageToSend)

            AsyncResult(
                actualMessageResult = MessageResult.create(messageToSend, Result.Success(), AsyncProtocol.WS_PROTOCOL, exchangeRecord.filter),
                operationExchange = context,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(messageToSend, Result.Failure(errorMessage), AsyncProtocol.WS_PROTOCOL),
                operationExchange = context,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Blocks the caller until the subscriber signals readiness or 10 s pass, then for a further
     * configured delay. Only after that is the thread registered for shutdown.
     */
    override fun subscribe(name: String, executionMode: ExecutionMode, channelName: String, onMessage: (Message) -> Unit): Thread {
        consoleLogWithTag("Subscribing to the WebSocket channel: '$channelName'...", executionMode)

        val readyLatch = CountDownLatch(1)

        val thread = Thread {
            runSubscriberSafely(channelName, onMessage, readyLatch, executionMode)
        }

        thread.start()

        // Wait for subscriber to be ready (with timeout)
        readyLatch.await(10, TimeUnit.SECONDS)
        // The await result is ignored, so after a 10 s timeout subscription continues as if ready.
        // This extra wait applies in every case.
        Thread.sleep(settings.timeToWaitForSubscriberToBeReady)

        // Guarded by the same lock that shutdown holds while iterating and clearing the list.
        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }
        return thread
    }

    override fun shutdown() {
        // Shutdown all subscriber threads and close WebSocket sessions
        synchronized(subscriberThreads) {
            // With no threads and no sessions only the HTTP client is closed.
            if (subscriberThreads.isNotEmpty() || sessions.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} WebSocket subscriber thread(s)...", executionMode)

                // Close all WebSocket sessions first
                runBlocking {
                    sessions.values.forEach { session ->
                        runCatching {
                            // Each close failure is swallowed so that one broken session does not
                            // stop the rest from closing.
                            session.close(CloseReason(CloseReason.Codes.NORMAL, "Client shutdown"))
                        }
                    }
                    // The map is cleared inside runBlocking, after every close call has returned.
                    sessions.clear()
                }

                // Interrupt all subscriber threads
                subscriberThreads.forEach { thread ->
                    runCatching {
                        // Interrupting lets runSubscriberSafely recognize the shutdown and end
                        // quietly.
                        thread.interrupt()
                    }
                }

                // Wait for threads to terminate with timeout
                subscriberThreads.forEach { thread ->
                    runCatching {
                        // Waits at most 2000 ms per thread, so three stuck threads can delay
                        // shutdown by about 6 s.
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: WebSocket subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                        }
                    }
                }

                subscriberThreads.clear()
                debugLogWithTag("WebSocket subscriber threads shutdown complete", executionMode)
            }

            // Close HTTP client
            runCatching {
                // The client is closed only after sessions and threads are handled, since the
                // subscribers use it; a client used only for sends is closed too.
                httpClient.close()
                scope.cancel()
                debugLogWithTag("WebSocket client closed", executionMode)
            }
        }
    }

    /**
     * Blocks the calling thread for the whole connect, send and close cycle; every call opens its
     * own connection.
     */
    private fun sendMessage(channelName: String, message: Message) {
        runBlocking {
            try {
                httpClient.webSocket(buildUrl(channelName)) {
                    val messageValue = message.value
                    // StringValue goes out as a text frame and BinaryValue as one final binary
                    // frame. Any other value is sent as text using its string literal.
                    when (messageValue) {
                        is StringValue -> {
                            send(Frame.Text(messageValue.string))
                        }
                        is BinaryValue -> {
                            send(Frame.Binary(true, messageValue.byteArray))
                        }
                        else -> {
                            // Try to convert to string for other types
                            send(Frame.Text(messageValue.toStringLiteral()))
                        }
                    }
                    consoleLogWithTag("Message sent successfully to WebSocket channel '$channelName'", executionMode)
                    // Closing with NORMAL ends the connection cleanly once the single frame is
                    // written.
                    close(CloseReason(CloseReason.Codes.NORMAL, "Message sent"))
                }
            } catch (e: Exception) {
                val msg = "Failed to send message to WebSocket channel '$channelName': ${e.message}"
                consoleLogWithTag(msg, executionMode)
                // The error is rethrown tagged with the execution mode; send catches it and turns
                // it into a failed result.
                throw ContractException(withTag(msg, executionMode))
            }
        }
    }

    /**
     * Runs on the subscriber thread and blocks it for as long as the webSocket block keeps
     * running.
     */
    private fun runSubscriber(channelName: String, onMessage: (Message) -> Unit, latch: CountDownLatch) {
        runBlocking {
                try {
                    httpClient.webSocket(buildUrl(channelName)) {
                        receiveMessages(this@WebSocketClient, channelName, latch, onMessage)
                    }
                } catch (e: Exception) {
                    // Counts down on failure so subscribe stops waiting at once instead of running
                    // out its 10 s timeout.
                    latch.countDown()
                    val msg = "Error subscribing to WebSocket channel '$channelName': ${e.message}"
                    consoleLogWithTag(msg, executionMode)
                    throw ContractException(withTag(msg, executionMode))
                }
            }
    }

    /**
     * Treats interruption as a normal shutdown, whether it is thrown directly or wrapped as the
     * cause of another exception. Any other error is logged with a hint about the server and
     * rethrown, which ends the thread.
     */
    private fun runSubscriberSafely(
        channelName: String,
        onMessage: (Message) -> Unit,
        latch: CountDownLatch,
        mode: ExecutionMode
    ) {
        try {
            runSubscriber(channelName, onMessage, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
        } catch (e: Throwable) {
            if (e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                return
            }
            consoleLogWithTag("Failed to subscribe to the channel '$channelName':$newLine${e.message}", mode)
            consoleLogWithTag("Ensure that WebSocket server is running and accessible.", mode)
            throw e
        }
    }

    private fun buildUrl(endpoint: String): String {
        val uri = URI(serverUrl)
        val basePath = uri.path.orEmpty().trimEnd('/')
        val appendedPath = if (endpoint.startsWith("/")) endpoint else "/$endpoint"
        val url = buildString {
            append(uri.scheme ?: "ws")
            append("://")
            append(uri.host)
            if (uri.port > 0) {
                append(":")
                append(uri.port)
            }
            append(basePath)
            append(appendedPath)
            if (!uri.query.isNullOrBlank()) {
                append("?")
                append(uri.query)
            }
        }
        return url
    }
}
