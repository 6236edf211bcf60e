/*
 * Places a loaded spec on brokers: the servers of each topic, with the host that the config gives
 * for their protocol taking the place of the host that the spec names. LicenseChecker gathers the
 * channel bindings of a test's topics and the protocols that the licence usage records.
 */
package io.ralraro.async.hook

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asyncapi.model.Server
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.mock.broker.endpoint.BrokerEndpoint
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.websocket.ChannelBinding
import io.ralraro.core.RalraroConfig

class BrokerConfig(val contractSpec: AsyncContract) {
    fun serversFor(topic: String, config: RalraroConfig = ralraroConfig()): List<Server> =
        contractSpec.specification.serversFor(topic).map { it.copy(host = BrokerEndpoint.hostFor(config, it)) }

    companion object {
        fun load(info: SpecExecutionInfo, mode: ExecutionMode): BrokerConfig = AsyncContract.load(info.specFile, mode).brokerConfig
    }
}

object LicenseChecker {
    fun collectBindings(brokerConfig: BrokerConfig, topics: Set<String>, config: RalraroConfig, mode: ExecutionMode): Set<ChannelBinding> =
        topics.flatMap { topic -> brokerConfig.serversFor(topic, config).map { ChannelBinding(topic, it) } }.toSet()

    fun protocolsFor(bindings: Set<ChannelBinding>): Set<String> = bindings.map { it.server.protocol }.toSet()

    /**
     * A channel's name gives its address; an address stays as it is.
     */
    fun resolveTopicName(brokerConfig: BrokerConfig, topic: String, config: RalraroConfig, mode: ExecutionMode): String {
        val spec = brokerConfig.contractSpec.specification
        return spec.channels()[topic]?.let { spec.address(topic, it) } ?: topic
    }
}
