/*
 * The first test plays the service in a consumer thread. For each payment or refund request it
 * sends a reply that lacks its status, then routes follow-up messages to retry or dead-letter
 * topics. The contract tests of payments.yaml run four times, and before each run followUps is set
 * to the topics that case should use. The thread reads followUps while the test thread changes it
 * between runs. The second test checks the delay arithmetic of the retry strategies.
 */
package io.ralraro.async

import io.ralraro.async.report.AsyncContractTest
import io.ralraro.async.retry.ExponentialBackoffRetryStrategy
import io.ralraro.async.retry.FixedDelayRetryStrategy
import io.ralraro.async.retry.LinearBackoffRetryStrategy
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class RetryJobsTest {
    @Test
    fun `after a broken reply a valid retry or DLQ message passes, both or neither fail, and an invalid retry fails`() {
        val kafka = mapOf("bootstrap.servers" to "localhost:9092", "group.id" to UUID.randomUUID().toString(),
            "key.serializer" to "org.apache.kafka.common.serialization.StringSerializer",
            "value.serializer" to "org.apache.kafka.common.serialization.StringSerializer",
            "key.deserializer" to "org.apache.kafka.common.serialization.StringDeserializer",
            "value.deserializer" to "org.apache.kafka.common.serialization.StringDeserializer")
        val producer = KafkaProducer<String, String>(kafka)
        var followUps = listOf<String>()
        // The flag stops the loop, which checks it at least once per 200 ms poll.
        val running = AtomicBoolean(true)
        // The service under test: it answers each request with a reply that lacks its status, then
        // routes the request to the retry or dead-letter topics that the case names.
        val service = thread {
            KafkaConsumer<String, String>(kafka).use { requests ->
                requests.subscribe(listOf("payment-requested", "refund-requested"))
                while (running.get()) requests.poll(Duration.ofMillis(200)).forEach { request ->
                    val (kind, id) = Regex("\"(\\w+)Id\":\"([^\"]+)").find(request.value())!!.destructured
                    // Goes to "<kind>-accepted", so a payment reply lands on payment-accepted.
                    producer.send(ProducerRecord("$kind-accepted", """{"${kind}Id": "$id"}"""))
                    // A payment forwards the original request to each topic in followUps; a refund
                    // always gets a refund-retry message with only its refundId, the invalid retry
                    // case.
                    val routes = if (kind == "payment") followUps.map { it to request.value() } else listOf("refund-retry" to """{"refundId": "$id"}""")
                    // A thread per request keeps the sleeps from blocking polling; the sleeps run
                    // in sequence, so with two topics the second message goes out 3 s after the
                    // reply.
                    thread { routes.forEach { (topic, message) -> Thread.sleep(1500); producer.send(ProducerRecord(topic, message)) } }
                }
            }
        }
        val config = File.createTempFile("ralraro", ".yaml")
        config.writeText("test: [${File("src/test/resources/payments.yaml").absolutePath}]\nbrokers: {kafka: 'localhost:9092'}")
        System.setProperty("RALRARO_CONFIG", config.path)
        AsyncContractTest.state
        try {
            // Gives the consumer time to join its group; with no auto.offset.reset, Kafka starts
            // at the latest offset, so requests sent earlier would be missed.
            Thread.sleep(3000)
            // The four cases are retry only, DLQ only, both, and neither.
            val verdicts = listOf(listOf("payment-retry"), listOf("payment-dlq"), listOf("payment-dlq", "payment-retry"), listOf()).map { followUps = it; runContractTests() }
            assertThat(verdicts[0]["Request a payment"]).isNull()
            // Every run also checks refunds, and the retry message without amount fails each time;
            // the assertion on the first run shows it.
            assertThat(verdicts[0]["Request a refund"]).contains("Received retry message but validation failed", "amount")
            assertThat(verdicts[1]["Request a payment"]).isNull()
            assertThat(verdicts[2]["Request a payment"]).contains("Message found in DLQ even though retry succeeded")
            assertThat(verdicts[3]["Request a payment"]).contains("'payment-retry'", "'payment-dlq'")
        } finally {
            running.set(false)
            // Waits for the loop to exit, after which use closes the consumer.
            service.join()
            producer.close()
            System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro.yaml")
        }
    }

    @Test
    fun `the strategies give the delays of their comments, and the total budget sums the attempts`() {
        // 11000 ms is 5 + 2 × (4 − 1) seconds.
        assertThat(LinearBackoffRetryStrategy(5, 2).delayFor(4)).isEqualTo(11000)
        // The same sum of 11 s is capped at 8 s.
        assertThat(LinearBackoffRetryStrategy(5, 2, maxDelaySeconds = 8).delayFor(4)).isEqualTo(8000)
        // 18000 ms is 2 × 3² seconds, and the next line caps it at 10 s.
        assertThat(ExponentialBackoffRetryStrategy(2, 3).delayFor(3)).isEqualTo(18000)
        assertThat(ExponentialBackoffRetryStrategy(2, 3, maxDelaySeconds = 10).delayFor(3)).isEqualTo(10000)
        assertThat(FixedDelayRetryStrategy(2).totalDelay(3)).isEqualTo(6000)
        // The budget sums the attempts: 1 + 2 + 3 = 6 s, matching fixed 2 s × 3 on the line above.
        assertThat(LinearBackoffRetryStrategy(1, 1).totalDelay(3)).isEqualTo(6000)
    }
}
