/*
 * Receives and checks asynchronous messages for one exchange, with optional request/reply and
 * error topics. consumeFrom and awaitMessage both go through subscribeWithFallback, which keeps at
 * most one listener thread per topic in pendingThread, runs a produce step, and schedules that
 * listener's stop; the stop is skipped if a newer call on that topic has bumped its generation.
 * The listener pushes every incoming message into an unbounded channel keyed by the unresolved
 * topic name, and receiveWithTimeout reads that same channel, dropping messages that do not match
 * the expected value. consumeAndValidate wraps awaitMessage, runs the trigger hook just before
 * waiting, validates the message and turns any exception into a failed AsyncResult.
 */
package io.ralraro.async.exchange

import io.ralraro.async.ExecutionMode
import io.ralraro.async.websocket.AsyncMessage as Message
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.internal.exchange.runner.factory.ReceiverFactory
import io.ralraro.async.internal.result.orSuccess
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.hook.BrokerConfig
import io.ralraro.async.hook.LicenseChecker
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.async.websocket.AsyncRalraroRunner
import io.ralraro.async.websocket.ChannelBinding
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.Instant
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.ConcurrentHashMap

class MessageConsumer(
    val scenarioName: String,
    val verbose: Boolean,
    val context: ExchangeContext,
    val resolver: Resolver,
    val ralraroConfig: RalraroConfig,
    val brokerConfig: BrokerConfig,
    val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    val executionMode: ExecutionMode = ExecutionMode.TEST
) {

    /**
     * A single thread runs the delayed listener-stop tasks in submission order, so a zero-delay
     * stop can still run after an earlier scheduled one. The thread is a daemon and ends when idle,
     * so a discarded consumer leaves no thread behind.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1) { Thread(it).apply { isDaemon = true } }.apply { setKeepAliveTime(1, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Holds the listener thread of each topic, shared by all subscriptions to it; a topic has none
     * when no listener is running or after interruptIfCurrent has stopped it. The retry and DLQ
     * reads wait on two topics at the same time.
     */
    private val pendingThread = ConcurrentHashMap<String, Thread>()
    /**
     * Counts subscribeWithFallback calls per topic so that a scheduled stop can tell whether a
     * newer subscription to that topic has started since it was scheduled.
     */
    private val generation = ConcurrentHashMap<String, AtomicInteger>()

    fun getAdapterConfig(): ActionType = context.firstRecord.action
    fun getTopicName(): String = context.firstRecord.topic
    fun getGroupId(): String = context.firstRecord.operationId
    fun getReplyTopicName(): String? = context.secondRecord?.topic
    /**
     * Null when the exchange has no retry operation or that operation has no operation record.
     */
    fun getErrorTopicName(): String? = context.retryOperation?.operation?.topic

    // ── Receiving ──
    fun consume(
        timeout: TimeoutConfig = TimeoutConfig()
    ): AsyncResult = consumeFrom(context, timeout)

    /**
     * With a reply record, the reply listener starts before the main client runs, so a reply sent
     * quickly is already buffered. Any exception from that path becomes a failed AsyncResult, and
     * the listener is stopped 10 seconds later. Without a reply record, exceptions from the main
     * client propagate to the caller.
     */
    fun consumeFrom(
        ctx: ExchangeContext,
        timeout: TimeoutConfig
    ): AsyncResult {
        val testStart = Instant.now()
        val mainRecord = ctx.firstRecord
        val replyRecord = ctx.secondRecord
        val mainClient = createSubscription(mainRecord, timeout)

        return if (replyRecord != null) {
            val replyClient = createSubscription(replyRecord, timeout)
            subscribeWithFallback(
                topic = replyRecord.topic,
                runner = replyClient,
                beforeSubscribe = { },
                onError = { e ->
                    AsyncResult(
                        MessageResult.create(
                            message = null,
                            result = Result.Failure(
                                e.message ?: "Some error occurred while subscribing to the topic '${replyRecord.topic}'"
                            ),
                            protocol = replyClient.protocol
                        ),
                        operationExchange = ctx,
                        duration = Instant.now().millis - testStart.millis
                    )
                },
                produce = { mainClient.send(mainRecord, ctx, null) },
                immediate = false
            )
        } else {
            mainClient.send(mainRecord, ctx, null)
        }
    }

    /**
     * Unlike consumeFrom, a failure here is thrown as a ContractException carrying the resolved
     * failure report. The listener stop is scheduled with no delay once the message is returned or
     * the error is thrown.
     */
    fun awaitMessage(
        record: ExchangeRecord,
        value: Value? = null,
        timeout: TimeoutConfig = TimeoutConfig(),
        onWait: () -> Unit = {}
    ): Message {
        val waitStart = Instant.now()
        val subscriberRunner = createSubscription(record, timeout)
        return subscribeWithFallback(
            topic = record.topic,
            runner = subscriberRunner,
            beforeSubscribe = {
                if (verbose) {
                    consoleLogWithTag("Waiting for a message on topic '${record.topic}'...", executionMode)
                }
                onWait()
            },
            onError = { e ->
                val asyncResult = AsyncResult(
                    MessageResult.create(
                        message = null,
                        result = Result.Failure(
                            e.message ?: "Some error occurred while subscribing to the topic '${record.topic}'"
                        ),
                        protocol = subscriberRunner.protocol
                    ),
                    operationExchange = context,
                    duration = Instant.now().millis - waitStart.millis
                ).resolveAgainstExchange()
                throw ContractException(asyncResult.getFailureReport(), record.topic)
            },
            produce = { receiveWithTimeout(record, value, timeout.messageWaitTimeout) },
            immediate = true
        )
    }

    /**
     * Every Throwable is logged, printed and rethrown wrapped in a RuntimeException, so callers
     * never receive an AsyncResult for a failed execution.
     */
    fun publish(timeout: TimeoutConfig = TimeoutConfig()): AsyncResult {
        val testStart = Instant.now()
        try {
            return ReceiverFactory.create(this, context, executionMode).execute(timeout, testStart)
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while executing the test: ${e.message}", executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }

    fun collectTopics(): Set<ChannelBinding> {
        // listOfNotNull drops a missing reply or error topic, and toSet collapses a reply topic
        // that has the same name as the main topic.
        val topicNames = listOfNotNull(getTopicName(), getReplyTopicName(), getErrorTopicName()).toSet()
        return LicenseChecker.collectBindings(brokerConfig, topicNames, ralraroConfig, executionMode)
    }

    /**
     * Returns null when the result holds no actual message.
     */
    fun extractValue(result: AsyncResult, record: ExchangeRecord): Value? =
        result.actualMessage?.let { message ->
            record.messagePattern.extractFrom(message, resolver)?.withDefault(null) { it }
        }

    fun resolveProtocol(record: ExchangeRecord, timeout: TimeoutConfig): AsyncProtocol =
        createSubscription(record, timeout).protocol

    /**
     * The protocol is read from a separate runner before waiting, so even a failed result reports
     * which protocol was expected.
     */
    fun consumeAndValidate(record: ExchangeRecord, value: Value?, timeout: TimeoutConfig, testStart: Instant): AsyncResult {
        val protocol = createSubscription(record, timeout).protocol
        return try {
            // A failing trigger hook throws before the wait begins; awaitMessage's onError turns
            // that into a ContractException, which the catch below converts into a failed result.
            val message = awaitMessage(record, value, timeout, onWait = { runTriggerHook() })
            val validation = record.messagePattern.validate(message, resolver, record.specPath, ralraroConfig.isResponseValueValidationEnabled())
            AsyncResult(
                MessageResult.create(message, validation, protocol, record.messagePattern),
                operationExchange = context,
                duration = Instant.now().millis - testStart.millis
            )
        } catch (e: Exception) {
            // Timeouts, trigger-hook failures and subscription errors all end up here, and the
            // duration is still measured from testStart.
            AsyncResult(
                MessageResult.create(
                    message = null,
                    result = Result.Failure(e.message ?: "Some error occurred while waiting for a message on topic '${record.topic}'"),
                    protocol = protocol
                ),
                operationExchange = context,
                duration = Instant.now().millis - testStart.millis
            )
        }
    }

    /**
     * The trigger hook must run after the listener has started, which is why it is passed as
     * awaitMessage's onWait callback rather than called first.
     */
    private fun runTriggerHook() {
        val triggerCommand = context.firstRecord.triggerHook
        debugLogWithTag("Checking for trigger hook: x-ralraro-trigger = $triggerCommand")
        if (triggerCommand != null) {
            consoleLogWithTag("Attempting to trigger event using 'x-ralraro-trigger'", executionMode)
            // runBlocking makes the caller wait until the hook command finishes and reports
            // success or failure.
            val triggerResult = runBlocking { triggerCommand.execute() }
            if (triggerResult) {
                consoleLogWithTag("Successfully triggered the event using 'x-ralraro-trigger'.", executionMode)
            } else {
                val message = "Failed to trigger the event using 'x-ralraro-trigger'."
                consoleLogWithTag(message, executionMode)
                throw ContractException(message)
            }
        } else {
            consoleLogWithTag("No trigger hook specified ('x-ralraro-trigger'). Skipping trigger mechanism.", executionMode)
        }
    }

    /**
     * beforeSubscribe and produce run only after the listener exists. Exceptions from
     * beforeSubscribe, produce or listener startup all go to onError, whose return value or
     * exception becomes the call's outcome.
     */
    private fun <T> subscribeWithFallback(
        topic: String,
        runner: AsyncRalraroRunner,
        beforeSubscribe: () -> Unit,
        onError: (Exception) -> T,
        produce: () -> T,
        immediate: Boolean
    ): T {
        val myGeneration = generation.getOrPut(topic) { AtomicInteger(0) }.incrementAndGet()

        try {
            // If a listener thread already exists for the topic, it is kept, and the runner of this
            // call is not used.
            pendingThread.compute(topic) { _, existing -> ensureListener(existing, runner, topic) }

            beforeSubscribe()
            return produce()
        } catch (e: Exception) {
            return onError(e)
        } finally {
            // Stops the listener later unless a newer subscription has started in the meantime
            scheduler.schedule(
                Runnable { interruptIfCurrent(topic, myGeneration) },
                if (immediate) 0 else 10000,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * The broker subscription uses the resolved topic name, but messages are filed under the name
     * as given, which is the key receiveWithTimeout looks up.
     */
    private fun startListener(runner: AsyncRalraroRunner, topic: String): Thread {
        val resolvedTopic = resolveTopic(topic)
        return runner.subscribe(resolvedTopic, executionMode, topic) { message ->
            getOrCreateChannel(topic).trySend(message)
        }
    }

    private fun ensureListener(existing: Thread?, runner: AsyncRalraroRunner, topic: String): Thread? {
        return existing ?: startListener(runner, topic)
    }

    private fun interruptIfCurrent(topic: String, generation: Int) {
        if (this.generation[topic]?.get() != generation) return
        // The reference is cleared before the interrupt, so the next subscribeWithFallback call
        // starts a fresh listener instead of reusing a stopped one.
        pendingThread.remove(topic)?.interrupt()
    }

    /**
     * A new runner is built on every call; nothing is cached between calls.
     */
    private fun createSubscription(record: ExchangeRecord, timeout: TimeoutConfig): AsyncRalraroRunner =
        brokerConfig.serversFor(record.topic, ralraroConfig).first().let { AsyncRalraroRunner.ServerClientFactory.create(
            it.protocol, it.host, executionMode, resolver, verbose, timeout, externalConfig, ralraroConfig,
            brokerConfig.contractSpec.specification)
        }

    /**
     * Blocks the calling thread until a matching message arrives or the timeout fires, and reports
     * a timeout as a ContractException.
     */
    private fun receiveWithTimeout(
        record: ExchangeRecord,
        value: Value?,
        timeoutMillis: Long?
    ): Message = runBlocking {
        try {
            withTimeout(timeoutMillis ?: 10000) {
                val channel = getOrCreateChannel(record.topic)
                awaitMatchingMessage(channel, record, value)
            }
        } catch (e: TimeoutCancellationException) {
            throw ContractException(
                "Timeout waiting for a message on topic '${record.topic}'.$newLine" +
                    "Refer to Message Count Report to verify the message counts on different topics."
            )
        }
    }

    /**
     * Loops until a message matches, so only the enclosing withTimeout bounds the wait.
     * Non-matching messages are taken off the channel and lost to later waits.
     */
    private suspend fun awaitMatchingMessage(
        channel: Channel<Message>,
        record: ExchangeRecord,
        value: Value?
    ): Message {
        while (true) {
            val message = channel.receive()
            // With an expected value, the message must match it through the record's binding; the
            // verdict is then read from matchResult.
            val matchResult = value?.let { record.messagePattern.matchValue(it, message, resolver) }.orSuccess()
            if (verbose) consoleLogWithTag("Received a message on topic '${record.topic}' (match=${matchResult.isSuccess()}):\n${message.displayString()}", executionMode)
            if (matchResult.isSuccess()) return message
            if (verbose) {
                consoleLogWithTag(matchResult.reportString(), executionMode)
                consoleLogWithTag("Message didn't match the expected correlationId, waiting for another message..", executionMode)
            }
        }
    }

    /**
     * Entries are never removed, so messages left in a channel are still there for a later wait on
     * the same topic name.
     */
    private val channels = mutableMapOf<String, Channel<Message>>()
    /**
     * The lock is needed because the listener thread and the waiting coroutine may both create the
     * channel for a topic at the same time.
     */
    private fun getOrCreateChannel(topic: String): Channel<Message> = synchronized(channels) { channels.getOrPut(topic) { Channel(Channel.UNLIMITED) } }
    private fun resolveTopic(topic: String): String = LicenseChecker.resolveTopicName(brokerConfig, topic, ralraroConfig, executionMode)
}
