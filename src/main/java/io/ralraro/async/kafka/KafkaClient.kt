/*
 * The Kafka transport on kafka-clients: send writes one record with the message's headers and
 * payload; subscribe polls the topic on its own thread from the moment it is assigned.
 */
package io.ralraro.async.kafka

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageResult
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.internal.websocket.config.ChannelConfig
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.async.websocket.AsyncMessage
import io.ralraro.async.websocket.AsyncRalraroRunner
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.joda.time.Instant
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class KafkaClient(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean,
    override val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val channelConfig: ChannelConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.KAFKA_PROTOCOL,
) : AsyncRalraroRunner {
    /**
     * Consumer threads started by subscribe; every access synchronizes on the list so that
     * shutdown sees each thread that subscribe added.
     */
    private val threads = mutableListOf<Thread>()
    /**
     * The producer is created on the first use; max.block.ms of 10 seconds bounds how long a send
     * waits for metadata or buffer space.
     */
    private val producer by lazy {
        KafkaProducer<String, String>(mapOf(
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.MAX_BLOCK_MS_CONFIG to 10000,
        ))
    }

    override fun send(exchangeRecord: ExchangeRecord, context: ExchangeContext, message: AsyncMessage?): AsyncResult {
        val startTime = Instant.now()
        // Without an explicit message, one is generated from the record's pattern with no
        // correlation value.
        val toSend = message ?: exchangeRecord.messagePattern.generateMessage(exchangeRecord.topic, null)
        if (verbose) consoleLogWithTag("Sending a message to topic '${exchangeRecord.topic}':\n${toSend.displayString()}", executionMode)
        val result = try {
            val record = ProducerRecord<String, String>(exchangeRecord.topic, toSend.payloadAsString)
            // Each header value is sent as the bytes of its toString, and a null value as an empty
            // array.
            toSend.headers.forEach { (key, value) -> record.headers().add(key, (value?.toString() ?: "").toByteArray()) }
            // Blocks up to 10 seconds for the broker's acknowledgement; a timeout or send error
            // lands in the catch and becomes a Failure result instead of propagating.
            producer.send(record).get(10, TimeUnit.SECONDS)
            // Only the success result is given the record's filter.
            MessageResult.create(toSend, Result.Success(), protocol, exchangeRecord.filter)
        } catch (e: Exception) {
            MessageResult.create(toSend, Result.Failure("Failed to send the message to topic '${exchangeRecord.topic}': ${e.message}"), protocol)
        }
        // Duration is wall time in milliseconds, measured from before message generation until the
        // result is built.
        return AsyncResult(actualMessageResult = result, operationExchange = context, duration = Instant.now().millis - startTime.millis)
    }

    override fun subscribe(name: String, executionMode: ExecutionMode, channelName: String, onMessage: (AsyncMessage) -> Unit): Thread {
        val ready = CountDownLatch(1)
        // Each subscription gets a random group id, so every subscriber receives all records
        // independently. With offset reset set to latest, only records written after assignment
        // are seen.
        val thread = Thread {
            KafkaConsumer<String, String>(mapOf(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers,
                ConsumerConfig.GROUP_ID_CONFIG to "ralraro-${UUID.randomUUID()}",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "latest",
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.java,
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.java,
            )).use { consumer ->
                try {
                    consumer.subscribe(listOf(channelName))
                    // Polls until the group assigns partitions, since there is no position to fix
                    // before that.
                    while (consumer.assignment().isEmpty()) consumer.poll(Duration.ofMillis(100))
                    // Calling position resolves the latest offset now, so records produced after
                    // the latch opens are read even if they arrive before the next poll.
                    consumer.assignment().forEach { consumer.position(it) }
                    ready.countDown()
                    while (!Thread.interrupted()) { // clears the flag on the way out, so that close does not fail
                        consumer.poll(Duration.ofMillis(200)).forEach { record ->
                            val headers = record.headers().associate { it.key() to String(it.value()) }
                            onMessage(AsyncMessage(record.topic(), headers, AsyncMessage.parsePayload(record.value())))
                        }
                    }
                } catch (e: InterruptException) {
                    Thread.interrupted() // shut down; cleared so that close does not fail
                } catch (e: Exception) {
                    // Any other failure ends the thread after logging, and the caller is not told.
                    consoleLogWithTag("Failed to subscribe to the topic '$channelName': ${e.message}", executionMode)
                }
            }
        }
        thread.start()
        // Waits at most 15 seconds for assignment and carries on even if the latch never opened.
        ready.await(15, TimeUnit.SECONDS)
        // Then pauses for the configured time before returning the thread.
        Thread.sleep(settings.timeToWaitForSubscriberToBeReady)
        // The thread is registered so that shutdown can interrupt it.
        synchronized(threads) { threads.add(thread) }
        return thread
    }

    override fun shutdown() {
        synchronized(threads) {
            // Each thread is interrupted and given up to 2 seconds to close its consumer before
            // the next one is handled.
            threads.forEach { it.interrupt(); it.join(2000) }
            threads.clear()
        }
        // Producer close is bounded to 2 seconds, and any error from it is ignored.
        runCatching { producer.close(Duration.ofSeconds(2)) }
    }
}
