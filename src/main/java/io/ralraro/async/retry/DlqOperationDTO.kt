/*
 * Carries a Dlq operation's channel reference and message references, read by Jackson from JSON.
 */
package io.ralraro.async.retry

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class DlqOperationDTO(
    @JsonProperty("channel") val channel: Reference,
    @JsonProperty("messages") val messages: List<Reference>
)
