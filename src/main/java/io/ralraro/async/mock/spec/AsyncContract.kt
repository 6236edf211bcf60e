/*
 * An AsyncAPI 3.0 spec (YAML or JSON) loaded for a test or the mock: its servers, channels and
 * operations read into exchanges, with replies, hooks and the retry operation.
 */
package io.ralraro.async.mock.spec

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.fasterxml.jackson.module.kotlin.treeToValue
import io.ralraro.async.ExecutionMode
import io.ralraro.async.asyncapi.model.Server
import io.ralraro.async.exchange.model.ActionType
import io.ralraro.async.exchange.model.ExchangeContext
import io.ralraro.async.exchange.model.ExchangeRecord
import io.ralraro.async.hook.BrokerConfig
import io.ralraro.async.hook.ExecutionHook
import io.ralraro.async.hook.HttpExecutionHook
import io.ralraro.async.hook.ScriptExecutionHook
import io.ralraro.async.mock.message.MessagePattern
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.retry.RetryOperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import java.io.File

/**
 * Every accessor reads document again on each call instead of caching. The shared resolver follows
 * $ref paths inside this same document.
 */
class AsyncSpecification(val file: File, val document: JsonNode) {
    val resolver = Resolver(document)

    fun name(): String = file.name

    /**
     * Each entry of servers becomes a Server, in document order. A missing host or protocol
     * becomes empty text, and a spec with no servers gives an empty list.
     */
    fun servers(): List<Server> = document.get("servers")?.properties()?.asSequence()?.map { (name, node) ->
        Server(name, node.get("host")?.asText().orEmpty(), node.get("protocol")?.asText().orEmpty())
    }?.toList().orEmpty()

    /**
     * The servers of the channel whose address (or name) is the topic; a channel that names no
     * servers is on all of them, and so is a topic that no channel has.
     */
    fun serversFor(topic: String): List<Server> {
        // Channels are matched by address, falling back to the channel key. A channel keyed
        // orderChannel with address "orders" is found by the topic "orders", not by
        // "orderChannel".
        val channel = channels().entries.firstOrNull { (name, node) -> address(name, node) == topic }?.value
        val names = channel?.get("servers")?.map { resolver.resolveName(it) }.orEmpty()
        // When the channel lists no servers, or no channel matched, names is empty and every
        // server passes the filter.
        return servers().filter { names.isEmpty() || it.name in names }
    }

    fun channels(): Map<String, JsonNode> = document.get("channels")?.properties()?.asSequence()?.associate { it.key to it.value }.orEmpty()

    /**
     * An absent or JSON-null address falls back to the channel's key.
     */
    fun address(name: String, node: JsonNode): String = node.get("address")?.takeUnless { it.isNull }?.asText() ?: name

    /**
     * Builds one ExchangeContext per operation, in document order. A ContractException from any
     * single operation fails the whole call.
     */
    fun exchanges(mode: ExecutionMode): List<ExchangeContext> =
        document.get("operations")?.properties()?.asSequence()?.map { (id, operation) -> exchange(id, operation, mode) }?.toList().orEmpty()

    private fun exchange(id: String, operation: JsonNode, mode: ExecutionMode): ExchangeContext {
        // Any action other than "send", including a missing one, is treated as receive.
        val action = if (operation.get("action")?.asText() == "send") ActionType.SEND else ActionType.RECEIVE
        // Trigger and side-effect hooks are attached only to the operation's own record, never to
        // its reply or retry records.
        val first = record(id, operation.get("channel"), operation.get("messages"), action)
            .copy(triggerHook = hook(operation.get("x-ralraro-trigger")), sideEffectHook = hook(operation.get("x-ralraro-side-effect")))
        // The reply flows the opposite way to the operation: a send operation's reply is received,
        // and a receive operation's reply is sent. Its id gets a suffix, as in "placeOrder-reply".
        val reply = operation.get("reply")?.let { reply ->
            record("$id-reply", reply.get("channel"), reply.get("messages"), if (action == ActionType.SEND) ActionType.RECEIVE else ActionType.SEND)
        }
        // The retry block is bound to RetryOperationDTO. Its channel and messages are turned back
        // into JSON nodes so that record can read them the same way as operation fields. Both the
        // retry record and the DLQ record are SEND.
        val retry = operation.get("x-ralraro-retry")?.let { node ->
            val dto = mapper.treeToValue<RetryOperationDTO>(node)
            RetryOperation(
                record("$id-retry", mapper.valueToTree(dto.channel), mapper.valueToTree(dto.messages), ActionType.SEND),
                dto.maxAttempts, dto.strategy,
                dto.dlq?.let { record("$id-dlq", mapper.valueToTree(it.channel), mapper.valueToTree(it.messages), ActionType.SEND) },
            )
        }
        // Tags may be $refs. A tag that does not resolve, or that has no name, is dropped.
        val tags = operation.get("tags")?.mapNotNull { resolver.resolve(it)?.get("name")?.asText() }.orEmpty()
        // The scenario name is the operation's summary, or its id when there is no summary.
        return ExchangeContext(first, reply, retry, operation.get("summary")?.asText() ?: id, tags, mode, file)
    }

