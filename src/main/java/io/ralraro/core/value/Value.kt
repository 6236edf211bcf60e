/*
 * Message payload values: text, bytes and parsed JSON.
 */
package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Each payload kind renders itself as text through toStringLiteral, and every class shown here has
 * toString return that same text.
 */
interface Value {
    fun toStringLiteral(): String
}

data class StringValue(val string: String) : Value {
    override fun toStringLiteral(): String = string
    override fun toString(): String = string
}

/**
 * Not a data class, so two BinaryValue objects are equal only when they are the same instance,
 * whatever their bytes.
 */
class BinaryValue(val byteArray: ByteArray) : Value {
    /**
     * Decodes with the platform's default charset.
     */
    override fun toStringLiteral(): String = String(byteArray)
    override fun toString(): String = toStringLiteral()
}

data class JSONValue(val node: JsonNode) : Value {
    /**
     * A textual node gives its raw text without quotes, so "abc" gives abc; any other node, such
     * as {"a":1}, is written as compact JSON.
     */
    override fun toStringLiteral(): String = if (node.isTextual) node.asText() else mapper.writeValueAsString(node)
    override fun toString(): String = toStringLiteral()

    companion object {
        // Shared by all instances rather than built on each call.
        private val mapper = ObjectMapper()
    }
}
