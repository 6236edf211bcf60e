/*
 * Client settings of a channel, read as string properties (ping.interval, max.frame.size, ...).
 */
package io.ralraro.async.internal.websocket.config

data class ChannelConfig(val properties: Map<String, Any?> = emptyMap())
