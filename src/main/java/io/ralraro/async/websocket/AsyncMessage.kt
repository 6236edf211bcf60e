/*
 * A message on a broker: its topic, headers, payload and metadata that the mock attaches.
 */
package io.ralraro.async.websocket

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.mock.message.MessagePattern
import io.ralraro.core.value.JSONValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class AsyncMessage(
    val topic: String,
    val headers: Map<String, Any?> = emptyMap(),
    val payload: Value,
    val metadata: Map<String, Any> = emptyMap(),
) {
    val value: Value
        get() = payload

    /**
     * The payload rendered as text through toStringLiteral.
     */
    val payloadAsString: String
        get() = payload.toStringLiteral()

    /**
     * True only when the "emptyMessage" entry is the Boolean true. A missing key or any other
     * value counts as a real message, which usage reports then include in their counts.
     */
    val isEmptyMessage: Boolean
        get() = metadata["emptyMessage"] == true

    val eventName: String
        get() = topic

    /**
     * Delegates to the pattern, which builds the filtered message.
     */
    fun filteredBy(pattern: MessagePattern): AsyncMessage = pattern.filter(this)

    fun displayString(): String = "topic: $topic, headers: $headers, payload: $payloadAsString"

    fun text(): String = displayString()

    /**
     * The first of the exchanges whose operation, picked by select, accepts this message.
     */
    fun <C> matchingExchange(exchanges: List<C>, resolver: io.ralraro.core.Resolver, select: (C) -> io.ralraro.async.exchange.model.ExchangeRecord): C {
        // Only exchanges whose selected record has this message's topic are tried, and in list
        // order.
        val candidates = exchanges.filter { select(it).topic == topic }
        // Each candidate's pattern validates this message. The first that passes returns directly
        // from matchingExchange and skips the rest, so list order decides between two operations
        // that both accept the message.
        val failures = candidates.map { ctx ->
            val result = select(ctx).messagePattern.validate(this, resolver, select(ctx).specPath, true)
            if (result.isSuccess()) return ctx
            // A failing candidate adds its report text to failures.
            result.reportString()
        }
        // With no candidates the message names the topic; otherwise it joins every failure report
        // with newLine. For example, two operations on "orders" that both reject the message give
        // two reports.
        throw io.ralraro.async.mock.validation.ValidationException(
            if (failures.isEmpty()) "No operation receives messages on topic '$topic'" else failures.joinToString(io.ralraro.async.constants.newLine)
        )
    }

    companion object {
        /**
         * A plain JSON mapper, used only by parsePayload.
         */
        private val mapper = ObjectMapper()

        fun create(topic: String, headers: Map<String, Any?>, payload: Value, metadata: Map<String, Any> = emptyMap()) =
            AsyncMessage(topic, headers, payload, metadata)

        /**
         * JSON text becomes a JSONValue, anything else stays a StringValue.
         */
        fun parsePayload(text: String): Value = runCatching { JSONValue(mapper.readTree(text)!!) }.getOrElse { StringValue(text) }
    }
}
