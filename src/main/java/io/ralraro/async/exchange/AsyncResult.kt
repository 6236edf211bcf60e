/*
 * Collects the outcomes of checking a main message and its optional reply, retry and dead-letter
 * messages, each a nullable MessageResult, along with the exchange context and a duration.
 * toResult condenses them: success when every present result passed, otherwise a failure whose
 * text is built after resolveAgainstExchange filters the messages.
 */
package io.ralraro.async.exchange

import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.constants.newLine
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessageResult: MessageResult? = null,
    val actualReplyMessageResult: MessageResult? = null,
    val actualRetryMessageResult: MessageResult? = null,
    val actualDlqMessageResult: MessageResult? = null,
    val operationExchange: ExchangeContext?,

    val duration: Long,
) {
    val actualMessage = actualMessageResult?.message
    val actualReplyMessage = actualReplyMessageResult?.message
    val actualRetryMessage = actualRetryMessageResult?.message
    val actualDlqMessage = actualDlqMessageResult?.message

    val operationExchangeText: String?
        get() = operationExchange?.firstRecord?.messagePattern?.name

    /**
     * A null result counts as passing, so an instance holding no results at all is a success.
     */
    fun isAllSuccess(): Boolean {
        return listOf(
            actualMessageResult,
            actualReplyMessageResult,
            actualRetryMessageResult,
            actualDlqMessageResult,
        ).all { it == null || it.isSuccess }
    }

    /**
     * Each failing result adds its report plus newLine, in the order main, dead-letter, retry,
     * reply; if all results pass, the string is empty.
     */
    fun getFailureReport(): String {
        return buildString {
            actualMessageResult?.takeIf { !it.isSuccess }?.let { append(it.reportString + newLine) }
            actualDlqMessageResult?.takeIf { !it.isSuccess }?.let { append(it.reportString + newLine) }
            actualRetryMessageResult?.takeIf { !it.isSuccess }?.let { append(it.reportString + newLine) }
            actualReplyMessageResult?.takeIf { !it.isSuccess }?.let { append(it.reportString + newLine) }
        }
    }

    // Applies the exchange's message filters to each recorded message result.
    fun resolveAgainstExchange(): AsyncResult {
        // Without an exchange context nothing is filtered and this same instance is returned.
        val exchange = operationExchange ?: return this

        val messageRecord = exchange.firstRecord
        val replyRecord = exchange.secondRecord
        val retryOperation = exchange.retryOperation

        val messageResult = actualMessageResult?.withMessageFilter(messageRecord.filter)
        // Reply, retry and dead-letter results are filtered when their record exists; without a
        // record the result is kept unfiltered, so a failing one stays in the report.
        val replyResult = actualReplyMessageResult?.filteredFor(replyRecord)
        val retryResult = actualRetryMessageResult?.filteredFor(retryOperation?.operation)
        val dlqResult = actualDlqMessageResult?.filteredFor(retryOperation?.dlqOperation)

        return copy(
            actualMessageResult = messageResult, actualReplyMessageResult = replyResult,
            actualRetryMessageResult = retryResult, actualDlqMessageResult = dlqResult,
        )
    }

    private fun MessageResult.filteredFor(record: ExchangeRecord?): MessageResult = record?.let { withMessageFilter(it.filter) } ?: this

    fun toResult(): Result {
        return if (isAllSuccess()) Result.Success()
        else Result.Failure(resolveAgainstExchange().getFailureReport())
    }

    fun getAnyMessageText(): String? {
        // Checks dead-letter first, then retry, then reply; the main message is not used here.
        return actualDlqMessage?.text() ?: actualRetryMessage?.text() ?: actualReplyMessage?.text()
    }

    fun getActualMessageText(): String? {
        return actualMessage?.text()
    }
}
