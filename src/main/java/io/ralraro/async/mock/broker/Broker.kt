/*
 * A broker server (protocol, host) of a contract, and the topics it carries.
 */
package io.ralraro.async.mock.broker

import io.ralraro.async.mock.spec.AsyncContract

data class BrokerServer(val serverProtocol: String, val serverHost: String, val contract: AsyncContract) {
    override fun equals(other: Any?): Boolean = other is BrokerServer && other.serverProtocol == serverProtocol && other.serverHost == serverHost
    override fun hashCode(): Int = serverProtocol.hashCode() * 31 + serverHost.hashCode()
}

data class ServerTopics(val server: BrokerServer, val topics: Set<String>)
