/*
 * Holds retry settings that Jackson reads from named JSON properties: an attempt limit, a delay
 * strategy, channel and message references, and an optional dlq operation.
 */
package io.ralraro.async.retry

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class RetryOperationDTO(
    @param:JsonProperty("maxAttempts") val maxAttempts: Int,
    @param:JsonProperty("strategy") val strategy: RetryStrategy,
    @param:JsonProperty("channel") val channel: Reference,
    @param:JsonProperty("messages") val messages: List<Reference>,
    @param:JsonProperty("dlq") val dlq: DlqOperationDTO? = null
)
