/*
 * The admin client of a Kafka server: reachability, topic creation, records per topic.
 */
package io.ralraro.async.kafka

import io.ralraro.async.mock.broker.admin.BrokerAdminClient
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.common.TopicPartition
import java.util.concurrent.TimeUnit

class KafkaAdminClient(bootstrapServers: String) : BrokerAdminClient {
    /**
     * Requests and default API calls time out after 5 seconds, so an unreachable broker fails fast
     * instead of blocking.
     */
    private val admin = Admin.create(mapOf<String, Any>(
        AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
        AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG to 5000,
        AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG to 5000,
    ))

    /**
     * Any exception, a timeout or an empty node list reports the server as not running.
     */
    override fun isServerRunning(): Boolean = runCatching { admin.describeCluster().nodes().get(5, TimeUnit.SECONDS).isNotEmpty() }.getOrDefault(false)

    override fun createTopics(topics: List<String>) {
        // Existing names are read first so that only missing topics are created; when all
        // requested topics exist, nothing is sent.
        val existing = admin.listTopics().names().get(10, TimeUnit.SECONDS)
        val missing = topics.filter { it !in existing }
        // New topics get one partition and replication factor 1, and the call waits up to 10
        // seconds for all of them.
        if (missing.isNotEmpty()) admin.createTopics(missing.map { NewTopic(it, 1, 1.toShort()) }).all().get(10, TimeUnit.SECONDS)
    }

    override fun messageCountPerTopic(): Map<String, Int> {
        // Names that start with "__" are left out, which skips the broker's internal topics.
        val topics = admin.listTopics().names().get(10, TimeUnit.SECONDS).filterNot { it.startsWith("__") }
        val partitions = admin.describeTopics(topics).allTopicNames().get(10, TimeUnit.SECONDS)
            .flatMap { (name, description) -> description.partitions().map { TopicPartition(name, it.partition()) } }
        val earliest = admin.listOffsets(partitions.associateWith { OffsetSpec.earliest() }).all().get(10, TimeUnit.SECONDS)
        val latest = admin.listOffsets(partitions.associateWith { OffsetSpec.latest() }).all().get(10, TimeUnit.SECONDS)
        // A topic's count is the sum over its partitions of the latest minus the earliest offset.
        // Partitions at 3..10 and 0..5 give 7 + 5 = 12, the records still retained.
        return partitions.groupBy { it.topic() }.mapValues { (_, parts) -> parts.sumOf { (latest.getValue(it).offset() - earliest.getValue(it).offset()).toInt() } }
    }

    override fun close() = admin.close()
}
