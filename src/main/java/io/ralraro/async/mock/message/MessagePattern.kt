/*
 * A message definition of the spec: validates headers and payload against its JSON Schemas,
 * reads and matches the correlation id at its location, filters a message to its declared
 * fields, and generates a message from its examples, else from its schema.
 */
package io.ralraro.async.mock.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import io.ralraro.async.websocket.AsyncMessage
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.JSONValue
import io.ralraro.core.value.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MessagePattern(
    val name: String,
    val headersSchema: JsonNode?,
    val payloadSchema: JsonNode?,
    val correlationIdLocation: String? = null,
    val examples: List<JsonNode> = emptyList(),
) {
    /**
     * Collects schema errors from headers and payload and returns one Failure that lists them all,
     * or Success when there are none; a missing schema skips its part.
     */
    fun validate(message: AsyncMessage, resolver: Resolver, specPath: String, validateValues: Boolean): Result {
        val errors = mutableListOf<String>()
        // Headers are turned into a JSON tree so that the schema can check them as an object.
        headersSchema?.let { schema -> errors += check(schema, mapper.valueToTree(message.headers), "headers") }
        // A payload that is not JSON is checked as a JSON string holding its literal text.
        payloadSchema?.let { schema ->
            val payload = when (val value = message.payload) {
                is JSONValue -> value.node
                else -> JsonNodeFactory.instance.textNode(value.toStringLiteral())
            }
            // With validateValues false, a schema of type object skips the payload check entirely,
            // while other schema types are still checked.
            if (validateValues || schema.get("type")?.asText() != "object") errors += check(schema, payload, "payload")
        }
        return if (errors.isEmpty()) Result.Success()
        else Result.Failure("Message '$name' on topic '${message.topic}' does not match the spec $specPath:\n" + errors.joinToString("\n"))
    }

    /**
     * The correlation id of the message, read at this definition's correlationId location.
     */
    fun extractFrom(message: AsyncMessage, resolver: Resolver): ReturnValue<Value>? {
        // Returns null when no correlation id location is set.
        val (part, pointer) = location() ?: return null
        // Also null when the part is absent, such as a payload that is not JSON, or when the
        // pointer finds nothing or a JSON null.
        val node = partOf(message, part)?.at(pointer)?.takeUnless { it.isMissingNode || it.isNull } ?: return null
        return ReturnValue(JSONValue(node))
    }

    fun matchValue(expected: Value, message: AsyncMessage, resolver: Resolver): Result {
        val actual = extractFrom(message, resolver)?.value
        // Both sides are compared as string literals; a missing id gives null, which never equals
        // the expected literal, so the match fails.
        return if (actual?.toStringLiteral() == expected.toStringLiteral()) Result.Success()
        else Result.Failure("Expected correlation id '${expected.toStringLiteral()}' but found '${actual?.toStringLiteral()}'")
    }

    /**
     * Keeps the headers that the headers schema declares; the payload stays as it is.
     */
    fun filter(message: AsyncMessage): AsyncMessage {
        // With no headers schema, or no properties in it, the message is returned unchanged.
        val declared = headersSchema?.get("properties")?.fieldNames()?.asSequence()?.toSet() ?: return message
        return message.copy(headers = message.headers.filterKeys { it in declared })
    }

    fun generateMessage(topic: String, correlationValue: Value?): AsyncMessage {
        val example = examples.firstOrNull()
        // An example's headers win over ones generated from the schema, and an empty object is the
        // last resort; the payload follows the same order. The deep copy keeps the correlation id
        // written below out of the stored example or schema, which generate may return as is.
        val headers = (example?.get("headers") ?: headersSchema?.let(::generate))?.deepCopy<JsonNode>() ?: mapper.createObjectNode()
        val payload = (example?.get("payload") ?: payloadSchema?.let(::generate))?.deepCopy<JsonNode>() ?: mapper.createObjectNode()
        val location = location()
        if (correlationValue != null && location != null) {
            val target = if (location.first == "header") headers else payload
            // The parent is the pointer up to its last slash: "/meta/id" gives "/meta" and "/id"
            // gives the root. The id is set only if that parent is an object.
            val parent = target.at(location.second.substringBeforeLast('/', ""))
            // A JSON correlation value is inserted as its node, and any other value as a text node
            // of its literal.
            if (parent is ObjectNode) parent.set<JsonNode>(location.second.substringAfterLast('/'), (correlationValue as? JSONValue)?.node ?: JsonNodeFactory.instance.textNode(correlationValue.toStringLiteral()))
        }
        val headerMap: Map<String, Any?> = mapper.convertValue(headers, Map::class.java) as Map<String, Any?>
        // A textual payload becomes a StringValue, anything else a JSONValue.
        return AsyncMessage(topic, headerMap, if (payload.isTextual) StringValue(payload.asText()) else JSONValue(payload))
    }

    private fun location(): Pair<String, String>? {
        val text = correlationIdLocation ?: return null
        // "$message.header#/id" yields ("header", "/id"); any location that does not start with
        // $message.header is treated as payload. The pointer is the text after '#', or empty when
        // there is none.
        val part = if (text.startsWith("\$message.header")) "header" else "payload"
        return part to text.substringAfter('#', "")
    }

    private fun partOf(message: AsyncMessage, part: String): JsonNode? =
        if (part == "header") mapper.valueToTree(message.headers) else (message.payload as? JSONValue)?.node

    /**
     * Each error is prefixed with its part, as in "  headers: ...", inside validate's message.
     */
    private fun check(schema: JsonNode, data: JsonNode, part: String): List<String> =
        factory.getSchema(schema).validate(data).map { "  $part: ${it.message}" }

    private fun generate(schema: JsonNode): JsonNode {
        // Precedence: the first of examples, then example, then the first enum value, then a value
        // chosen by type.
        schema.get("examples")?.firstOrNull()?.let { return it }
        schema.get("example")?.let { return it }
        schema.get("enum")?.firstOrNull()?.let { return it }
        return when (schema.get("type")?.asText()) {
            "object" -> mapper.createObjectNode().also { node ->
                schema.get("properties")?.properties()?.forEach { (key, value) -> node.set<JsonNode>(key, generate(value)) }
            }
            "array" -> mapper.createArrayNode().add(schema.get("items")?.let(::generate))
            "integer" -> JsonNodeFactory.instance.numberNode(1)
            "number" -> JsonNodeFactory.instance.numberNode(1.0)
            "boolean" -> JsonNodeFactory.instance.booleanNode(true)
            else -> JsonNodeFactory.instance.textNode(if (schema.get("format")?.asText() == "uuid") java.util.UUID.randomUUID().toString() else "string")
        }
    }

    companion object {
        /**
         * One mapper and one Draft 7 schema factory are shared by all patterns.
         */
        private val mapper = ObjectMapper()
        private val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
    }
}
