/*
 * Resolves $ref references inside a spec document: "#/components/schemas/Item" gives that node.
 */
package io.ralraro.core

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class Resolver(val document: JsonNode) {
    fun resolve(node: JsonNode?): JsonNode? {
        val ref = node?.get("\$ref")?.asText() ?: return node
        val target = document.at(ref.removePrefix("#"))
        return if (target.isMissingNode) null else resolve(target)
    }

    /**
     * Inlines every reference, so a schema validator sees one self-contained schema.
     */
    fun inline(node: JsonNode?): JsonNode? {
        val resolved = resolve(node) ?: return null
        if (!resolved.isContainerNode) return resolved
        val copy = resolved.deepCopy<JsonNode>()
        if (copy is ObjectNode) copy.fieldNames().asSequence().toList().forEach { copy.set<JsonNode>(it, inline(copy.get(it))) }
        else copy.forEachIndexed { i, child -> (copy as com.fasterxml.jackson.databind.node.ArrayNode).set(i, inline(child)) }
        return copy
    }
}
