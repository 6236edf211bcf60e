/*
 * The topics of a contract grouped by the broker server that carries them.
 */
package io.ralraro.async.mock.spec

import io.ralraro.async.ExecutionMode
import io.ralraro.async.mock.broker.BrokerServer
import io.ralraro.async.mock.broker.ServerTopics
import io.ralraro.async.mock.broker.endpoint.BrokerEndpoint
import io.ralraro.core.RalraroConfig

object ServerBindings {
    /**
     * Each topic is paired with every server that carries it, so a topic served by two servers
     * appears in both groups. The host comes from BrokerEndpoint.hostFor with the config, not
     * directly from the spec. Pairs are grouped by BrokerServer equality.
     */
    fun bindingsFor(spec: AsyncSpecification, topics: Set<String>, config: RalraroConfig, mode: ExecutionMode): Set<ServerTopics> =
        topics.flatMap { topic -> spec.serversFor(topic).map { BrokerServer(it.protocol, BrokerEndpoint.hostFor(config, it), AsyncContract(spec, mode)) to topic } }
            .groupBy({ it.first }, { it.second }).map { (server, names) -> ServerTopics(server, names.toSet()) }.toSet()

    /**
     * Returns the distinct protocols across all bindings.
     */
    fun licenseUsageOf(bindings: Set<ServerTopics>): Set<String> = bindings.map { it.server.serverProtocol }.toSet()
}
