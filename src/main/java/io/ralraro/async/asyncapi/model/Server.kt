/*
 * Immutable value describing one server by name, host and protocol string.
 */
package io.ralraro.async.asyncapi.model

data class Server(
    val name: String,
    val host: String,
    val protocol: String
)
