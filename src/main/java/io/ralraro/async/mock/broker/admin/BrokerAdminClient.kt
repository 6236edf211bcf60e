/*
 * Administers one broker server: is it reachable, create topics, messages per topic.
 */
package io.ralraro.async.mock.broker.admin

import java.io.Closeable

interface BrokerAdminClient : Closeable {
    fun isServerRunning(): Boolean
    fun createTopics(topics: List<String>)
    fun messageCountPerTopic(): Map<String, Int>
    fun messageCounts(): Map<String, Int> = messageCountPerTopic()
}
