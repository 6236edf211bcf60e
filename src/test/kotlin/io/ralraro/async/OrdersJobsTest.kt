/*
 * End-to-end contract checks against a Kafka broker on localhost:9092. The companion starts a mock
 * built from two specs and a small HTTP service on port 9011 that plays the system under test. Its
 * /ship and /cancellations handlers read volatile fields, so each test can change their answers
 * between calls to runContractTests. runContractTests returns each test's display name, with its
 * failure text or null when it passed. All tests share the mock, the producer and the
 * RALRARO_CONFIG property, so any test that moves the property puts it back in a finally block.
 */
package io.ralraro.async

import com.sun.net.httpserver.HttpServer
import io.ralraro.async.mock.impl.AsyncMockServer
import io.ralraro.async.mock.model.Expectation
import io.ralraro.async.mock.spec.AsyncContract
import io.ralraro.async.report.AsyncContractTest
import io.ralraro.async.test.RalraroAsyncContractTest
import io.ralraro.async.config.ralraroConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.UUID

/** Runs the contract tests of the configured specs: each test's name and its failure text, null when it passed. */
internal fun runContractTests(): Map<String, String?> =
    object : RalraroAsyncContractTest {}.createDynamicTests().toList().associate { test ->
        test.displayName to try { test.executable.execute(); null } catch (e: AssertionError) { e.message }
    }

class OrdersJobsTest {
    companion object {
        private val spec = File("src/test/resources/orders.yaml")
        /**
         * With auto.offset.reset set to latest, a new consumer group starts at the end of each
         * partition, so it sees only messages sent after its partitions are assigned.
         */
        private val kafka = mapOf("bootstrap.servers" to "localhost:9092",
            "key.serializer" to "org.apache.kafka.common.serialization.StringSerializer",
            "value.serializer" to "org.apache.kafka.common.serialization.StringSerializer",
            "key.deserializer" to "org.apache.kafka.common.serialization.StringDeserializer",
            "value.deserializer" to "org.apache.kafka.common.serialization.StringDeserializer",
            "auto.offset.reset" to "latest")
        /**
         * Built only on first use, by the /ship handler or by the third test.
         */
        private val producer by lazy { KafkaProducer<String, String>(kafka) }
        /**
         * These fields are volatile because the test thread writes them while the HTTP server's
         * own thread reads them inside the handlers.
         */
        @Volatile private var shipStatus = 200
        @Volatile private var cancellationStatus = 200
        /**
         * The message /ship publishes; the first test later drops its trackingNumber to break the
         * contract.
         */
        @Volatile private var shipped = """{"orderId": "o-1", "trackingNumber": "T-1"}"""
        private lateinit var mock: AsyncMockServer
        private lateinit var service: HttpServer

        @BeforeAll @JvmStatic fun start() {
            // This must come before the first access to AsyncContractTest.state, so that state is
            // built from this config.
            System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro.yaml")
            AsyncContractTest.state // its config is read once, from this file
            mock = AsyncMockServer(listOf(spec, File("src/test/resources/order-notes.yaml")).map { AsyncContract.load(it, ExecutionMode.MOCK) }, ExecutionMode.MOCK, ralraroConfig())
            mock.start()
            service = HttpServer.create(InetSocketAddress("localhost", 9011), 0).apply {
                createContext("/ship") { exchange ->
                    if (shipStatus == 200) producer.send(ProducerRecord("order-shipped", shipped)).get()
                    // A length of -1 tells HttpServer that no body follows.
                    exchange.sendResponseHeaders(shipStatus, -1); exchange.close()
                }
                createContext("/cancellations") { exchange ->
                    exchange.sendResponseHeaders(cancellationStatus, 9); exchange.responseBody.use { it.write("cancelled".toByteArray()) }
                }
                start()
            }
        }

        /**
         * stop(0) closes the HTTP server without waiting for open exchanges.
         */
        @AfterAll @JvmStatic fun stop() { mock.stop(false); service.stop(0) }
    }

