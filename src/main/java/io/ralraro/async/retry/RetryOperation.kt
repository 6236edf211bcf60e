/*
 * Waits for a retry message after an initial exchange and, when a dead-letter operation is
 * configured, listens for the same message on the DLQ at the same time, then turns what arrived
 * into one AsyncResult. execute derives a total wait from the strategy, starts a progress-logging
 * thread, launches the DLQ coroutine and runs the blocking retry read on the caller's thread. When
 * that read ends, the DLQ job gets a bounded grace period and is cancelled. resolveOutcome then
 * picks one verdict from the retry result and the state the coroutine left in two atomics.
 */
package io.ralraro.async.retry

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.exchange.AsyncResult
import io.ralraro.async.exchange.MessageConsumer
import io.ralraro.async.exchange.MessageResult
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.report.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.value.Value
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.joda.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One retry check: maxAttempts is passed to the strategy to size the total wait, and a null
 * dlqOperation means no DLQ listener is launched.
 */
data class RetryOperation(
    val operation: ExchangeRecord,
    val maxAttempts: Int,
    val strategy: RetryStrategy,
    val dlqOperation: ExchangeRecord? = null,
) {
    fun execute(
        consumer: MessageConsumer,
        reference: AsyncResult,
        timestamp: Instant,
        timeout: TimeoutConfig,
        mode: ExecutionMode,
    ): AsyncResult {
        // The value extracted from the reference exchange is the payload both the retry read and
        // the DLQ read validate against.
        val value = consumer.extractValue(reference, operation)

        // This start time is passed to the progress thread, so its elapsed figures count from here
        // rather than from when the thread is scheduled.
        val now = Instant.now()

        // The whole budget across all attempts, in milliseconds, used as the read timeout for both
        // channels and in every "waited Ns" message.
        val delay = strategy.totalDelay(maxAttempts)

        // The progress thread is started in every case and interrupted when the reads end.
        val thread = startWaitingThread(delay, now, mode)

        // The flag and result are written by the DLQ coroutine on an IO thread and read here after
        // the job is joined or cancelled, hence atomics.
        val dlqReceived = AtomicBoolean(false)
        val outcome = AtomicReference<AsyncResult?>(null)
        var job: Job? = null
        return try {
            if (dlqOperation != null) {
                job = launchDlqListener(consumer, value, timeout, delay, timestamp, mode, dlqReceived, outcome)
            }

            // Blocks for up to the full delay; the DLQ read runs concurrently with the same read
            // timeout.
            val retryResult = consumer.consumeAndValidate(operation, value, timeout.copy(messageWaitTimeout = delay), timestamp)
            // The grace wait happens only when a DLQ listener exists and the retry did not fully
            // succeed, because only then can a DLQ message change the verdict.
            if (job != null && !retryResult.isAllSuccess()) {
                consoleLogWithTag("No valid retry message received. Waiting for the message to be received on DLQ channel..")
                // Give the DLQ listener up to 5 seconds to finish
                runBlocking { withTimeoutOrNull(5000) { job.join() } }
            }

            // Cancelling after the join means a DLQ message arriving later is ignored; whatever
            // the atomics hold now is final.
            job?.cancel()

            thread.interrupt()

            // The catch below covers exceptions from the retry read, the grace wait or the
            // resolution; the failure is then reported in the retry slot instead.
            resolveOutcome(consumer, reference, retryResult, outcome, dlqReceived, timestamp, delay, mode, timeout)
        } catch (e: Exception) {
            job?.cancel()
            thread.interrupt()

            // For example, a delay of 7000 ms gives 7.0 for the message.
            val seconds = toSeconds(delay)
            consoleLogWithTag("Failed to receive valid retry message within ${seconds}s: ${e.message}", mode)

            val failureMessage =
                "Failed to receive valid retry message after waiting ${seconds}s on topic '${operation.topic}'. Error: ${e.message}"
            AsyncResult(
                actualMessageResult = reference.actualMessageResult,
                actualRetryMessageResult = MessageResult.create(null, Result.Failure(failureMessage), consumer.resolveProtocol(operation, timeout)),
                operationExchange = consumer.context,
                duration = Instant.now().millis - timestamp.millis
            )
        }
    }

    /**
     * Runs in its own CoroutineScope on Dispatchers.IO, so it is not tied to the caller's scope
     * and stops only when it finishes or the returned Job is cancelled.
     */
    private fun launchDlqListener(
        consumer: MessageConsumer,
        value: Value?,
        timeout: TimeoutConfig,
        delay: Long,
        timestamp: Instant,
        mode: ExecutionMode,
        dlqReceived: AtomicBoolean,
        outcome: AtomicReference<AsyncResult?>
    ): Job = CoroutineScope(Dispatchers.IO).launch {
        // A local copy of the nullable property, so the rest of the block uses a non-null value;
        // with no DLQ the coroutine ends at once.
        val dlq = dlqOperation ?: return@launch
        try {
            if (consumer.verbose) {
                consoleLogWithTag("Starting DLQ listener on topic '${dlq.topic}'", mode)
            }

            val received = consumer.consumeAndValidate(dlq, value, timeout.copy(messageWaitTimeout = delay), timestamp)
            // The flag is set only when a message arrived; a timeout, which the read returns as a
            // result without a message, leaves both atomics untouched, as does an exception, and
            // resolveOutcome treats that as nothing received.
            if (received.actualMessage == null) return@launch
            dlqReceived.set(true)
            outcome.set(received)
            if (consumer.verbose) {
                consoleLogWithTag("Received message on DLQ topic '${dlq.topic}'", mode)
            }

        } catch (e: Exception) {
            if (consumer.verbose) {
                consoleLogWithTag("DLQ listener timed out or encountered error: ${e.message}", mode)
            }
        }
    }

    /**
     * Cases are checked in order: a fully successful retry wins; a failed retry with no DLQ
     * configured is a retry failure; otherwise a received DLQ message is judged by its own
     * validation; anything else means neither channel produced a usable message.
     */
    private fun resolveOutcome(
        consumer: MessageConsumer,
        reference: AsyncResult,
        retryResult: AsyncResult?,
        outcome: AtomicReference<AsyncResult?>,
        dlqReceived: AtomicBoolean,
        timestamp: Instant,
        delay: Long,
        mode: ExecutionMode,
        timeout: TimeoutConfig
    ): AsyncResult {
        val dlqResult = outcome.get()
        val seconds = toSeconds(delay)
        return when {
            retryResult != null && retryResult.isAllSuccess() -> successOutcome(mode, dlqReceived, dlqResult, reference, retryResult, consumer, timestamp)
            retryResult != null && dlqOperation == null -> retryValidationFailed(retryResult, mode, reference, dlqResult, consumer, timestamp)
            // A valid DLQ message here counts as success because it means retries ran out and the
            // message was routed as expected.
            dlqReceived.get() && dlqResult != null -> if (dlqResult.isAllSuccess()) dlqRetriesExhausted(mode, reference, dlqResult, consumer, timestamp, retryResult) else dlqValidationFailed(dlqResult, mode, reference, consumer, timestamp, retryResult)
            else -> {
                var message = "Failed to receive valid retry message after waiting ${seconds}s on topic '${operation.topic}'."
                if (dlqOperation != null) {
                    message += " Also, no message was received on DLQ topic '${dlqOperation.topic}' within the timeout period. This indicates that retries may not have been exhausted or messages were not routed to DLQ as expected."
                }
                consoleLogWithTag(message, mode)
                // This failure goes in the dlq slot with retry left null, even when no DLQ
                // operation is configured.
                AsyncResult(
                    actualMessageResult = reference.actualMessageResult,
                    actualRetryMessageResult = null,
                    actualDlqMessageResult = MessageResult.create(null, Result.Failure(message), consumer.resolveProtocol(operation, timeout)),
                    operationExchange = consumer.context,
                    duration = Instant.now().millis - timestamp.millis,
                )
            }
        }
    }

    /**
     * Keeps the DLQ message that arrived but replaces its result with a failure carrying the
     * validation report; the retry slot is left unset.
     */
    private fun dlqValidationFailed(
        dlqResult: AsyncResult,
        mode: ExecutionMode,
        reference: AsyncResult,
        consumer: MessageConsumer,
        timestamp: Instant,
        retryResult: AsyncResult?
    ): AsyncResult {
        val message = "Message received on DLQ topic '${dlqOperation!!.topic}' but validation failed: ${dlqResult.getFailureReport()}"
        consoleLogWithTag(message, mode)
        return AsyncResult(
            actualMessageResult = reference.actualMessageResult,
            actualDlqMessageResult = dlqResult.actualMessageResult?.copy(result = Result.Failure(message)),
            operationExchange = consumer.context,
            duration = Instant.now().millis - timestamp.millis,
        )
    }

    /**
     * The valid DLQ message is returned unchanged and no retry result is attached.
     */
    private fun dlqRetriesExhausted(mode: ExecutionMode, reference: AsyncResult, dlqResult: AsyncResult, consumer: MessageConsumer, timestamp: Instant, retryResult: AsyncResult?): AsyncResult {
        consoleLogWithTag(
            "All retries exhausted. Message correctly routed to DLQ topic '${dlqOperation!!.topic}'. This is the expected behavior.",
            mode
        )
        return AsyncResult(
            actualMessageResult = reference.actualMessageResult,
            actualDlqMessageResult = dlqResult.actualMessageResult,
            operationExchange = consumer.context,
            duration = Instant.now().millis - timestamp.millis,
        )
    }

    /**
     * Only reachable when no DLQ operation is configured.
     */
    private fun retryValidationFailed(retryResult: AsyncResult, mode: ExecutionMode, reference: AsyncResult, dlqResult: AsyncResult?, consumer: MessageConsumer, timestamp: Instant): AsyncResult {
        val message = "Received retry message but validation failed: ${retryResult.getFailureReport()}"
        consoleLogWithTag(message, mode)
        return AsyncResult(
            actualMessageResult = reference.actualMessageResult,
            actualRetryMessageResult = retryResult.actualMessageResult?.copy(result = Result.Failure(message)),
            operationExchange = consumer.context,
            duration = Instant.now().millis - timestamp.millis,
        )
    }

    private fun successOutcome(mode: ExecutionMode, dlqReceived: AtomicBoolean, dlqResult: AsyncResult?, reference: AsyncResult, retryResult: AsyncResult, consumer: MessageConsumer, timestamp: Instant): AsyncResult {
        consoleLogWithTag(
            "Successfully received valid retry message on topic '${operation.topic}'",
            mode
        )

        // A retry success is overridden when the DLQ also received a message: the result reports a
        // DLQ failure and drops the retry message.
        if (dlqReceived.get()) {
            val message =
                "Error: Message found in DLQ even though retry succeeded. This indicates a potential issue."
            consoleLogWithTag(message, mode)
            return AsyncResult(
                actualMessageResult = reference.actualMessageResult,
                actualDlqMessageResult = dlqResult?.actualMessageResult?.copy(result = Result.Failure(message)),
                operationExchange = consumer.context,
                duration = Instant.now().millis - timestamp.millis,
            )
        } else {
            return AsyncResult(
                actualMessageResult = reference.actualMessageResult,
                actualRetryMessageResult = retryResult.actualMessageResult,
                operationExchange = consumer.context,
                duration = Instant.now().millis - timestamp.millis,
            )
        }
    }

    private fun startWaitingThread(
        timeout: Long,
        instant: Instant,
        mode: ExecutionMode
    ): Thread {
        val thread = Thread { logWaitProgress(timeout, instant, mode) }
        thread.start()
        return thread
    }

    /**
     * Logs once per second until the elapsed time reaches the timeout or the thread is
     * interrupted. An interrupt during sleep surfaces as InterruptedException and ends the loop
     * through the catch. An interrupt between sleeps is caught by the isInterrupted check.
     */
    private fun logWaitProgress(
        timeout: Long,
        instant: Instant,
        mode: ExecutionMode
    ) {
        try {
            val totalSeconds = toSeconds(timeout)
            consoleLogWithTag(
                "Initial reply failed or timed out. Waiting for retry message on '${operation.topic}' with ${strategy.type.value} strategy (max $maxAttempts attempts, total wait time: ${totalSeconds}s).",
                mode
            )
            var elapsed = 0L
            while (elapsed < timeout && !Thread.currentThread().isInterrupted) {
                Thread.sleep(1000)
                val now = Instant.now()

                // Elapsed is measured against the wall clock, not counted from ticks, so sleep
                // drift does not build up; a reading of 2003 ms prints as "2.0s".
                elapsed = now.millis - instant.millis
                val elapsedSeconds = toSeconds(elapsed)

                val elapsedFormatted = "%.1f".format(elapsedSeconds)
                val totalFormatted = "%.1f".format(totalSeconds)

                consoleLogWithTag(
                    "Waiting for retry message: ${elapsedFormatted}s / ${totalFormatted}s elapsed",
                    mode
                )
            }

        } catch (e: InterruptedException) {
            // interrupted once the wait is over; stop reporting progress
        }
    }

    /**
     * Floating-point division keeps fractions, so 1500 ms gives 1.5 rather than 1.
     */
    private fun toSeconds(millis: Long): Double = millis / 1000.0
}