    /**
     * Throws ContractException when the channel reference is absent, when it does not resolve, or
     * when no message is found. The operation's first message is used; if the operation lists
     * none, the channel's first message is used instead.
     */
    private fun record(id: String, channelRef: JsonNode?, messages: JsonNode?, action: ActionType): ExchangeRecord {
        val channelName = resolver.resolveName(channelRef ?: throw ContractException("Operation '$id' names no channel"))
        val channel = resolver.resolve(channelRef) ?: throw ContractException("Channel '$channelName' of operation '$id' is not defined")
        val message = (messages?.firstOrNull() ?: channel.get("messages")?.firstOrNull())?.let { resolver.resolve(it) }
            ?: throw ContractException("Operation '$id' has no message")
        // The record's topic is the channel's address, which is not always the channel's key.
        return ExchangeRecord(id, address(channelName, channel), action, pattern(message), file.path)
    }

    /**
     * The name falls back to title, then to "message". Headers and payload are inlined so no $ref
     * is left in them. correlationId may itself be a $ref, and only its location is kept.
     */
    private fun pattern(message: JsonNode): MessagePattern = MessagePattern(
        message.get("name")?.asText() ?: message.get("title")?.asText() ?: "message",
        resolver.inline(message.get("headers")),
        resolver.inline(message.get("payload")),
        resolver.resolve(message.get("correlationId"))?.get("location")?.asText(),
        message.get("examples")?.toList().orEmpty(),
    )

    /**
     * A text node, or an object whose type is "script", becomes a script hook; its command is the
     * "command" field or the text itself. Any other object becomes an HTTP hook that requires a
     * url field. Its defaults are GET, expected status 200, a 5 s timeout and a 1 s initial delay.
     * Text bodies are kept as they are; any other JSON is serialized.
     */
    private fun hook(node: JsonNode?): ExecutionHook? = when {
        node == null -> null
        node.get("type")?.asText() == "script" || node.isTextual -> ScriptExecutionHook(node.get("command")?.asText() ?: node.asText())
        else -> HttpExecutionHook(
            node.get("method")?.asText() ?: "GET", node.get("url").asText(), node.get("expectedStatus")?.asInt() ?: 200,
            node.get("expectedBody")?.let { if (it.isTextual) it.asText() else it.toString() },
            node.get("timeoutInSeconds")?.asInt() ?: 5,
            node.get("headers")?.let { mapper.convertValue(it, Map::class.java) as Map<String, Any?> },
            node.get("body")?.let { if (it.isTextual) it.asText() else it.toString() },
            node.get("initialDelayInSeconds")?.asLong() ?: 1,
        )
    }

    /**
     * Keeps the last segment of a $ref, so "#/channels/orders" gives "orders". A plain name keeps
     * its own text.
     */
    private fun Resolver.resolveName(ref: JsonNode): String = ref.get("\$ref")?.asText()?.substringAfterLast('/') ?: ref.asText()

    companion object {
        // Reads spec files and also binds the retry and hook nodes to their types.
        private val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()

        // The whole file is parsed here, so a file that does not parse fails at load, before any
        // exchange is built.
        fun load(file: File): AsyncSpecification = AsyncSpecification(file, mapper.readTree(file))
    }
}

/**
 * A spec loaded for one mode: its exchanges and the broker config that places its servers.
 */
class AsyncContract(val specification: AsyncSpecification, val executionMode: ExecutionMode) {
    /**
     * This is the same instance as specification; nothing extra is resolved.
     */
    val resolvedSpecification: AsyncSpecification get() = specification
    val resolver: Resolver get() = specification.resolver
    /**
     * Built on first access. A spec with a malformed operation still loads, and its
     * ContractException surfaces only when exchanges is first read, and again on each later read,
     * since a failed lazy value is never stored.
     */
    val exchanges: List<ExchangeContext> by lazy { specification.exchanges(executionMode) }
    /**
     * Built on first access and given this contract, not the bare specification.
     */
    val brokerConfig: BrokerConfig by lazy { BrokerConfig(this) }

    fun name(): String = specification.name()

    companion object {
        fun load(file: File, mode: ExecutionMode): AsyncContract = AsyncContract(AsyncSpecification.load(file), mode)
    }
}