    @Test
    fun `contract tests pass against the mock and the service, fail on a broken message, trigger or side effect`() {
        // With both endpoints answering 200 and a valid shipped message, all three scenarios pass.
        assertThat(runContractTests()).isEqualTo(mapOf("Place an order" to null, "Ship an order" to null, "Cancel an order" to null))
        // A 404 from /cancellations makes the side-effect check of "Cancel an order" fail.
        cancellationStatus = 404
        assertThat(runContractTests()["Cancel an order"]).contains("The intended side effect did not happen")
        cancellationStatus = 200
        // After restoring 200, a shipped message without trackingNumber fails validation, and the
        // failure text names the missing field.
        shipped = """{"orderId": "o-2"}"""
        assertThat(runContractTests()["Ship an order"]).contains("trackingNumber")
        // With 500, /ship publishes nothing, and the reported failure is the trigger's own.
        shipStatus = 500
        assertThat(runContractTests()["Ship an order"]).contains("Failed to trigger the event")
    }

    @Test
    fun `a config with no spec and a broker that is down stop the contract test before any test runs`() {
        val config = File.createTempFile("ralraro", ".yaml")
        try {
            // Both runs read the same file with different contents, and each run is expected to
            // fail for its own reason.
            System.setProperty("RALRARO_CONFIG", config.path)
            config.writeText("test: []")
            // runContractTests catches only AssertionError, so the ContractException thrown for an
            // empty test list reaches assertThatThrownBy.
            assertThatThrownBy { runContractTests() }.isInstanceOf(ContractException::class.java).hasMessageStartingWith("Please provide one or more spec(s)")
            // Nothing listens on port 1, so the broker check fails before any test runs.
            config.writeText("test: [${spec.absolutePath}]\nbrokers: {kafka: 'localhost:1'}")
            assertThatThrownBy { runContractTests() }.hasMessageContaining("server(s) is not running")
        } finally {
            System.setProperty("RALRARO_CONFIG", "src/test/resources/ralraro.yaml")
        }
    }

    @Test
    fun `the mock replies with the request's correlation id, records an invalid message and checks expectations`() {
        // A random group id has no committed offsets, so the latest reset applies and only new
        // replies are read.
        val replies = KafkaConsumer<String, String>(kafka + ("group.id" to UUID.randomUUID().toString()))
        replies.subscribe(listOf("order-accepted"))
        // The loop polls until partitions are assigned; replies produced before that point could
        // fall behind the consumer's starting position and be missed.
        while (replies.assignment().isEmpty()) replies.poll(Duration.ofMillis(100))
        // Clears earlier runs' tracked valid notes, so the wait further down sees only this run's
        // note.
        val notes = File("build/reports/ralraro/async/tracked-messages/order-notes/valid").apply { deleteRecursively() }
        producer.send(ProducerRecord("order-notes", """{"orderId": "o-1", "note": "gift"}""")).get()
        // Two valid orders with random ids, so each reply can be matched to its request by id.
        val ids = List(2) { UUID.randomUUID().toString() }
        ids.forEach { producer.send(ProducerRecord("place-order", """{"orderId": "$it", "item": "book"}""")).get() }
        // A numeric orderId breaks the contract: the mock records it as invalid and sends no
        // reply, which is why exactly two replies are expected.
        producer.send(ProducerRecord("place-order", """{"orderId": 7}""")).get()

        val received = mutableListOf<String>()
        // One 15-second deadline covers both waits that follow.
        val deadline = System.currentTimeMillis() + 15000
        while (received.size < 2 && System.currentTimeMillis() < deadline) received += replies.poll(Duration.ofMillis(200)).map { it.value() }
        replies.close()
        assertThat(received).hasSize(2).allMatch { it.contains("ACCEPTED") }
        assertThat(received.joinToString()).contains(ids[0], ids[1])
        // The invalid order was written under the place-order invalid directory.
        assertThat(File("build/reports/ralraro/async/tracked-messages/place-order/invalid").list()).isNotEmpty()
        // The note must be tracked before the expectations are checked, so that its single message
        // is counted.
        while (notes.list().isNullOrEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)

        // order-notes is a topic that the service both receives and sends on: its one message counts once
        mock.setExpectations(listOf(Expectation("place-order", 1000), Expectation("order-notes", 1)))
        // Reading responseCode sends the GET; a 400 reports unmet expectations.
        val verification = URI("http://localhost:9000/_ralraro/verifications").toURL().openConnection() as java.net.HttpURLConnection
        assertThat(verification.responseCode).isEqualTo(400)
        // Only the place-order count falls short of 1000, because the one note meets its
        // expectation of 1.
        assertThat(mock.expectationVerificationResult().errors.single()).startsWith("Expected 1000 on topic place-order but received")
    }
}
