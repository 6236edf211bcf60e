/*
 * One scenario of a spec: an operation (first record), its reply (second record, optional) and
 * its retry operation (optional). A record is one operation: its channel, the spec's action, the
 * message definition and the hooks.
 */
package io.ralraro.async.exchange.model

import io.ralraro.async.ExecutionMode
import io.ralraro.async.hook.ExecutionHook
import io.ralraro.async.mock.message.MessagePattern
import io.ralraro.async.retry.RetryOperation
import java.io.File

enum class ActionType { SEND, RECEIVE }

data class ExchangeRecord(
    val operationId: String,
    val topic: String,
    val action: ActionType,
    val messagePattern: MessagePattern,
    val specPath: String,
    val triggerHook: ExecutionHook? = null,
    val sideEffectHook: ExecutionHook? = null,
) {
    val channelName: String get() = topic
    val filter: MessagePattern get() = messagePattern

    /**
     * The spec's action is the service's; a test does the opposite, the mock plays the service.
     */
    fun typeFor(mode: ExecutionMode): ActionType =
        if (mode == ExecutionMode.MOCK) action else if (action == ActionType.SEND) ActionType.RECEIVE else ActionType.SEND
}

data class ExchangeContext(
    val firstRecord: ExchangeRecord,
    val secondRecord: ExchangeRecord?,
    val retryOperation: RetryOperation? = null,
    val scenarioName: String = firstRecord.operationId,
    val tags: List<String> = emptyList(),
    val executionMode: ExecutionMode = ExecutionMode.TEST,
    val specFile: File = File(firstRecord.specPath),
) {
    val operation: ExchangeRecord get() = firstRecord
    val receiveOperation: ExchangeRecord get() = firstRecord
    val replyOperation: ExchangeRecord? get() = secondRecord

    companion object {
        /**
         * Topics on which the service receives: clients publish there.
         */
        fun publishTopics(exchanges: List<ExchangeContext>): Set<String> =
            records(exchanges).filter { it.action == ActionType.RECEIVE }.map { it.topic }.toSet()

        /**
         * Topics on which the service sends: clients subscribe there.
         */
        fun subscribeTopics(exchanges: List<ExchangeContext>): Set<String> =
            records(exchanges).filter { it.action == ActionType.SEND }.map { it.topic }.toSet()

        fun channelBindingsOf(exchanges: List<ExchangeContext>): Set<String> = records(exchanges).map { it.topic }.toSet()

        private fun records(exchanges: List<ExchangeContext>): List<ExchangeRecord> = exchanges.flatMap {
            listOfNotNull(it.firstRecord, it.secondRecord, it.retryOperation?.operation, it.retryOperation?.dlqOperation)
        }
    }
}
