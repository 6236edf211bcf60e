/*
 * The broker host of a protocol, from the config's brokers map (kafka: localhost:9092, ...).
 */
package io.ralraro.async.mock.broker.endpoint

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asyncapi.model.Server
import io.ralraro.async.mock.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

data class BrokerEndpoint(val host: String, val protocol: String) {
    companion object {
        /**
         * The protocol is lowercased before the lookup, and there is no fallback: a protocol
         * missing from brokers throws ContractException.
         */
        fun forProtocol(config: RalraroConfig, spec: AsyncSpecification, protocol: String, mode: ExecutionMode): BrokerEndpoint =
            BrokerEndpoint(config.brokers[protocol.lowercase()] ?: throw ContractException("No broker host is configured for protocol '$protocol'"), protocol)

        fun defaultFor(config: RalraroConfig, spec: AsyncSpecification, mode: ExecutionMode): BrokerEndpoint {
            // The spec's first server decides the endpoint; a spec with no servers throws.
            val server = spec.servers().firstOrNull() ?: throw ContractException("The spec ${spec.name()} names no server")
            return BrokerEndpoint(hostFor(config, server), server.protocol)
        }

        /**
         * The configured host replaces the spec's: a KAFKA server at broker:9092 with brokers
         * {kafka: localhost:9092} gives localhost:9092. Without a matching entry, broker:9092 is
         * kept.
         */
        fun hostFor(config: RalraroConfig, server: Server): String = config.brokers[server.protocol.lowercase()] ?: server.host
    }
}
