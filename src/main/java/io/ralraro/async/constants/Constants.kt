/*
 * Shared constants: the line separator and the protocol names as the spec's servers write them.
 */
package io.ralraro.async.constants

val newLine: String = System.lineSeparator()

enum class AsyncProtocol(val value: String) {
    KAFKA_PROTOCOL("kafka"),
    WS_PROTOCOL("ws");

    companion object {
        fun from(protocol: String): AsyncProtocol =
            entries.firstOrNull { it.value == protocol.lowercase() || (it == WS_PROTOCOL && protocol.lowercase() == "wss") }
                ?: throw IllegalArgumentException("Unsupported protocol '$protocol'")
    }
}
