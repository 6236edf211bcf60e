/*
 * A topic bound to one server of the spec.
 */
package io.ralraro.async.websocket

import io.ralraro.async.asyncapi.model.Server

data class ChannelBinding(val topic: String, val server: Server)
