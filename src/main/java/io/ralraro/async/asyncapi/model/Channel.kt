/*
 * Immutable value grouping a channel's name, address, message map and servers.
 */
package io.ralraro.async.asyncapi.model

data class Channel(
    val name: String,
    val messages: Map<String, Any>,
    val servers: Set<Server>,
    val address: String
)
