/*
 * The transport of one broker server: sends a record's message, subscribes to a channel, shuts
 * down. ServerClientFactory picks the transport and the admin client by the server's protocol.
 */
package io.ralraro.async.websocket

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.internal.websocket.config.ChannelConfig
import io.ralraro.async.kafka.KafkaAdminClient
import io.ralraro.async.kafka.KafkaClient
import io.ralraro.async.mock.broker.admin.BrokerAdminClient
import io.ralraro.async.mock.spec.AsyncSpecification
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver

/**
 * Each implementation is one broker transport, built by ServerClientFactory. send handles one
 * record of an exchange, subscribe hands each message on channelName to onMessage and returns a
 * Thread, and shutdown ends the client.
 */
interface AsyncRalraroRunner {
    val settings: TimeoutConfig
    val externalConfig: AsyncExternalConfig
    val channelConfig: ChannelConfig
    val protocol: AsyncProtocol

    fun send(exchangeRecord: ExchangeRecord, context: ExchangeContext, message: AsyncMessage?): AsyncResult

    fun subscribe(name: String, executionMode: ExecutionMode, channelName: String, onMessage: (AsyncMessage) -> Unit): Thread

    fun shutdown()

    object ServerClientFactory {
        // The when has no else branch, so every AsyncProtocol value must be covered for this to
        // compile. A new protocol needs a branch here and in createAdminClient.
        fun create(
            protocol: String, host: String, mode: ExecutionMode, resolver: Resolver, verbose: Boolean,
            timeout: TimeoutConfig, externalConfig: AsyncExternalConfig, ralraroConfig: RalraroConfig,
            specification: AsyncSpecification,
        ): AsyncRalraroRunner = when (AsyncProtocol.from(protocol)) {
            // The Kafka and WebSocket clients take the same arguments, each with a fresh
            // ChannelConfig built from externalConfig.properties.
            AsyncProtocol.KAFKA_PROTOCOL -> KafkaClient(host, mode, resolver, verbose, timeout, externalConfig, ChannelConfig(externalConfig.properties))
            AsyncProtocol.WS_PROTOCOL -> WebSocketClient(host, mode, resolver, verbose, timeout, externalConfig, ChannelConfig(externalConfig.properties))
        }

        // Picks the admin client for the same protocol as create does. Only the host is passed on.
        fun createAdminClient(protocol: String, host: String, mode: ExecutionMode, specification: AsyncSpecification, ralraroConfig: RalraroConfig): BrokerAdminClient =
            when (AsyncProtocol.from(protocol)) {
                AsyncProtocol.KAFKA_PROTOCOL -> KafkaAdminClient(host)
                // The WebSocket admin client only tests that the host's port accepts a connection,
                // creates no topics, and reports the per-channel counts that this process's
                // WebSocket subscriptions have recorded.
                AsyncProtocol.WS_PROTOCOL -> WebSocketAdminClient(host)
            }
    }
}
